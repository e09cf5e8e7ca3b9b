package net.talrolor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One SQLite database per name. Each table holds one row per object: its key (getId) and its
 * bytes (toBytes). An object saved without a key gets a new UUID through setId.
 */
public abstract class DbHelperBase<T> {

    private final SQLiteDatabase db;

    public DbHelperBase(Context ctx, String dbName) {
        db = ctx.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    public abstract byte[] toBytes(T obj);

    public abstract T fromBytes(byte[] bytes);

    public abstract String getId(T obj);

    public abstract void setId(T obj, String id);

    public void createTable(String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + table + "\" (key TEXT PRIMARY KEY, value BLOB)");
    }

    public void setTable(String table) {
        createTable(table);
    }

    public void registerList(String key) {
        createTable(key);
    }

    public void close() {
        db.close();
    }

    public void clearTable(String table) {
        db.delete("\"" + table + "\"", null, null);
    }

    public void deleteAll(String table) {
        clearTable(table);
    }

    public void deleteList(String key) {
        clearTable(key);
    }

    public boolean save(String table, T obj) {
        String key = getId(obj);
        if (key == null || key.length() == 0) {
            key = UUID.randomUUID().toString();
            setId(obj, key);
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", toBytes(obj));
        return db.insertWithOnConflict("\"" + table + "\"", null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public boolean appendAll(String table, List<T> list) {
        boolean ok = true;
        db.beginTransaction();
        try {
            for (T obj : list)
                ok &= save(table, obj);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ok;
    }

    public void saveAll(String table, List<T> list) {
        appendAll(table, list);
    }

    public void insertAll(String table, List<T> list) {
        appendAll(table, list);
    }

    public void saveList(String key, List<T> list) {
        appendAll(key, list);
    }

    /**
     * Rewrites the rows that exist; returns how many there were.
     */
    public int update(String table, T obj) {
        ContentValues values = new ContentValues();
        values.put("value", toBytes(obj));
        return db.update("\"" + table + "\"", values, "key = ?", new String[] { getId(obj) });
    }

    public int updateAll(String table, List<T> list) {
        int n = 0;
        for (T obj : list)
            n += update(table, obj);
        return n;
    }

    public T query(String table, String key) {
        Cursor c = db.query("\"" + table + "\"", new String[] { "value" }, "key = ?",
                new String[] { key }, null, null, null);
        try {
            return c.moveToFirst() ? fromBytes(c.getBlob(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Rows whose bytes fromBytes can't read (null) are left out.
     */
    public Map<String, T> queryMap(String table) {
        Map<String, T> map = new LinkedHashMap<String, T>();
        Cursor c = db.query("\"" + table + "\"", new String[] { "key", "value" }, null, null,
                null, null, null);
        try {
            while (c.moveToNext()) {
                T obj = fromBytes(c.getBlob(1));
                if (obj != null)
                    map.put(c.getString(0), obj);
            }
        } finally {
            c.close();
        }
        return map;
    }

    public List<T> queryAll(String table) {
        return new ArrayList<T>(queryMap(table).values());
    }

    public List<T> loadAll(String table) {
        return queryAll(table);
    }

    public List<T> loadList(String key) {
        return queryAll(key);
    }

    public void delete(String table, String key) {
        db.delete("\"" + table + "\"", "key = ?", new String[] { key });
    }

    public void deleteByKey(String table, String key) {
        delete(table, key);
    }

    public void deleteAll(String table, List<T> list) {
        for (T obj : list)
            delete(table, getId(obj));
    }
}
