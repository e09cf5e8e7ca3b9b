/*
 * Static helpers for shared-file downloads. They pick and create per-type inbox folders with
 * collision-free file names, find the ShareData behind a task, and start installs, app launches
 * and file viewers through intents. They also compute MD5 hex digests of byte arrays, files and
 * whole folders. The ACTION_PROGRESS and ACTION_STATUS strings are what ShareDownloadManager
 * broadcasts, and percentOf and formatSpeed turn byte counts into display values. getDownloadPath
 * chains getDirForType, fileNameOf and uniqueFileName.
 */
package net.dorrovo.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.ShareData;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ImagesShowActivity;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;
import net.talrolor.utils.ZPackageHelper;

public class ShareFileUtil {

	public static final String ACTION_PROGRESS = "net.dx.action.DOWNLOAD_UPDATE_PROGRESS";
	public static final String ACTION_STATUS = "net.dx.action.DOWNLOAD_UPDATE_STATUS";
	public static final String ACTION_CANCEL_ALL = "net.dx.action.DOWNLOAD_CANCLE_ALL";
	public static final String ACTION_CANCEL = "net.dx.action.DOWNLOAD_CANCLE";
	public static final String DIALOG_TAG = "DM_DIALOG";
	
	public static final String EXTRA_SHOW_DIALOG = "is_show_dialog";
	public static final String EXTRA_DELETE_FILE = "is_delete_downloaded_file";
	public static final int REQUEST_CODE = 100;
	
	/**
	 * Equals 1048576, the number of bytes in a megabyte, as a float so that divisions keep their
	 * fraction.
	 */
	public static final float MB_DIVISOR = 1024 * 1024f;
	public static final String TAG = ShareFileUtil.class.getSimpleName();

	public static String getBaseDir() {
		return AppConfig.INBOX_DIR;
	}

	/**
	 * Builds the path as type folder + separator + bare file name. It then adds the resource tag
	 * plus a counter when that file already exists.
	 */
	public static String getDownloadPath(ShareData item, Context context) {
	    String tag = context.getString(R.string.fileshare_dm_path_tag);
	    return uniqueFileName(getDirForType(context, item.sortType) + File.separator + fileNameOf(item.name), tag);
	}

	/**
	 * Keeps only the last path element, so "a/b/c.apk" becomes "c.apk". A bare "." or ".." gets a
	 * leading underscore so it cannot name the current or parent folder.
	 */
	private static String fileNameOf(String name) {
		if (name == null) {
			return null;
		}
		String base = new File(name).getName();
		if (base.equals(".") || base.equals("..")) {
			return "_" + base;
		}
		return base;
	}

	/**
	 * Maps each sort type to its inbox folder and creates that folder if it is missing. Types
	 * without a case return null, and a null sortType throws from the switch.
	 */
	public static String getDirForType(Context context, FileUtil.FILE_TYPE sortType) {
		String dir = null;
		switch (sortType) {
		case APP:
			dir = AppConfig.INBOX_APP_DIR;
			break;
		case MUSIC:
			dir = AppConfig.INBOX_MUSIC_DIR;
			break;
		case VIDEO:
			dir = AppConfig.INBOX_VIDEO_DIR;
			break;
		case PHOTO:
			dir = AppConfig.INBOX_PHOTO_DIR;
			break;
		case DOC:
			dir = AppConfig.INBOX_DOCUMENT_DIR;
			break;
		case OTHER:
			dir = AppConfig.INBOX_OTHER_DIR;
			break;
		default:
			break;
		}
		String ret = null;
		if (dir != null) {
			File folder = new File(dir);
			folder.mkdirs();
			ret = folder.getPath();
		}
		return ret;
	}

	/**
	 * Tries up to 100 tagged variants and returns the last one tried even if it also exists.
	 */
	private static String uniqueFileName(String path, String tag) {
		// 文件名不能重复
		File file = new File(path);
		int suffix = 1;
		String prevTag = "";
		// With "<tag>" standing for the resource text, an existing "/d/a.apk" is tried as
		// "/d/a<tag>1.apk". If that exists too, prevTag ("<tag>1") is cut from just before the
		// dot, giving "/d/a<tag>2.apk".
		while (file.exists() && suffix < 101) {
			// 名字不同
			int dot = path.lastIndexOf('.');
			// A name without a dot gets the tag appended at the end, and the previous tag is cut
			// from the end in the same way.
			if (dot != -1) {
				// 最多100次
				path = path.substring(0, (dot - prevTag.length())) + tag + suffix + path.substring(dot);
			} else {
				path = path.substring(0, (path.length() - prevTag.length())) + tag + suffix;
			}
			file = new File(path);
			prevTag = tag + suffix;
			suffix++;
		}
		return path;
	}

	public static ShareData findShareData(String id, ShareDataManager dataManager) {
		return dataManager.findById(id, false);
	}

	public interface ShareActionListener {
		void onShareDataResult(ShareData item, String result);
		void onTaskResult(ZDMTask task, String result);
	}

	/**
	 * Tries three sources in order: the item bound to the task, the item bound to the task
	 * registered under task.objId, and finally the data manager.
	 */
	public static ShareData findShareDataForTask(ShareDownloadManager dmImpl, ZDMTask task, ShareDataManager dataManager) {
			ShareData item = dmImpl.onTaskChanged(task);
			if (item == null) {
				item = dmImpl.getShareDataById(task.objId);
				if (item == null) {
					item = dataManager.findById(task.objId, false);
				}
			}
			return item;
	}

	/**
	 * Returns true only when the package exists and declares at least one activity. A missing
	 * package, or one without activities, gives false.
	 */
	public static boolean isPackageInstalled(Context context, String pkg) {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			if (info != null && info.activities != null && info.activities.length > 0) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * context must be an Activity; otherwise the cast fails and false is returned. A true result
	 * only means the installer was started, not that the install succeeded.
	 */
	public static boolean installApk(Context context, String filePath) {
		boolean suc = false;
		try {
			File apkFile = new File(filePath);
			// 直接安装
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			((Activity) context).startActivity(intent);
			suc = true;
		} catch (Exception e) {
			Logger.logException(e);
		}
		return suc;
	}

	/**
	 * Starts the package's launch intent from the given Activity. Any exception is logged and
	 * turns into false.
	 */
	@SuppressWarnings("deprecation")
	public static boolean launchApp(Context context, String packageName) {
		boolean ret = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage(packageName);
			((Activity) context).startActivity(intent);
			ret = true;
		} catch (Exception e) {
			Logger.logException(e);
		}
		return ret;
	}

	/**
	 * A missing file and a failed open each show a different toast, but only when context is a
	 * BaseActivity.
	 */
	public static void openFile(String filePath , FileUtil.FILE_TYPE_MIME sortType, ZPackageHelper mPackageHelper, Context context) {
		boolean isSuccess = true;

		File file = new File(filePath);
		boolean isExists = file.exists();

		if (isExists) {
			if (sortType == FileUtil.FILE_TYPE_MIME.PHOTO) { // 图片
				//用自己写的图片浏览器
				Intent i = new Intent(context, ImagesShowActivity.class);
				// Photos open in the app's own viewer with a one-item path list at position 0 and
				// its buttons hidden.
				ArrayList<String> pathList = new ArrayList<String>();
				pathList.add(filePath);
				i.putStringArrayListExtra("pathList", pathList);
				i.putExtra("position", 0);
				i.putExtra("isGoneBtn", true);
				context.startActivity(i);
			} else {
				//用系统相对应的程序打开
				isSuccess = FileUtil.openFile(context, file);
			}
		} else {
			isSuccess = false;
		}

		if (isExists) {
			if (!isSuccess) {
				if (context instanceof BaseActivity) {
					((BaseActivity)context).showShortToast("打开失败!");
				}
			}
		} else {
			if (context instanceof BaseActivity) {
				((BaseActivity)context).showShortToast("文件不存在,打开失败!");
			}
		}
	}

	/**
	 * The result arrives in the calling Activity's onActivityResult under REQUEST_CODE 100.
	 * Failures are only logged.
	 */
	@SuppressWarnings("deprecation")
	public static void launchAppForResult(Context context, String packageName) {
		try {
			PackageManager packageManager = context.getPackageManager();
			Intent intent =packageManager.getLaunchIntentForPackage(packageName);
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Writes each of the 16 digest bytes as two lowercase hex digits, high nibble first, so byte
	 * 0xA3 becomes "a3". Returns null if the digest cannot be created.
	 */
	public static String md5Hex(byte[] data) {
		char[] hexdigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
		                    '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(data);
			byte[] result = messagedigest.digest();
			char[] str = new char[32];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = result[i];
				str[k++] = hexdigits[byte0 >>> 4 & 0xf];
				str[k++] = hexdigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return null;
	}

	/**
	 * 计算文件MD5摘要
	 */
	public static synchronized String md5OfFile(File file) {
		// A path that is not a regular file, or any read error, gives null. The method is static
		// synchronized, so calls from all threads run one at a time.
		if (!file.isFile()) {
			return null;
		}
		// Reads in 1 KB chunks so that large files are never loaded whole.
		byte[] buf = new byte[1024];
		MessageDigest digest;
		FileInputStream fis = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			while (true) {
				int readBytes = fis.read(buf, 0, buf.length);
				if (readBytes == -1) {
					break;
				}
				digest.update(buf, 0, readBytes);
			}
			fis.close();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignored) {
				}
			}
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		// %032x pads with leading zeros, so the result is always 32 characters even when the
		// digest starts with zero bytes.
		return String.format("%032x", bigInt);
	}

	/**
	 * 获得应用专用目录
	 */
	public static String getAppDir(Context context, String localPath) {
		// Context.getDir creates the private folder if needed. The result is null when context is
		// null or the call throws.
		String path = null;
		if (context != null) {
			try {
				File file = context.getApplicationContext().getDir(localPath, Context.MODE_PRIVATE);
				path = file.getPath();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return path;
	}

	public static String ensureDir(String rootDir, String subDir) {
		String ret = null;
		// Returns null when either part is empty. Otherwise it returns rootDir/subDir, creating
		// the folder if it does not exist yet.
		if (!StringUtil.isEmpty(rootDir) && !StringUtil.isEmpty(subDir)) {
			File folder = null;
			try {
				folder = new File(rootDir, subDir);
			} catch (Exception e) {
				Logger.logException(e);
				return ret;
			}
			if (!folder.exists()) {
				folder.mkdirs();
				ret = folder.getPath();
			} else {
				ret = folder.getPath();
			}
		}
		return ret;
	}

	/**
	 * Maps each file's path to its MD5 and returns null for a non-directory. Without recursive,
	 * subfolders reach md5OfFile, get null back and are left out.
	 */
	public static Map<String, String> hashFiles(File file, boolean recursive) {
		if (!file.isDirectory()) {
			return null;
		}
		Map<String, String> hashes = new HashMap<String, String>();
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory() && recursive) {
					hashes.putAll(ShareFileUtil.hashFiles(f, recursive));
				} else {
					String hash = ShareFileUtil.md5OfFile(f);
					if (hash != null) {
						hashes.put(f.getPath(), hash);
					}
				}
			}
		}
		return hashes;
	}


	//////////////////////////////
	// 其它
	//////////////////////////////

	public static int percentOf(long doneBytes, long length) {
		// Truncates toward zero, so 1023 of 1024 bytes gives 99. A zero length gives 0 instead of
		// dividing by zero.
		return length == 0 ? 0 : (int)((doneBytes / (float)length) * 100);
	}

	/**
	 * Truncates to a whole unit: 1536 gives "1KB/s", 3 MB/s and more give MB/s, and a negative
	 * speed gives "0B/s".
	 */
	public static String formatSpeed(float Bps) {
		if (Bps < 0) return 0 + unitB;
		if (Bps < 1024) return (int)(Bps) + unitB;
		if (Bps < 1024 * 1024) return ((int)(Bps/1024f)) + unitKB;
		return (int)(Bps/(1024 * 1024f)) + unitMB;
	}
	private static String unitB = "B/s";
	private static String unitKB = "KB/s";
	private static String unitMB = "MB/s";
	/**
	 * Each char from U+0391 to U+FFE5 is encoded on its own with the given charset. Everything
	 * below that range, including spaces and ASCII, is copied unchanged.
	 */
	public static String urlEncodeChinese(String url, String charsetName) throws UnsupportedEncodingException{
		StringBuilder encodeUrl =new StringBuilder();  
          
        char[] chars=new char[1];  
        for(int i=0;i<url.length();i++){  
            char _char=url.charAt(i);  
            if(_char >= 0x391 && _char <= 0xFFE5){  
                chars[0]=_char;  
                String encodeStr = URLEncoder.encode(new String(chars), charsetName);  
                encodeUrl.append(encodeStr);  
            } else {  
                encodeUrl.append(_char);  
            }  
        }  
          
        return encodeUrl.toString();
	}

}
