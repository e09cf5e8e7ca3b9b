/*
 * A timer task that broadcasts the local user as a type-0 route packet, then lets routeManager
 * drop users it considers offline.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import java.util.TimerTask;

import net.dx.cye.bean.RoutePackage;
import net.dx.cye.bean.UserInfoBean;

class HeartbeatTask extends TimerTask {
	RoutePackage routePacket = new RoutePackage();
	final CommHelper owner;

	HeartbeatTask(CommHelper communicationManager) {
		this.owner = communicationManager;
	}


	@Override
	public void run() {
		Logger.info(CommHelper.TAG, "在线心跳");
		UserInfoBean localUser = owner.manageCenter.getLocalUser();
		String ip = localUser.ip;
		String boadcast = ip.substring(0, ip.lastIndexOf(".")) + ".255";
		routePacket.type = 0;
		routePacket.bean = localUser;
		String content = owner.gson.toJson(routePacket);
		Logger.d(CommHelper.TAG,boadcast);
		owner.sendPacket(content, boadcast, 27247);
		owner.manageCenter.routeManager.removeOfflineUser();
	}
}
