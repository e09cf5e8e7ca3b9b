/*
 * Wraps the shared HotspotEvents instance with the app's SSID scheme and Wi-Fi operations. A home
 * SSID is "cye", two digits from the user's picture, then the nickname passed through TextCodec.
 * buildSsid creates it; isValidSsid, parseIndex and decodeNickname read it back; buildHomeList
 * uses them to sort scan results into home and other networks. joinHome, createAp and forgetHome
 * apply hotspot configurations, connectTo joins a scanned network and remembers it as currentHome,
 * and most other methods forward to the manager.
 */
package net.dx.cye.helper;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.HomeScanResultBean;
import net.dx.cye.bean.UserInfoBean;
import net.talrolor.utils.StringUtil;
import net.talrolor.utils.TextCodec;
import net.talrolor.utils.ZWifiApUtil;
import net.talrolor.utils.Logger;

/**
 * wifi相关业务帮助类
 * 
 */
public class WifiHomeHelper {
	private static final String TAG = WifiHomeHelper.class.getSimpleName();
	private static WifiHomeHelper instance;

	private HomeScanResultBean currentHome; // 当前加入的家庭
	/**
	 * prefix holds the first three characters of a home SSID. isValidSsid compares against it, and
	 * parseIndex and decodeNickname assume it is three characters long.
	 */
	private String prefix = "cye";
	private HotspotEvents manager;

	public static synchronized WifiHomeHelper getInstance() {
		if (instance == null) {
			instance = new WifiHomeHelper();
		}
		return instance;
	}

	private WifiHomeHelper() {
		manager = HotspotEvents.getInstance();

	}

	public HotspotEvents getManager() {
		return manager;
	}

	/**
	 * 是否是有效的wifi ssid cyeXXnnnnn
	 * 
	 * @param ssid
	 * @return
	 */
	public boolean isValidSsid(String ssid) {
		boolean result = false;
		// The SSID must be longer than 7 characters and start with the prefix, and parseIndex must
		// not throw. Example: "cye05abc" passes with index 5, while "cyeXYabc" fails because
		// Integer.valueOf throws on "XY".
		if (ssid.length() > 7 && ssid.substring(0, 3).equals(prefix)) {
			try {
				parseIndex(ssid); // 不抛错，就是合格的ssid
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getCurrentSsid() {
		return manager.getCurrentSsid();
 	}

	/**
	 * 构建wifissid
	 * 
	 * @param bean
	 * @return
	 */
	public String buildSsid(UserInfoBean bean) {
		String nickName = bean.getNickname();

		// Nicknames over 13 characters are cut. With a space, everything after the first space is
		// kept, and that can still be longer than 13; without one, the first 13 characters are
		// kept. Example: "Alexander the Great" becomes "the Great".
		if (nickName.length() > 13) {
			if (nickName.contains(" ")) {
				nickName = nickName.substring(nickName.indexOf(" ") + 1,
						nickName.length());
			} else {
				nickName = nickName.substring(0, 13);
			}
		}
		return prefix + formatTwoDigits(bean.picture) + TextCodec.encode(nickName);
	}

	public String decodeNickname(String ssid) {
		// Skips the three-character prefix and the two-digit index and decodes from position 5 on.
		return TextCodec.decode(ssid.substring(5, ssid.length()));
	}

	public String formatTwoDigits(int number) {
		// Values up to 9 get a leading zero, e.g. 7 gives "07"; larger values are used as they
		// are, e.g. 12 gives "12".
		return number > 9 ? number + "" : "0" + number;
	}

	public int parseIndex(String ssid) {
		String index = ssid.substring(3, 5);
		char[] chars = index.toCharArray();
		// Drops a leading zero before parsing, e.g. "05" becomes "5". A non-numeric pair makes
		// Integer.valueOf throw, and isValidSsid relies on that.
		index = chars[0] == '0' ? chars[1] + "" : index;
		return Integer.valueOf(index).intValue();
	}

	/**
	 * 将scanResult转为homeScanResultBean,周围发出有效的可加入家庭的scanResult
	 * 
	 * @param scanResults
	 * @return
	 */
	public List<HomeScanResultBean> buildHomeList(List<ScanResult> scanResults) {
		List<HomeScanResultBean> homeList = new ArrayList<HomeScanResultBean>();
		if (scanResults != null) {
			for (ScanResult scanResult : scanResults) {
				// Valid home SSIDs become entries built with a trailing 0. Any other SSID
				// containing "cy" is left out, and all remaining networks become entries built
				// with a trailing 1.
				if (isValidSsid(scanResult.SSID)) {
					addScanResult(homeList, scanResult, true);
				} else if (!scanResult.SSID.contains("cy")) {
					addScanResult(homeList, scanResult, false);
				}
			}
		}
		return homeList;
	}

	/**
	 * 添加scanresult。
	 * 
	 * @param homeList
	 * @param scanResult
	 *            周围wifi热点
	 * @param isHome
	 */
	private void addScanResult(List<HomeScanResultBean> homeList,
			ScanResult scanResult, boolean isHome) {
		HomeScanResultBean homeScanResult = null;
		if(isHome){
		homeScanResult = new HomeScanResultBean(UserInfoBean.macAddress2Id(scanResult.BSSID),
				decodeNickname(scanResult.SSID), parseIndex(scanResult.SSID),
				scanResult.SSID, scanResult.BSSID, scanResult.capabilities,
				scanResult.level, scanResult.frequency, 0);
		}else{
			homeScanResult = new HomeScanResultBean(scanResult.SSID,
					scanResult.SSID, scanResult.BSSID, scanResult.capabilities,
					scanResult.level, scanResult.frequency, 1);
		}
		// Duplicates are judged by HomeScanResultBean.equals, and the first equal bean seen is the
		// one kept.
		if (!homeList.contains(homeScanResult)) {
			homeList.add(homeScanResult);
		}
	}

	public String displaySsid(String ssid) {
		return isValidSsid(ssid) ? decodeNickname(ssid) : ssid;
	}

	/**
	 * 加入家庭
	 * 
	 * @param bean
	 *            家庭用户基本信息
	 * @param callback
	 */
	public void joinHome(UserInfoBean bean,
			HotspotEvents.JoinCallback callback) {
		WifiConfiguration configuration = manager.prepareConfiguration(buildSsid(bean));
		manager.applyConfiguration(configuration);
		manager.setJoinCallback(callback);
	}

	/**
	 * 创建热点
	 * 
	 * @param ssid
	 *            热点名称
	 * @param callback
	 */
	public void createAp(String ssid, HotspotEvents.JoinCallback callback) {
		manager.setJoinCallback(callback);
		manager.applyConfiguration(manager.prepareConfiguration(ssid));
	}

	/** The SSID of this device's hotspot. */
	public String getWifiName() {
		WifiConfiguration configuration = manager.apUtil.getWifiApConfiguration();
		return configuration == null ? "" : configuration.SSID;
	}

	public void forgetHome(String ssid) {
		WifiConfiguration configuration = manager.prepareConfiguration(ssid);
		manager.applyConfiguration(configuration);
		// Clears any callback left by an earlier joinHome or createAp.
		manager.setJoinCallback(null);
	}

	/**
	 * 获取邀请信息
	 * 
	 * @return
	 */
	public Bundle getInviteBundle() {
		Bundle bundle = new Bundle();
		String ssid = manager.getCurrentSsid();
		String ip = manager.getIp();
		ssid = TextUtils.isEmpty(ip) ? "" : ssid; // 没有ip地址，就认为没加入家庭
		boolean isLock = false;
		// With no IP the lookup uses the empty SSID. isLock is true only when a stored
		// configuration with a non-empty preSharedKey is found.
		WifiConfiguration conf = manager.getConfiguration(ssid);
		isLock = conf != null
				&& !TextUtils.isEmpty(conf.preSharedKey);
		bundle.putString("key_invite_free_flow_ssid", ssid);
		bundle.putString("key_invite_free_flow_ip", ip);
		bundle.putBoolean("key_invite_free_flow_is_lock", isLock);
		Logger.e(TAG, "getHome4Invite() bundle = " + bundle.toString());
		return bundle;
	}

	public void reset() {
		manager.reset();
		manager.setJoinCallback(null);
	}

	public void stopAp() {
		manager.stopAp();
	}

	public boolean connectTo(HomeScanResultBean scanResultBean,
			String password, HotspotEvents.ConnectCallback callback) {
		// currentHome is set before connecting and stays set even if connect returns false.
		currentHome = scanResultBean;
		// 配置网络
		WifiConfiguration configuration = manager.getConfiguration(currentHome.ssid);
		// A configuration already saved for this SSID is reused as it is, so password is ignored
		// in that case.
		if (configuration == null) {
			configuration = createConfiguration(currentHome.ssid,
					currentHome.bssid, currentHome.getSecurityType(),
					password);
		}
		// 连接网络
		boolean result = manager.connect(configuration);
		if (result) {
			// The callback is stored only after connect reports success; on failure the caller's
			// callback is not kept.
			manager.setConnectCallback(callback);
			Logger.d(TAG, "加入=" + currentHome.ssid);
		}
		return result;
	}

	/**
	 * 取消已配置，并且符合合法的ssid的家庭
	 */
	public void cancelJoinHomes() {
		List<WifiConfiguration> configuredNetworks = manager.getWifiManager()
				.getConfiguredNetworks();
		if (configuredNetworks != null)
			for (WifiConfiguration conf : configuredNetworks) {
				// Saved SSIDs are wrapped in double quotes, so the quotes are stripped before the
				// prefix and index check.
				String ssid = conf.SSID.replaceAll("\"", "");
				if (isValidSsid(ssid)) {
					Logger.d(TAG, "cancelJoinHome=" + conf.SSID);
					manager.removeNetwork(conf.networkId);
				}
			}
	}

	public void setStateListener(HotspotEvents.StateListener stateListener) {
		manager.setStateListener(stateListener);
	}

	public void startApMonitor() {
		manager.startApMonitor();
	}

	@SuppressLint("DefaultLocale")
	public WifiConfiguration createConfiguration(String ssid, String bssid,
			int encryptType, String pwd) {
		WifiConfiguration wc = new WifiConfiguration();
		wc.allowedAuthAlgorithms.clear();
		wc.allowedGroupCiphers.clear();
		wc.allowedKeyManagement.clear();
		wc.allowedPairwiseCiphers.clear();
		wc.allowedProtocols.clear();
		// Android expects a plain-text SSID in double quotes, and the WEP key and pre-shared key
		// below are quoted the same way.
		wc.SSID = "\"" + ssid + "\"";

		WifiConfiguration existingConfiguration = manager
				.getConfiguration(ssid);
		// Removing the saved network with this SSID is a side effect of building, so calling this
		// method on its own already drops that saved entry before anything connects.
		if (existingConfiguration != null) {
			manager.removeNetwork(
					existingConfiguration.networkId);// 清除之前连接
		}
		// 分为三种情况：17没有密码，18用wep加密，19用wpa加密
		if (encryptType == 17) {
			wc.hiddenSSID = true;// 设置wifi连接配置
			wc.status = WifiConfiguration.Status.ENABLED;
			// 下面是网络加密类型
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE); // 加密类型是NONE
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

			Logger.log(TAG, "没有密码");
		} else if (encryptType == 18) {
			wc.hiddenSSID = true;
			wc.wepKeys[0] = "\"" + pwd + "\"";
			wc.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.wepTxKeyIndex = 0;

			Logger.log(TAG, "wep");
		} else if (encryptType == 19) {
			wc.preSharedKey = "\"" + pwd + "\"";
			wc.hiddenSSID = true;
			wc.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.status = WifiConfiguration.Status.ENABLED;

			Logger.log(TAG, "wpa");
		}
		// An encryptType other than 17, 18 or 19 matches no branch and returns a configuration
		// with only the SSID set and every allowed set cleared.
		return wc;
	}

	public String getIp() {
		return manager.getIp();
	}

	public HomeScanResultBean getCurrentHome() {
		return currentHome;
	}

	public ZWifiApUtil.WIFI_AP_STATE getApState() {
		return manager.getApState();
	}

	public void setWifiListener(HotspotEvents.Listener listener) {
		manager.setListener(listener);
	}

	public boolean isApEnabled() {
		return manager.isApEnabled();
	}

	public List<ScanResult> getScanResults() {
		return manager.getWifiManager().getScanResults();
	}

	public int getJoinStatus() {
		// Returns -1 when there is no current SSID, 0 when it is a valid home SSID, and 1 for any
		// other network.
		int status = -1;
		String ssid = getCurrentSsid();
		if (!StringUtil.isEmpty(ssid)) {
			Logger.d(TAG, ssid);
			status = isValidSsid(ssid) ? 0 : 1;
		}
		return status;
	}

}
