/*
 * Base list adapter for files that other users share. It holds the application-wide map of
 * selected files, keyed by file id, and the activity's map of users by id. Subclasses supply
 * getView and use the helpers here for selection state, size and time text, the sharer's nickname,
 * and a path or HTTP URL that points at the sharer's device. Items whose remote id equals the app
 * package name, or whose user is missing from the map, keep their plain file path.
 */
package net.dx.cye.file.tashared;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;
import java.util.Map;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileManager;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.StringUtil;
import net.dx.widget.base.ItemListAdapter;
import net.daltarix.utils.ImageLoader;
import net.dorrovo.net.HttpSocket;
import net.dorrovo.net.NetUtil;
import net.dorrovo.net.XorCodec;

/**
 * 他人共享文件适配器基类
 */
public abstract class TaSharedFileAdapter extends ItemListAdapter<FileInfoBean> {
    /**
     * Static, so it holds the simple name of whichever subclass was constructed last.
     */
    public static String tag;

    public TaSharedFileActivity activity;
    private Map<String, FileInfoBean> selectedFiles;//已经选中的文件
    private Map<String, UserInfoBean> usersById;//用户对象

    public AppPreferences preferences = null;//全局参数
    public ImageLoader imageLoader = null;//图片加载器
    public int thumbWidth = 0;
    public int thumbHeight = 0;

    public TaSharedFileAdapter(Context context) {
        super(context);
        tag = getClass().getSimpleName();
        // The context must be a TaSharedFileActivity; any other context throws ClassCastException
        // here.
        activity = (TaSharedFileActivity) context;
        // This map belongs to the application, so a selection made here can be seen by every other
        // screen that reads the same map.
        selectedFiles = CrashApplication.getInstance().selectedFiles;
        usersById = activity.getUserInfos();
        preferences = AppPreferences.getInstance(this.context);
        imageLoader = ImageLoader.getInstance(context);
        imageLoader.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
    }

    public boolean isSelected(FileInfoBean fileInfo) {
        return selectedFiles.containsKey(fileInfo.getId());
    }

    public boolean isAllSelected(FileInfoBean fileInfo) {
        // Compares counts only. An empty child list gives 0 == 0 and counts as all selected. With
        // 3 children of which 2 are selected, the result is false.
        return countSelectedChildren(fileInfo) == fileInfo.getChildList().size();
    }

    public int countSelectedChildren(FileInfoBean fileInfo) {
        int count = 0;
        for (FileInfoBean child : fileInfo.getChildList()) {
            if (selectedFiles.containsKey(child.getId())) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * 格式显示文件大小
     */
    public String formatSize(long size) {
        return StringUtil.formatFileSize(size);
    }

    /**
     * 格式化显示时间
     */
    public String formatTime(long lastModified) {
        return DateUtil.formatTimestamp(lastModified, DateUtil.FORMAT_DATE_MINUTE);
    }

    /**
     * getUserNickname - 显示用户昵称
     */
    public String getUserNickname(String remoteId) {
        String nickname = "";
        // The app package name acts as the remote id of local items, and those get no nickname. An
        // unknown user also yields an empty string.
        if (!AppConfig.APP_PACKAGE_NAME.equals(remoteId)) {
            UserInfoBean remoteBean = usersById.get(remoteId);
            if (remoteBean != null) {
                nickname += remoteBean.getNickname();
            }
        }
        return nickname;
    }

    /**
     * getDisplayPath - 获取文件显示路径
     */
    public String getDisplayPath(FileInfoBean fileInfo, int fileType) {
        String filePath = fileInfo.getFilePath();
        String remoteId = fileInfo.getRemoteId();
        if (!AppConfig.APP_PACKAGE_NAME.equals(remoteId)) {
            UserInfoBean remoteBean = usersById.get(remoteId);
            // If the user is missing, the plain file path is returned unchanged.
            if (remoteBean != null) {//可能用户已经下线
                filePath = FileManager.buildRemotePath(remoteBean.ip, fileInfo.getFilePath(), fileType);
            }
        }
        return filePath;
    }

    /**
     * getHttpUrl - 获取远程http路径
     */
    public String getHttpUrl(FileInfoBean fileInfo) {
        String filePath = fileInfo.getFilePath();
        String remoteId = fileInfo.getRemoteId();
        if (!AppConfig.APP_PACKAGE_NAME.equals(remoteId)) {
            UserInfoBean userInfoBean = usersById.get(remoteId);
            if (userInfoBean != null) {
                String httpUrl = "http://%s:%d/%s";
                // Uri.encode also escapes slashes, so "/sdcard/a b.mp3" becomes
                // "%2Fsdcard%2Fa%20b.mp3" and the whole path travels as one URL segment.
                String shortPath = Uri.encode(filePath);
                String groupId = XorCodec.xorEncode(HttpSocket.ENCRYPT_KEY);// the suffix the file server takes off
                filePath = String.format(Locale.US, httpUrl, userInfoBean.ip, NetUtil.getHttpPort(), shortPath + groupId);
            }
        }
        return filePath;
    }

}
