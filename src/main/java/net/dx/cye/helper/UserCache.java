/*
 * Keeps the in-memory table of known users keyed by id. A user is added on its first update, and
 * later updates refresh its data and heartbeat time. Adds and removes notify the listener and send
 * app broadcasts. removeOfflineUser sweeps a snapshot and drops each user whose heartbeat is over
 * 60 seconds old, except the one whose id equals the app package name. setListener has to be
 * called before any user is added or removed, since both paths call the listener.
 */
package net.dx.cye.helper;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dx.common.util.map.ChunkMap;
import net.dx.chat.comm.CommHelper;
import net.dx.cye.config.AppConfig;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.groupshare.CrashApplication;
import net.talrolor.utils.Logger;

public class UserCache {
	private static final String TAG = UserCache.class.getSimpleName();
	private Map<String, UserInfoBean> users;
	private CommHelper listener;
	private CrashApplication app;

	protected UserCache() {
		app = CrashApplication.getInstance();
		users = new ChunkMap<String, UserInfoBean>();
	}

	public void setListener(CommHelper listener) {
		this.listener = listener;
	}

	public boolean removeOfflineUser() {
		boolean result = false;
		// Iterating a copy lets removeUser change users during the sweep without disturbing the
		// iterator.
		Map copy = new ChunkMap();
		copy.putAll(users);
		Iterator iterator = copy.entrySet().iterator();
		while (true) {
			if (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				UserInfoBean origin = (UserInfoBean) entry.getValue();
				String id = origin.id;
				if (id.equals(AppConfig.APP_PACKAGE_NAME))
					continue;
				long heartbeat = origin.heartbeat;
				// Example: a heartbeat set 61000 ms ago gives 61000 > 60000, so the user counts as
				// offline.
				boolean online = System.currentTimeMillis() - heartbeat <= 60000;
				if (online)
					continue;
				Logger.d(TAG, origin.getNickname() + "离开了");
				removeUser(id);
				broadcastUserChange(id, false);
				result = true;
				continue;
			}
			return result;
		}
	}

	/**
	 * 更新缓存用户
	 * 
	 * @param bean
	 *            刷新用户信息
	 */
	public void updateUser(UserInfoBean bean) {
		UserInfoBean origin = users.get(bean.id);
		if (origin == null) {
			// Only new users get their heartbeat here; existing entries are merged through
			// setNewValues, so the stored object stays the same one other code may hold.
			bean.heartbeat = System.currentTimeMillis();
			addUser(bean);
		} else {
			origin.setNewValues(bean);
			origin.heartbeat = System.currentTimeMillis();
		}
	}

	public void broadcastUserChange(String userId, boolean isLocal) {
		Intent intent = new Intent("net.dx.USER_CHANGED");
		intent.putExtra("UserId", userId);
		intent.putExtra("LocalUser", isLocal);
		app.sendBroadcast(intent);
	}

	private synchronized void addUser(UserInfoBean bean) {
		// Each added user starts with a new ShareInfoBean, replacing any it arrived with.
		bean.setShareInfoBean(new ShareInfoBean());
		users.put(bean.id, bean);
		listener.notifyUserOnline(bean, true);
		app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
	}

	public synchronized void removeUser(String userId) {
		UserInfoBean bean = users.remove(userId);
		if (bean != null) {
			listener.notifyUserOnline(bean, false);
			app.sendBroadcast(new Intent("net.dx.HOMEMANAGE_CHANGED"));
			app.sendBroadcast(new Intent(
					"net.dx.cye.SHARE_FILE_CHANGED"));
		}
	}

	/**
	 * 获取当前所有用户列表
	 * 
	 * @return
	 */
	public synchronized List<UserInfoBean> getUsers() {
		List<UserInfoBean> list = new ArrayList<UserInfoBean>();
		Iterator iterator = users.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			UserInfoBean origin = (UserInfoBean) entry.getValue();
			list.add(origin);
		}
		return list;
	}

	public UserInfoBean getUser(String userId) {
		return users.get(userId);
	}

	public void clearUsers() {
		users.clear();
	}
}
