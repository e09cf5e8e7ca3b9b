/*
 * CommHelper is the single hub for the chat network: it turns requests into DataBodyBean messages,
 * each addressed to one peer, and queues them on the UdpSender it shares with
 * MulticastDataReceiver. It receives decoded bodies from that receiver and route broadcasts from
 * MulticastMessageReceiver. Incoming bodies first update membership, route and share state in
 * ManageCenter, and some get an immediate reply; then they are forwarded to the registered handler
 * maps. Send results come back through onBodySent and reach the same maps as onDataChanged. Local
 * events such as online, offline, file shared and help go to the handlers with an empty ip,
 * without touching the network.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dx.cye.bean.AdPackage;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.FilePackage;
import net.dx.cye.bean.RoutePackage;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.helper.RoomManage;
import net.dorrovo.net.NetUtil;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.LogUtil;

public class CommHelper implements MulticastDataReceiver.DataListener,
		MulticastMessageReceiver.MessageListener, UdpSender.SendListener,
		RoomManage.RoomListener {
	final static String TAG=CommHelper.class.getCanonicalName();
	/**
	 * Set back to null in onDestroy, so the next getInstance call builds a fresh helper.
	 */
	private static CommHelper instance;
	Gson gson;
	private Context context;
	private MulticastDataReceiver	 udpHelper;
	private MulticastMessageReceiver connectionHelper;
	private UdpSender sendHelper;
	private RoomManage shareHelper;
	private Timer timer;
	private TimerTask heartbeatTask;
	public ManageCenter manageCenter;
	/**
	 * Each entry maps a data type to a handler. A body goes to every map that holds its type. The
	 * copy-on-write list lets handlers be added or removed while a dispatch loop is iterating.
	 */
	private List<Map<DataBodyBean.DataType, DataHandler>> dataHandlers;

	/**
	 * The arguments are used only when no instance exists. Later calls return the existing helper
	 * and ignore them.
	 */
	public static synchronized CommHelper getInstance(Context context,
													  ManageCenter manageCenter) {
		if (instance == null) {
			instance = new CommHelper(context,manageCenter);
		}
		return instance;
	}

	/**
	 * The sender is the data receiver's own replySender, so outgoing bodies and their send results
	 * use the same channel that incoming data arrives on. manageCenter.apManager must already be
	 * set, because this helper registers itself as its listener.
	 */
	public CommHelper(Context context,ManageCenter manageCenter) {
		LogUtil.d(TAG,"CommHelper");
		this.context = context;
		gson = new Gson();
		udpHelper = MulticastDataReceiver.getInstance(context);
		connectionHelper=MulticastMessageReceiver.getInstance(context);
		udpHelper.addListener(this);
		sendHelper =udpHelper.replySender;
		sendHelper.addListener(this);
		dataHandlers = new CopyOnWriteArrayList<>();
		shareHelper=manageCenter.apManager;
		shareHelper.setListener(this);
		this.manageCenter=manageCenter;
	}

	/**
	 * Starts only the data receiver. The route-message receiver is started separately by
	 * startServer.
	 */
	public void start() {
		udpHelper.start();
	}

	public void stop() {
		udpHelper.stop();
		sendHelper.clearCaches();
	}

	/**
	 * 取消接收
	 *
	 * @param user      用户树信息
	 * @param udpMsgBox 信息盒子id
	 */
	public void sendCancelDown(UserInfoBean user, String udpMsgBox) {
		// Every per-peer body is addressed as ip plus "-" plus a unique run number from
		// appendDeviceId, so repeated sends to the same peer get distinct addresses.
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.CANCEL_DOWN, true, appendDeviceId(user.ip), udpMsgBox);
		sendHelper.addBody(dataBodyBean);
	}

	public void sendCancelUp(UserInfoBean user, String udpMsgBox) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.CANCEL_UP, true, appendDeviceId(user.ip), udpMsgBox);
		sendHelper.addBody(dataBodyBean);
	}

	public void sendRequestJoin(String ip, UserInfoBean user) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.REQUEST_JOIN, true, appendDeviceId(ip), user);
		sendHelper.addBody(dataBodyBean);
	}

	public void sendResponseJoin(String ip, AdPackage udpShareResult) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.RESPONSE_JOIN, true, appendDeviceId(ip), udpShareResult);
		sendHelper.addBody(dataBodyBean);
	}

	public void sendRouteJoin(String ip, UserInfoBean user) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.ROUTE_JOIN, true, appendDeviceId(ip), user);
		sendHelper.addBody(dataBodyBean);
	}

	/**
	 * The payload is the app package name. The receiving side passes it to routeManager.removeUser
	 * in the CANCEL case of onData.
	 */
	public void sendCancelToAll() {
		List<UserInfoBean> users = manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean user : users) {
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.CANCEL, false, appendDeviceId(user.ip), AppConfig.APP_PACKAGE_NAME));
		}
		sendHelper.addBodies(dataBodyBeans);
	}

	public void broadcastUserInfo() {
		UserInfoBean localUser = manageCenter.getLocalUser();
		String ip=manageCenter.hotspotManager.getIp();
		if (!TextUtils.isEmpty(ip)) {
			localUser.ip = ip;
			String boadcast = ip.substring(0, ip.lastIndexOf(".")) + ".255";
			RoutePackage routePackage = new RoutePackage();
			routePackage.bean = localUser;
			routePackage.type = 1;
			sendPacket(gson.toJson(routePackage), boadcast,
                    27247);
		}
	}

	public void sendRequestInitShareToAll(List<UserInfoBean> users) {
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean user : users) {
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.REQUEST_INIT_SHARE, true, appendDeviceId(user.ip)));
		}
		sendHelper.addBodies(dataBodyBeans);
	}

	public void sendRequestInitShare(UserInfoBean user) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.REQUEST_INIT_SHARE, true, appendDeviceId(user.ip));
		sendHelper.addBody(dataBodyBean);
	}

	public void sendRequestInitShareByIp(String ip) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.REQUEST_INIT_SHARE, true, appendDeviceId(ip));
		sendHelper.addBody(dataBodyBean);
	}

	/**
	 * Answers a REQUEST_INIT_SHARE. buildShareSummary is called only so that it stamps a download
	 * URL on each file; the summary text is discarded. The body is sent even when there is no
	 * share info.
	 */
	public void sendResponseInitShare(String ip) {
		Logger.d(TAG, "响应数据=" + ip);
		UserInfoBean user = manageCenter.getLocalUser();
		ShareInfoBean shareInfoBean = user.getShareInfoBean();
		if(shareInfoBean!=null) {
			// fills in the file urls before sending
			buildShareSummary(shareInfoBean.getFileAllMap());
		}
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.RESPONSE_INIT_SHARE, true, appendDeviceId(ip), shareInfoBean);
		sendHelper.addBody(dataBodyBean);
	}

	public void sendChatRequest(String ip, ChatData impl) {
		DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.REQUEST_CHAT, true, appendDeviceId(ip), impl);
		sendHelper.addBody(dataBodyBean);
	}

	/**
	 * Returns false when no user is online, because then nothing was queued.
	 */
	public boolean broadcastChat(ChatData impl) {
		List<UserInfoBean> users = manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean user : users) {
			LogUtil.info(TAG, "群发消息->" + user.getNickname());
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.DYNAMIC_RADIO, true, appendDeviceId(user.ip), impl));
		}
		sendHelper.addBodies(dataBodyBeans);
		return !dataBodyBeans.isEmpty();
	}

	/**
	 * The summary is built first, so every FileInfoBean in the map already carries its URL when
	 * the map is packaged. The text goes out only on add, and the receiver prefixes it with the
	 * sender's nickname before showing it.
	 */
	public void sendFileChange(boolean addOrRemove, Map<String, FileInfoBean> map) {
		final String msg = buildShareSummary(map);
		List<UserInfoBean> users = manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		FilePackage filePackage=new FilePackage(AppConfig.APP_PACKAGE_NAME,addOrRemove,map);
		if(addOrRemove){
			filePackage.msg=msg;
		}
		for (UserInfoBean user : users) {
			DataBodyBean dataBodyBean = new DataBodyBean(DataBodyBean.DataType.ADD_OR_REMOVE_FILE,
					true, appendDeviceId(user.ip), filePackage);
			dataBodyBeans.add(dataBodyBean);
		}
		sendHelper.addBodies(dataBodyBeans);
		context.sendBroadcast(new Intent("net.dx.cye.SHARE_FILE_CHANGED"));
	}

    /**
     * The peer answers by sending REQUEST_JOIN with its local user to RoomManage.hotspotIp (see
     * onData).
     */
    public void requestUserOnline(String ip){
        DataBodyBean dataBodyBean=new DataBodyBean(DataBodyBean.DataType.REQUES_USER_ONLINE,true,appendDeviceId(ip));
        sendHelper.addBody(dataBodyBean);
    }

	/**
	 * Counts files per type and, as a side effect, overwrites each file's URL. The parts are
	 * always listed in a fixed order (apps, music, video, photos, documents, other), whatever the
	 * map order. Example: 2 apps and 1 photo build "2个应用,1个图片,", the trailing comma is cut, and
	 * the result is "共享了 2个应用,1个图片". An empty map returns "".
	 */
	private String buildShareSummary(Map<String, FileInfoBean> map) {
		int docCount = 0, photoCount = 0, videoCount = 0, musicCount = 0, appCount = 0,other=0;
		String content = "";
		for (Map.Entry<String, FileInfoBean> entry : map.entrySet()) {
			FileInfoBean fileInfoBean = entry.getValue();
			fileInfoBean.setFileUrl(buildFileUrl(fileInfoBean.getFilePath()));
			switch (fileInfoBean.getType()) {
				case DOC:
					docCount++;
					break;
				case PHOTO:
					photoCount++;
					break;
				case VIDEO:
					videoCount++;
					break;
				case MUSIC:
					musicCount++;
					break;
				case APP:
					appCount++;
					break;
				case OTHER:
					other++;
					break;
			}
		}
		if (appCount > 0)
			content += appCount + "个应用,";
		if (musicCount > 0)
			content += musicCount + "个音乐,";
		if (videoCount > 0)
			content += videoCount + "个视频,";
		if (photoCount > 0)
			content += photoCount + "个图片,";
		if (docCount > 0)
			content += docCount + "个文档,";
		if (other > 0)
			content += other + "个其他类型文件,";
		if (!TextUtils.isEmpty(content)) {
			content = "共享了 " + content.substring(0, content.length() - 1);
		}
		return content;
	}

	private String buildFileUrl(String reletivePath) {
		return String.format(Locale.US, "http://%s:%d%s", manageCenter.getLocalUser().ip, NetUtil.getHttpPort(), reletivePath);
	}

	public void sendAddUser(UserInfoBean currentUser) {
		List<UserInfoBean> users =  manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean user : users) {
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.ADD_USER, true, appendDeviceId(user.ip), currentUser));
		}
		sendHelper.addBodies(dataBodyBeans);
	}

	public void sendRemoveUser(String userId) {
		List<UserInfoBean> users = manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean user : users) {
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.REMOVE_USER, true, appendDeviceId(user.ip), userId));
		}
		sendHelper.addBodies(dataBodyBeans);
	}

	/**
	 * The listener is set before start so no early message is missed. stopServer clears it again.
	 */
	public void startServer() {
		connectionHelper.setListener(this);
		connectionHelper.start();
	}

	public void stopServer() {
		connectionHelper.setListener(null);
		connectionHelper.stop();
	}

	/**
	 * Sends a raw string straight away, bypassing the DataBodyBean queue. It is package-private so
	 * HeartbeatTask can use it.
	 */
	final void sendPacket(String content, String ip, int port) {
		sendHelper.sendString(content, ip, port);
	}

	public void sendUpdateUserConfig(UserInfoBean user) {
		List<UserInfoBean> users = manageCenter.getOnlineUsers();
		List<DataBodyBean> dataBodyBeans = new ArrayList<>();
		for (UserInfoBean u : users) {
			dataBodyBeans.add(new DataBodyBean(DataBodyBean.DataType.UPDATE_USER_CONFIG, true, appendDeviceId(u.ip), user));
		}
		sendHelper.addBodies(dataBodyBeans);
	}

	/**
	 * Static and guarded by the class lock in appendDeviceId, so the numbers stay unique across
	 * all instances.
	 */
	private static long lastRunTime;

	/**
	 * Example: two calls while the clock reads 1000 yield 1000 and then 1001, and a following call
	 * at 1001 yields 1002. The value never goes backward even if the clock does.
	 */
	static synchronized String appendDeviceId(String ip) {
		// one runNumber per body: two bodies made in the same millisecond get successive times
		lastRunTime = Math.max(DateUtil.currentTimeMillis(), lastRunTime + 1);
		return ip + "-" + lastRunTime;
	}

	/**
	 * Local state is updated and any replies are queued first. Every body, including unmatched
	 * types, is then passed on to the handlers.
	 */
	@Override
	public void onData(String fromIP, DataBodyBean body) {
		switch (body.dataType) {
			// Share info is stored only if its id matches a user ManageCenter already knows;
			// otherwise it is dropped.
			case RESPONSE_INIT_SHARE://接受共享数据
				final ShareInfoBean shareInfoBean = body.getData(ShareInfoBean.class);
				if (shareInfoBean != null) {
					UserInfoBean user=manageCenter.getUser(shareInfoBean.getId());
					if (user != null) {
						Logger.d(TAG, "获取" + user.getNickname() + "的共享数据");
						user.setShareInfoBean(shareInfoBean);
						context.sendBroadcast(new Intent("net.dx.cye.SHARE_FILE_CHANGED"));
					}
				}
				Logger.info(TAG,"响应用户数据");
				break;
			case REQUEST_INIT_SHARE://请求共享数据
				sendResponseInitShare(fromIP);
				break;
			// The joiner is answered with the member map minus its own id, existing online users
			// are told about it, and it is added as a member. Its id is skipped if it equals
			// AppConfig.APP_PACKAGE_NAME, the id this class sends for itself. Finally its share
			// list is requested.
			case REQUEST_JOIN://有成员加入
				UserInfoBean partUser = body.getData(UserInfoBean.class);
				partUser.ip = fromIP;
				Map<String, UserInfoBean> map= manageCenter.apManager.getMembers();
				map.remove(partUser.id);
				sendResponseJoin(fromIP, new AdPackage(true,map));
				sendAddUser(partUser);
				if (!AppConfig.APP_PACKAGE_NAME.equals(partUser.id))
					manageCenter.apManager.updateMember(partUser);
				sendRequestInitShareByIp(fromIP);
				LogUtil.d(TAG,partUser.toString()+"加入了房间 ,"+partUser.ip);
				break;
			case REMOVE_USER://成员离开
				String userId = body.getData(String.class);
				manageCenter.apManager.removeMember(userId);
				break;
			case CANCEL://成员离开
				manageCenter.routeManager.removeUser(body.getData(String.class));
				break;
			case ADD_USER://新用户加入成员信息更新
				UserInfoBean user = body.getData(UserInfoBean.class);
				if (!AppConfig.APP_PACKAGE_NAME.equals(user.id)) {
					manageCenter.apManager.updateMember(user);
					sendRequestInitShareByIp(fromIP);
				}
				break;
			// Changes are dropped if the sender is unknown or if its initial share list
			// (RESPONSE_INIT_SHARE) has not arrived yet.
			case ADD_OR_REMOVE_FILE:
				final FilePackage filePackage = body.getData(FilePackage.class);
				UserInfoBean userInfoBean= manageCenter.getUser(filePackage.id);
				if(userInfoBean!=null){
					ShareInfoBean shareInfo=userInfoBean.getShareInfoBean();
					if(shareInfo!=null){
						if (filePackage.addOrRemove) {
							shareInfo.addShareFiles(filePackage.map);
							String msg=userInfoBean.getNickname() + " " + filePackage.msg;
							LogUtil.d(TAG, msg);
							notifyFileShared(userInfoBean, msg);
						} else {
							shareInfo.removeShareFiles(filePackage.map);
						}
						context.sendBroadcast(new Intent("net.dx.cye.SHARE_FILE_CHANGED"));
					}
				}
				break;
			// The reply a peer sends after receiving a type-1 route broadcast (see onMessage).
			case ROUTE_JOIN:
				user = body.getData(UserInfoBean.class);
				user.ip = fromIP;
				manageCenter.routeManager.updateUser(user);
                break;
			case REQUES_USER_ONLINE://用户主动查询在线
                sendRequestJoin(RoomManage.hotspotIp, manageCenter.getLocalUser());
                break;
			case UPDATE_USER_CONFIG:
				user = body.getData(UserInfoBean.class);
				manageCenter.saveUser(user);
				break;
			default:
				break;
		}
		Logger.d("", body.dataType + "");
		dispatchToHandlers(fromIP, body);
	}

	/**
	 * Builds a DYNAMIC_RADIO body that never leaves the device, so handlers treat the notice like
	 * a broadcast chat message. Coming online also triggers a request for that user's share list.
	 */
	public void notifyUserOnline(UserInfoBean user,boolean online){
		DataBodyBean bodyBean=new DataBodyBean();
		bodyBean.dataType=DataBodyBean.DataType.DYNAMIC_RADIO;
		ChatData base=new ChatData();
		if(online)
			base.msgType=ChatData.Type.OnlineMsg;
		else
			base.msgType=ChatData.Type.OfflineMsg;
		base.msgContent=user.getNickname();
		bodyBean.setData(base);
		dispatchToHandlers("",bodyBean);
		if(online){
			Logger.d(TAG, "请求获取" + user.getNickname() + "的共享数据,"+user.ip);
			sendRequestInitShare(user);
		}
	}

	public void notifyUsersOnline(Map<String,UserInfoBean> map,boolean online){
		for (Map.Entry<String,UserInfoBean> member:map.entrySet()){
			notifyUserOnline(member.getValue(),online);
		}
	}

	public void notifyFileShared(UserInfoBean user,String msg){
		DataBodyBean bodyBean=new DataBodyBean();
		bodyBean.dataType=DataBodyBean.DataType.DYNAMIC_RADIO;
		ChatData base=new ChatData();
		base.msgType=ChatData.Type.PulibcFileMsg;
		base.msgContent=msg;
		bodyBean.setData(base);
		dispatchToHandlers("",bodyBean);
	}

	public void sendHelpMsg(){
		DataBodyBean bodyBean=new DataBodyBean();
		bodyBean.dataType=DataBodyBean.DataType.DYNAMIC_RADIO;
		ChatData base=new ChatData();
		base.msgType=ChatData.Type.HelpMsg;
		bodyBean.setData(base);
		dispatchToHandlers("",bodyBean);
	}

	/**
	 * Duplicates are found with Map.equals, so a different map holding the same entries also
	 * counts as already registered.
	 */
	public void addDataHandler(Map<DataBodyBean.DataType, DataHandler> handler) {
		if (!dataHandlers.contains(handler)) {
			dataHandlers.add(handler);
		} else {
			Logger.d(TAG, "接口已经存在");
		}
	}

	public void removeDataHandler(Map<DataBodyBean.DataType, DataHandler> handler) {
		dataHandlers.remove(handler);
	}

	/**
	 * Maps are visited in registration order. A map without a handler for the type is logged and
	 * skipped.
	 */
	private void dispatchToHandlers(final String ip, final DataBodyBean body) {
		Logger.verbose(TAG, ip);
		for (Map<DataBodyBean.DataType, DataHandler> map : dataHandlers) {
			DataHandler handler = map.get(body.dataType);
			if (handler != null)
				handler.onData(ip, body);
			else
				Logger.d("", "没有" + body.dataType);
		}
	}

	/**
	 * Maps with no handler for the body's type are skipped silently.
	 */
	private void dispatchOnline(final DataBodyBean body, boolean isSuccess) {
		for (Map<DataBodyBean.DataType, DataHandler> map : dataHandlers) {
			DataHandler handler = map.get(body.dataType);
			if (handler != null)
				handler.onDataChanged(body, isSuccess);
		}
	}

	/**
	 * onData receives incoming or local bodies; onDataChanged receives the success or failure of a
	 * queued send.
	 */
	public interface DataHandler {
		void onData(String ip, DataBodyBean body);

		void onDataChanged(DataBodyBean body, boolean isSendSuccess);
	}

	/**
	 * First run after 1 s, then every 5 s. Does nothing while a timer is already running.
	 */
	public void startHeartbeat() {
		if (timer == null) {
			timer = new Timer();
			heartbeatTask = new HeartbeatTask(this);
			timer.scheduleAtFixedRate(heartbeatTask, 1000, 5000);
		}
	}

	/**
	 * Both references are nulled so that startHeartbeat can create a new timer later. A cancelled
	 * Timer cannot be reused.
	 */
	public void stopHeartbeat() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (heartbeatTask != null) {
			heartbeatTask.cancel();
			heartbeatTask = null;
		}
	}

	/**
	 * Listeners are detached first, so no callback reaches this helper during the teardown that
	 * follows. Clearing instance makes getInstance build a new helper.
	 */
	public void onDestroy() {
		LogUtil.d(TAG, "onDestory");
		udpHelper.removeListener(this);
		sendHelper.removeListener(this);
		udpHelper.release();
		connectionHelper.release();
		stopHeartbeat();
		stopServer();
		sendHelper.resetInstance();
		instance = null;
	}

	@Override
	public void onUserChanged(UserInfoBean user) {
		Logger.d(TAG, user.getNickname() + "离开了房间");
		sendRemoveUser(user.id);
	}

	@Override
	public void onMessage(String ip,String message) {
		RoutePackage routePackage = gson.fromJson(message, RoutePackage.class);
		UserInfoBean user = routePackage.bean;
		switch (routePackage.type) {
			case 0:
				user.ip = ip;
				if (!user.id.equals(AppConfig.APP_PACKAGE_NAME)) {
					manageCenter.routeManager.updateUser(user);
				}
				break;
			case 1:
				user.ip = ip;
				if (!user.id.equals(AppConfig.APP_PACKAGE_NAME)) {
					manageCenter.routeManager.updateUser(user);
					UserInfoBean localUser = manageCenter.getLocalUser();
					sendRouteJoin(user.ip, localUser);
					sendRequestInitShareByIp(ip);
					Logger.info(TAG, "获取用户数据");
				}
				break;
		}
	}

	@Override
	public void onBodySent(DataBodyBean body, boolean success) {
		dispatchOnline(body, success);
	}

}
