/*
 * Holds one Wi-Fi scan result together with display fields such as name, type, shared-file count,
 * flags and selection state. Each of the four constructors fills a different subset of fields; any
 * field a constructor skips keeps its default of null, zero or false, and gatewayIp keeps its
 * fixed initial value. getSecurityType derives a security code from the capabilities text, and
 * equals compares results by SSID alone.
 */
package net.dx.cye.bean;

/**
 * 扫描结果
 */
public class HomeScanResultBean {
	public static final String TAG = HomeScanResultBean.class.getSimpleName();
	public String id;// id
	public String name;// 显示名
	public String ssid;// SSID
	public String bssid;// BSSID
	public String capabilities;// 安全性类型
	public int level;// 信号强度
	public int frequency;// wifi频率
	/**
	 * 类型
	 */
	public int type; 
	/**
	 * 分享文件数量
	 */
	public String shareFileCount;
	/**
	 * 标志
	 */
	public int flags;
	public long time;// 扫描到的时间
	/**
	 * 选择状态
	 */
	public boolean selected;
	/**
	 * 网关IP
	 */
	public String gatewayIp = "192.168.43.1";
	
	/**
	 * Codes returned by getSecurityType; callers compare against these constants rather than the
	 * raw numbers.
	 */
	public static final int SECURITY_OPEN = 17;
	public static final int SECURITY_WEP = 18;
	public static final int SECURITY_WPA = 19;
	
	public HomeScanResultBean(String ssid, String bssid, String capabilities,
			int level, int frequency) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
	}

	public HomeScanResultBean(String name, String ssid, String bssid,
			String capabilities, int level, int frequency, int type) {
		this.name = name;
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
		this.type = type;
	}
	
	public HomeScanResultBean(String id, String name,
			int flags, String ssid, String bssid,
			String capabilities, int level, int frequency, int type) {
		this.id = id;
		this.name = name;
		this.flags = flags;
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
		this.type = type;
	}
	
	public HomeScanResultBean(String id, String shareFileCount, int type,
			String name, String ssid, String bssid,
			String capabilities, int level, int frequency, boolean selected) {
		this.id = id;
		this.shareFileCount = shareFileCount;
		this.type = type;
		this.name = name;
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.level = level;
		this.frequency = frequency;
		this.selected = selected;
	}

	/**
	 * 获取安全性类型 17为OPEN / 18为WEP / 19为WPA
	 */
	public int getSecurityType() {
		// WEP is tested before WPA, so text containing both is classed as WEP; for example
		// "[WPA-PSK-CCMP]" gives SECURITY_WPA and "[ESS]" gives SECURITY_OPEN. capabilities must
		// be non-null here.
		if (capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (capabilities.contains("WPA")) {
			return SECURITY_WPA;
		} else {
			return SECURITY_OPEN;
		}
	}

	@Override
	public boolean equals(Object o) {
		// BSSID, frequency and level are ignored, so two access points with the same SSID count as
		// one entry for list operations such as contains or remove; the other object's ssid must
		// be non-null.
		return (o instanceof HomeScanResultBean) && ((HomeScanResultBean) o).ssid.equals(this.ssid);
	}
	
	@Override
	public String toString() {
		return "HomeScanResultBean [id=" + id + ", shareFileCount="
				+ shareFileCount + ", type=" + type + ", time=" + time
				+ ", name=" + name + ", SSID=" + ssid + ", BSSID=" + bssid
				+ ", capabilities=" + capabilities + ", level=" + level
				+ ", frequency=" + frequency +"]";
	}
	
	
}
