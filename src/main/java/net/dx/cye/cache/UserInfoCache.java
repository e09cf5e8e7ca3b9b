/*
 * Caches user records by id: a static map holds loaded records and a SQLite table, written through
 * a DbHelperBase subclass as Gson JSON, holds all of them. save updates the map entry in place or
 * adds it, then writes the same object to the database; get reads the map first and falls back to
 * the database. getInstance must be called first: it resets the map and lets the constructor fill
 * it from the table, after which the lookup methods, including the comma-separated and list forms,
 * go through get.
 */
package net.dx.cye.cache;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

/**
 * 用户信息缓存
 */
public class UserInfoCache {

    public static final String TAG = UserInfoCache.class.getSimpleName();

    private Context context;

    private Gson gson;

    /**
     * Static and shared across instances; getInstance replaces it with an empty ArrayMap before
     * the constructor loads the table into it.
     */
    private static Map<String, UserInfoBean> users;

    private static UserInfoCache instance = null;

    private UserInfoDbHelper dbHelper = null;

    private UserInfoCache(Context context) {
        this.context = context.getApplicationContext();
        gson = new Gson();
        dbHelper = new UserInfoDbHelper(this.context);

        // When queryMap returns null, the empty map from getInstance stays in use.
        Map<String, UserInfoBean> temp = dbHelper.queryMap(dbHelper.tableName);
        if (temp != null) {
            users = temp;
        }
    }

    public static synchronized UserInfoCache getInstance(Context context) {
        if (instance == null) {
            users = new ArrayMap<>();
            instance = new UserInfoCache(context);
        }
        return instance;
    }

    /**
     * Closes the database and clears instance, so the next getInstance() builds a new object.
     */
    public void release() {
        synchronized (UserInfoCache.class) {
            // The singleton is always cleared here, even if a newer instance was created after
            // this one.
            instance = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = null;
    }

    public synchronized boolean save(UserInfoBean bean) {
        if (bean == null) {
            return false;
        }

        // 同步内存 users 和 数据库
        UserInfoBean temp = users.get(bean.id);
        if (temp != null) {
            Logger.log(UserInfoBean.TAG, TAG);
            temp.setNewValues(bean);
        } else {
            temp = bean;
            users.put(bean.id, temp);
        }

        return dbHelper.save(dbHelper.tableName, temp);
    }

    public synchronized void saveAll(List<UserInfoBean> list) {
        for (UserInfoBean install : list) {
            save(install);
        }
    }

    public synchronized UserInfoBean get(String id) {
        UserInfoBean bean = users.get(id);
        if (bean == null) {
            bean = dbHelper.query(dbHelper.tableName, id);
            if (bean != null) {
                users.put(id, bean);
            }
        }
        return bean;
    }

    public synchronized List<UserInfoBean> getByIds(String ids) {
        // Example: "a,b,x" looks up a, b and x through get and returns only those found, in that
        // order; an empty string looks up the single id "".
        String[] tempList = ids.split(",");
        List<UserInfoBean> list = new ArrayList<>();

        for (String temp : tempList) {
            UserInfoBean bean = get(temp);
            if (bean != null) {
                list.add(bean);
            }
        }

        return list;
    }

    public synchronized List<UserInfoBean> getByIdList(List<String> ids) {
        List<UserInfoBean> list = new ArrayList<>();

        for (String temp : ids) {
            UserInfoBean bean = get(temp);
            if (bean != null) {
                list.add(bean);
            }
        }

        return list;
    }

    public synchronized List<UserInfoBean> getAllExceptSelf() {
        List<UserInfoBean> beans = new ArrayList<>();

        if (users == null) {
            users = dbHelper.queryMap(dbHelper.tableName);
        }
        for (Map.Entry<String, UserInfoBean> entry : users.entrySet()) {
            // 不要 自己的信息
            if (!AppConfig.APP_PACKAGE_NAME.equals(entry.getKey())) {
                beans.add(entry.getValue());
            }
        }

        return beans;
    }

    public synchronized List<UserInfoBean> getAll() {
        List<UserInfoBean> beans = new ArrayList<>();

        if (users == null) {
            users = dbHelper.queryMap(dbHelper.tableName);
        }
        for (Map.Entry<String, UserInfoBean> entry : users.entrySet()) {
            beans.add(entry.getValue());
        }

        return beans;
    }

    public synchronized void remove(String id) {
        // 同步内存 users 和 数据库
        if (users.containsKey(id)) {
            users.remove(id);
        }

        dbHelper.delete(dbHelper.tableName, id);
    }

    public synchronized void replaceAll(List<UserInfoBean> beans) {
        // Only the database is written; the users map is not updated here, so get keeps returning
        // any entries already cached.
        dbHelper.updateAll(dbHelper.tableName, beans);
    }

    public synchronized void clear() {
        // Unlike replaceAll, the in-memory users map is cleared as well.
        users.clear();
        dbHelper.deleteAll(dbHelper.tableName);
    }

    /************* DB 操作 ***************/

    class UserInfoDbHelper extends DbHelperBase<UserInfoBean> {

        final String tableName = "tb_UserInfo";

        public UserInfoDbHelper(Context context) {
            super(context, "dx_cy_user.db");

            createTable(tableName);
        }

        @Override
        public byte[] toBytes(UserInfoBean obj) {
            return gson.toJson(obj).getBytes();
        }

        @Override
        public UserInfoBean fromBytes(byte[] bytes) {
            String json = new String(bytes);
            try {
                UserInfoBean bean = gson.fromJson(json, UserInfoBean.class);
                return bean;
            } catch (JsonSyntaxException e) {
                // The row that failed to parse stays in the table, and null is returned for it.
                Logger.d(TAG, "数据加解密出现乱码，删除原有数据记录！");
                Logger.printStackTrace(e);
            }

            return null;
        }

        @Override
        public String getId(UserInfoBean obj) {
            return obj.id;
        }

        @Override
        public void setId(UserInfoBean obj, String id) {
            obj.id = id;
        }
    }
}
