/*
 * Shared single instance that moves chat messages between the comm layer, an in-memory history and
 * UI listeners. The constructor registers P2pReceiver for REQUEST_CHAT data and MultiReceiver for
 * DYNAMIC_RADIO data. Those receivers read context, history and listeners directly and call back
 * into downloadFile, playAlert and showNotification. Private messages go to the IP found for a
 * user id, group messages are broadcast, and clearHistory unregisters everything and drops the
 * instance so the next getInstance builds a fresh one.
 */
package net.dorrovo.net;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dx.groupshare.MainActivity;
import net.dx.groupshare.R;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.UserInfoBean;
import net.dx.chat.comm.CommHelper;
import net.dx.chat.comm.DataBodyBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.homepage.PersonalShareActivity;
import net.dx.cye.transmission.custom.Recorder;
import net.dx.cye.transmission.view.ActivityMultiChart;
import net.dx.cye.transmission.view.ActivityP2pChart;
import net.dx.cye.transmission.view.IChatMsgListener;
import net.dx.cye.transmission.view.ChatMsgManager;
import net.talrolor.utils.ZWifiApUtil;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.FileDownloader2;
import net.talrolor.utils.Logger;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class MessageManager implements ChatMsgManager {

	static final String TAG = MessageManager.class.getSimpleName();

	/**
	 * One fixed id per chat kind, so each new group or private notification replaces the previous
	 * one of its kind instead of stacking.
	 */
	private static final int MULTI_NOTIFY_ID = 0x123;
	private static final int P2P_NOTIFY_ID = 0x124;
	private static MessageManager instance;
	private CommHelper.DataHandler p2pCallback;
	private CommHelper.DataHandler multiCallback;
	Context context;
	/**
	 * Message lists keyed by peer user id, or by "multichat_user_id" for the group; both this
	 * class and the receivers write to it.
	 */
	ChatCache history;
	private NotificationManager notificationManager;
	private SoundPool soundPool;
	private Vibrator vibrator;
	private int beepSoundId;
	private CommHelper sender;
	private Map<DataBodyBean.DataType, CommHelper.DataHandler> p2pCallbacks;
	private Map<DataBodyBean.DataType, CommHelper.DataHandler> multiCallbacks;
	private AppPreferences settings;
	private ManageCenter manageCenter;
	/**
	 * Created lazily by addListener and set back to null by clearHistory, so every reader checks
	 * for null first.
	 */
	List<IChatMsgListener> listeners;

	private MessageManager(Context context) {
		this.p2pCallback = new P2pReceiver(this);
		this.multiCallback = new MultiReceiver(this);
		this.context = context;
		history = new ChatCache();
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		beepSoundId = this.soundPool.load(this.context, R.raw.beep, 1);
		manageCenter = ManageCenter.getInstance();
		sender = manageCenter.commManager;
		p2pCallbacks = new HashMap<DataBodyBean.DataType, CommHelper.DataHandler>();
		p2pCallbacks.put(DataBodyBean.DataType.REQUEST_CHAT, this.p2pCallback);
		// Each map is registered as a unit and later removed as that same map object, which is why
		// both maps are kept in fields.
		sender.addDataHandler(p2pCallbacks);
		multiCallbacks = new HashMap<DataBodyBean.DataType, CommHelper.DataHandler>();
		multiCallbacks.put(DataBodyBean.DataType.DYNAMIC_RADIO, this.multiCallback);
		sender.addDataHandler(multiCallbacks);
		settings = AppPreferences.getInstance(this.context);
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Synchronized so concurrent first calls create one instance; only the context from that first
	 * call is kept, and later arguments are ignored.
	 */
	public static synchronized MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager(context);
		}
		return instance;
	}

	@Override
	public boolean removeMessage(String receiverUserId, ChatData msg) {
		return sendMessage(receiverUserId, msg, true);
	}

	@Override
	public boolean addMessage(ChatData msg) {
		return sendMultiMessage(msg, true);
	}

	@Override
	public boolean updateMessage(String receiverUserId, ChatData msg) {
		return sendMessage(receiverUserId, msg, false);
	}

	@Override
	public boolean deleteMessage(ChatData msg) {
		return sendMultiMessage(msg, false);
	}

	@Override
	public void clearHistory() {
		sender.removeDataHandler(p2pCallbacks);
		sender.removeDataHandler(multiCallbacks);
		if (listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		this.history.clearAll();
		this.soundPool.release();
		instance = null;
	}
	
	@Override
	public void onStart(IChatMsgListener activity) {
		this.addListener(activity);
	}
	@Override
	public void onStop(IChatMsgListener activity) {
		this.removeListener(activity);
	}
	

	public void addListener(IChatMsgListener listener) {
		// CopyOnWriteArrayList lets the receivers iterate while onStart and onStop add or remove
		// entries; adding the same listener twice leaves two entries.
		if (listeners == null) {
			this.listeners = new CopyOnWriteArrayList<IChatMsgListener>();
		}
		this.listeners.add(listener);
	}

	public void removeListener(IChatMsgListener listener) {
		if (listeners != null) {
			this.listeners.remove(listener);
		}
	}

	@Override
	public List<ChatData> getChatHistory(String userId) {
		return this.history.getHistory(userId);
	}

	/**
	 * A user counts as online only when a non-empty IP is known; when offline, nothing is recorded
	 * or sent and false is returned. Only Notify-type listeners hear of outgoing text.
	 */
	private boolean sendMessage(String targetId, ChatData msg, boolean isInsert) {
		if (msg == null) {
			throw new NullPointerException("when send msg but msg is null");
		}
		final String targetIP = getUserIp(targetId);
		final boolean userIsOnline = !TextUtils.isEmpty(targetIP);
		if (userIsOnline) {
			if (isInsert) {
				history.addMessage(targetId, msg);
			}
			this.sender.sendChatRequest(targetIP, msg);

			if (listeners == null || listeners.isEmpty()) {
				return userIsOnline;
			}
			for (IChatMsgListener listener : listeners) {
				if(listener.getEtype()==IChatMsgListener.Etype.Notify){
					listener.appendText(targetId, targetIP, msg.getChartMsg());					
				}
			}
		} else {
			Logger.warn(TAG, String.format("when send msg,but userId %s offline", targetId));
		}
		return userIsOnline;
	}

	/**
	 * Has no reachability check, so it returns true for any non-null msg.
	 */
	private boolean sendMultiMessage(ChatData msg, boolean insert) {
		if (msg == null) {
			throw new NullPointerException("when send multiMsg but msg is null");
		}
		if (insert) {
			this.history.addMessage("multichat_user_id", msg);
		}
		this.sender.broadcastChat(msg);
		if (this.listeners == null || this.listeners.isEmpty()) {
			return true;
		}
		for (IChatMsgListener listener : listeners) {
			if(listener.getEtype()==IChatMsgListener.Etype.Notify){
				listener.appendText("multichat_user_id", "", msg.getChartMsg());
			}
		}
		return true;
	}

	/**
	 * Returns null for an unknown user. For any id other than the own package-name id, it also
	 * logs the own entry through one nested call, which stops there because that id matches.
	 * userId must be non-null.
	 */
	public String getUserIp(String userId) {
		String userIP = null;
		UserInfoBean user = this.manageCenter.getUser(userId);
		if (user != null) {
			userIP = user.ip;
			Logger.info(TAG, String.format("get userIp[%s] by userId[%s]", userIP, userId));
		} else {
			Logger.warn(TAG, String.format("when get ip by userId[%s],but userBean is null", userId));
		}
		if (!userId.equals(AppConfig.APP_PACKAGE_NAME)) {
			Logger.info(
					TAG,
					String.format("selfUserId[%s] and selfUserIp[%s]", AppConfig.APP_PACKAGE_NAME,
							getUserIp(AppConfig.APP_PACKAGE_NAME)));
		}
		return userIP;
	}

	final void playAlert() {
		// Vibrates for 600 ms and plays the beep once at full volume without looping; each is
		// gated by its own preference.
		if (settings.isNewMsgVibrateOpen()) {
			vibrator.vibrate(600);
		}
		if (settings.isNewMsgRingingOpen())
			soundPool.play(beepSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
	}

	final boolean downloadFile(ChatData msg) {
		// A name that resolves outside Recorder.REVIEW_DIR is refused. filePath is cleared on
		// refusal or on a failed download, so a non-null filePath afterwards means the file was
		// written.
		final File dir = new File(Recorder.REVIEW_DIR);
		dir.mkdirs();
		if (!isInsideDir(dir, new File(dir, msg.name))) {
			msg.filePath = null;
			Logger.warn(TAG, String.format("multiReceived dm audioMsg from %s with invalid name %s", msg.downUrl, msg.name));
			return false;
		}
		msg.filePath = dir.getPath() + "/" + msg.name;
		FileDownloader2 downloader = new FileDownloader2(msg.downUrl);
		Header urlEncoder = null;
		try {
			urlEncoder = new BasicHeader("File_Addr", XorCodec.xorEncode(new URL(msg.downUrl).getPath()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		boolean result = downloader.download(msg.filePath, new Header[] { urlEncoder });
		if (!result) {
			msg.filePath = null;
		}
		Logger.info(TAG, String.format("multiReceived dm audioMsg from %s,result %s: ", msg.downUrl, result));
		return result;
	}

	/**
	 * Compares canonical paths with a trailing separator. With dir /sd/rev, the file /sd/review/x
	 * starts with /sd/rev but not /sd/rev/, so it is rejected; a name of ../x resolves to /sd/x
	 * and is rejected too. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isNotificationBarEnabled() {
		// Treated as enabled when the preference was never stored.
		return settings.getBoolean("sp_communication_notification_bar", true);
	}

	@SuppressLint("NewApi")
	void showNotification(ChatData msg, boolean isMulti) {
		if (isNotificationBarEnabled()) {
			try {
				if (Build.VERSION.SDK_INT >= 11) {
					Notification.Builder builder = new Notification.Builder(context);
					builder.setContentTitle(msg.remoteName);
					CharSequence tips = isMulti ? "发来的消息" : "发来的 私聊 消息";
					switch (msg.msgType) {
					case TextAndPhizMsg:
						if (!settings.isNewMsgNotificationOpen()) {
							return;
						}
						break;
					case AudioMsg:
						if (!settings.isNewMsgNotificationOpen()) {
							return;
						}
						break;
					case FileMsg:

					case PulibcFileMsg:
						if (settings.isNewMsgNotificationOpen()) {
							tips = msg.getChartMsg();
						} else {
							return;
						}
						break;
					case OfflineMsg:
					case OnlineMsg:
						if (settings.isNewMsgNotificationOnline()) {
							tips = msg.getChartMsg();
						} else {
							return;
						}
						break;
					case HelpMsg:
						if (!settings.isNewMsgNotificationOpen()) {
							return;
						}
						break;
					default:
						break;
					}
					builder.setContentText(tips);

					builder.setSmallIcon(R.drawable.ic_icon);
					builder.setContentInfo("");
					// Any sender other than the system id needs userIconIndex to be inside
					// DEFAULT_PICTURES; otherwise the exception is caught below and nothing is
					// posted.
					if (msg.remoteId.equals("SUPER_USER_ID")) {
						builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								R.drawable.picture_admin));
					} else {
						builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
								AppConfig.DEFAULT_PICTURES[msg.userIconIndex]));
					}
					Intent i;
					int requestCode;
					if (isMulti) {
						if (msg.msgType == ChatData.Type.OnlineMsg) {
							if (manageCenter.hotspotManager.getApState() == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
								i = new Intent(context, PersonalShareActivity.class);
							} else {
								i = new Intent(context, MainActivity.class);
							}
						} else {
							i = new Intent(context, ActivityMultiChart.class);
						}
						i.putExtra("user_id", "multichat_user_id");
						requestCode = 108;
					} else {
						i = new Intent(context, ActivityP2pChart.class);
						i.putExtra("user_id", msg.remoteId);
						requestCode = 109;
					}
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("msg_come_from_notification_bar", true);
					// Separate request codes keep one PendingIntent per kind, and
					// FLAG_UPDATE_CURRENT refreshes its extras to the latest message.
					builder.setContentIntent(PendingIntent.getActivity(context, requestCode, i,
							PendingIntent.FLAG_UPDATE_CURRENT));
					builder.setOnlyAlertOnce(true);
					builder.setAutoCancel(true);
					int notifyId;
					Notification notify = builder.getNotification();
					if (isMulti) {
						notifyId = MULTI_NOTIFY_ID;
					} else {
						notifyId = P2P_NOTIFY_ID;
					}
					notificationManager.notify(notifyId, notify);
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void loadHistory() {
		// Only empties the cache and tells each non-Notify listener it is finished; nothing is
		// read back.
		this.history.clearAll();
		if (this.listeners == null || this.listeners.isEmpty()) {
			return;
		}
		for (IChatMsgListener listener : listeners) {
			if(listener.getEtype()!=IChatMsgListener.Etype.Notify){
				listener.onFinish();
			}
		}
	}
	
	@Override
	public void release() {
		this.notificationManager.cancel(MULTI_NOTIFY_ID);
		this.notificationManager.cancel(P2P_NOTIFY_ID);
	}
}
