/*
 * Describes a chat user: id, avatar, nickname with its sort letter, gender, signature, login and
 * heartbeat times and host flag, plus unread-message state and shared-file info marked transient
 * so Java serialization leaves them out. It also converts between MAC addresses and "CY_"-prefixed
 * ids, checks whether the last login falls within the current week, and copies profile fields from
 * another instance.
 */
package net.dx.cye.bean;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.dx.chat.comm.SendMarker;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.PinyinHelper;

/**
 * 用户信息
 */
public class UserInfoBean implements SendMarker {
	public final static String TAG = UserInfoBean.class.getSimpleName();
	/**
	 * ID
	 */
	public String id = "";
	/**
	 * 图像ID
	 */
	public int picture = 0;
	/**
	 * 昵称
	 */
	private String nickname = "";
	/**
	 * 昵称排序用首字母
	 */
	public String letter = "";
	/**
	 * 性别
	 */
	public int gender = -1;
	/**
	 * 个性签名
	 */
	public String signature = "";
	/**
	 * 用户登录时间
	 */
	public long loginTime;
	/**
	 * IP地址
	 */
	public String ip;
    
	/**
	 * 心跳包时间
	 */
	public long heartbeat;

	/**
	 * 头像更换次数
	 */
	public int pictureChanceCount = 0;
	
	/**
	 * 是否是主持人
	 */
	public boolean isHost;
	/**
	 * 未读消息时是否已读
	 */
	public transient boolean isSeen = true;
	/**
	 * 最新消息
	 */
	public transient CharSequence lastSequence = "";
	/**
	 * 最新消息发送时间
	 */
	public transient Date time = null;
	
	/*
	 * 分享文件的信息
	 */
	private transient ShareInfoBean shareInfoBean;
	
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		// The sort letter is recomputed on every set, so nickname and letter stay in step;
		// nickname is private so this setter is the only outside way to change it.
		letter = PinyinHelper.getInstance().getLetter(nickname);
		this.nickname = nickname;
	}

	/**
	 * 转化MacAddress 成 ID
	 */
	public static String macAddress2Id(String mac) {
		String id = "";
		if (!TextUtils.isEmpty(mac)) {
			// Upper-cases and removes colons, e.g. "aa:bb:cc:dd:ee:ff" becomes "CY_AABBCCDDEEFF";
			// a null or empty mac returns "".
			id = "CY_" + mac.toUpperCase(Locale.getDefault()).replaceAll(":", "");
			Logger.e(TAG, "macAddress2Id()" + mac + " -> " + id);
		}
		return id;
	}

	/**
	 * 转化ID 成MacAddress
	 */
	public static String id2MacAddress(String id) {
		String mac = "";
		if (!TextUtils.isEmpty(id)) {
			// Reverses macAddress2Id by removing "CY_" and inserting a colon after every two
			// characters, e.g. "CY_AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF"; the remainder needs at
			// least 12 characters or substring throws.
			id = id.replaceAll("CY_", "");
			mac += id.substring(0, 2) + ":";
			mac += id.substring(2, 4) + ":";
			mac += id.substring(4, 6) + ":";
			mac += id.substring(6, 8) + ":";
			mac += id.substring(8, 10) + ":";
			mac += id.substring(10, 12);
		}
		Logger.e(TAG,"id2MacAddress() " + id +" -> "+ mac );
		return mac;
	}

	
    @SuppressLint("SimpleDateFormat")
	public boolean isWeekFirstLogin(){
    	
    	Map<String, Long> map = DateUtil.getThisWeekRange();
    	long monday = map.get("mon");
    	long sunday = map.get("sun");
    	//登录时间
    	SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Logger.e(TAG, "登录时："+sfd.format(loginTime));
    	// Both bounds are exclusive, so a login exactly at the "mon" or "sun" value, or a
    	// loginTime of 0, is treated as outside this week and returns true.
    	if (loginTime > monday && loginTime < sunday) {
    		Logger.e(TAG, "isWeekFirstLogin(false)");
			return false;
		}
    	Logger.e(TAG, "isWeekFirstLogin(true)");
    	return true;
    }
    
	/**
	 * Copies profile fields only; ip, heartbeat, isHost and the transient message and share state
	 * keep their current values, and letter is copied directly rather than recomputed.
	 */
	public void setNewValues(UserInfoBean userInfo) {
		id = userInfo.id;
		letter = userInfo.letter;
		nickname = userInfo.nickname;
		picture = userInfo.picture;
		gender = userInfo.gender;
		signature = userInfo.signature;
		loginTime = userInfo.loginTime;
		pictureChanceCount = userInfo.pictureChanceCount;
	}

	/**
	 * 获取分享内容
	 */
	public ShareInfoBean getShareInfoBean() {
		return shareInfoBean;
	}

	/**
	 * 保存分享内容
	 */
	public void setShareInfoBean(ShareInfoBean shareInfoBean) {
		this.shareInfoBean = shareInfoBean;
	}

	@Override
	public String toString() {
		return "UserInfoBean [picture=" + picture + ", nickname="
				+ nickname + ", signature=" + signature + "]";
	}
}
