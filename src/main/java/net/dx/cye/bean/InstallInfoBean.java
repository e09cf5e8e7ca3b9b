/*
 * Records an installed app's package and name, version, MD5, first-install and last-update times,
 * traffic and APK path, plus an update status taken from STATUS_NONE, STATUS_PENDING or
 * STATUS_DONE. The constructor fills the identity fields and sets status to STATUS_NONE, and
 * copyFrom overwrites one instance with another's values.
 */
package net.dx.cye.bean;

/**
 * 安装成功的APP信息
 */
public class InstallInfoBean {
	public static final int STATUS_NONE = -1;
	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DONE = 1;
	/** 应用包名 */
	public String packageName;
	/** 应用名称 */
	public String appName;
	/** 应用versionCode */
	public int versionCode;
	/** 应用versionName */
	public String versionName;
	/** 应用MD5 */
	public String md5;
	/** 应用第一次安装时间 */
	public long firstInstallTime;
	/** 应用最后一次更新时间 */
	public long lastUpdateTime;
	/** 流量 */
	public long flow = 0;
	/** apk保存路径 */
	public String apkPath;
	/**
	 * APP更新状态 默认为-1
	 */
	public int status = -1;

	public InstallInfoBean(String packageName, String appName,
			int versionCode, String versionName, String apkPath) {
		super();
		this.packageName = packageName;
		this.appName = appName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.apkPath = apkPath;
		this.status = STATUS_NONE;
	}
	
	/**
	 * Overwrites all ten fields with info's values, md5 and times included; info must be non-null,
	 * and afterwards the two objects hold equal values but remain separate, so later changes to
	 * one do not reach the other.
	 */
	public void copyFrom(InstallInfoBean info) {
		this.md5 = info.md5;
		this.packageName = info.packageName;
		this.appName = info.appName;
		this.versionCode = info.versionCode;
		this.versionName = info.versionName;
		this.firstInstallTime = info.firstInstallTime;
		this.lastUpdateTime = info.lastUpdateTime;
		this.flow = info.flow;
		this.apkPath = info.apkPath;
		this.status = info.status;
	}

	@Override
	public String toString() {
		return "InstallInfoBean [packageName=" + packageName + ", appName="
				+ appName + ", versionCode=" + versionCode + ", versionName="
				+ versionName + ", md5=" + md5 + ", firstInstallTime="
				+ firstInstallTime + ", lastUpdateTime=" + lastUpdateTime
				+ ", flow=" + flow + ", status=" + status + "]";
	}

}
