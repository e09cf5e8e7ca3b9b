/*
 * Builds the transfer records for sharing files between devices and hands download tasks to the
 * shared download service. Download records come from file descriptions received from other users;
 * send records describe local files served over HTTP from this device, one per target user and
 * file. A single instance per process is kept on the application context. It owns a WeakHandler
 * whose messages go to TransferHandler, and the paused flag, set by destroy, makes that handler
 * drop every message. It also reports cancelled transfers to the other device and shows toasts.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.dx.chat.comm.CommHelper;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.FileManager;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.transmission.custom.WeakHandler;
import net.dorrovo.net.HttpSocket;
import net.dorrovo.net.NetUtil;
import net.dorrovo.net.ShareDownloadManager;
import net.dorrovo.net.ZDMTask;

public class ShareDataManager {
    enum TransferEvent {
        SEND_SUCCESSFUL, SEND_FAILED, RECEIVE_SUCCESSFUL, RECEIVE_FAILED, TOAST_MSG
    }

    boolean paused = false;
    private final static String TAG = ShareDataManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and cleared by destroy, so the next getInstance builds a fresh
     * manager with a new handler.
     */
    private static ShareDataManager instance;
    private ShareDownloadManager transferService;
    private ManageCenter manageCenter;
    private CommHelper commCenter;
    private Context context;
    private Toast toast;

    private WeakHandler.Listener transferListener = new TransferHandler(this);
    private WeakHandler fileServer;
    /**
     * Only read or replaced through its getter and setter; sendFileInfos works on the map passed
     * to it, not on this field.
     */
    private Map<String, FileInfoBean> fileInfoMap = new HashMap<String, FileInfoBean>();

    private ShareDataManager(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        if (fileServer == null) {
            fileServer = new WeakHandler(this.context);
            fileServer.setCallback(transferListener);
        }
        transferService = ShareDownloadManager.getInstance(this.context);
        manageCenter = ManageCenter.getInstance();
        commCenter = manageCenter.commManager;
    }

    public synchronized static ShareDataManager getInstance(Context context) {
        if (instance == null) {
            // The method is synchronized so concurrent first calls share one instance, and the
            // application context is kept rather than the caller's, so the singleton holds no
            // Activity.
            instance = new ShareDataManager(context.getApplicationContext());
        }
        return instance;
    }

    public void pause() {
        this.paused = false;
    }

    public void destroy() {
        this.paused = true;
        // Clearing the static reference does not disable this object; callers holding it can still
        // use it, while TransferHandler now drops every message.
        instance = null;
    }

    public void sendFileInfos(Map<String, FileInfoBean> fileInfoMap) {
        // Each entry becomes a download record and a pending task, in map iteration order; the
        // keys are not used.
        for (Map.Entry<String, FileInfoBean> entry : fileInfoMap.entrySet()) {
            FileInfoBean fileInfoBean = entry.getValue();
            ShareData shareData = createDownloadData(fileInfoBean);
            transferService.createPendingTask(shareData, false);
        }
    }

    /**
     * @Description data 的创建
     */
    public ShareData createDownloadData(FileInfoBean fileInfoBean) {
        Logger.info(TAG, "createDmDatas fileInfoBean: " + fileInfoBean.toString());
        final ShareData data = new ShareData(null);
        data.remoteId = fileInfoBean.getRemoteId();
        data.sortType = fileInfoBean.getType();
        data.dataType = fileInfoBean.getMime();
        data.name = fileInfoBean.getName();
        // Apps get ".apk" appended to the name and their app details copied. A thumbnail URL is
        // set only when the file's owner is a known user, built from that user's IP and the file
        // path.
        if (data.sortType == FileUtil.FILE_TYPE.APP) {
            data.name = data.name + ".apk";
            data.appId = fileInfoBean.appId;
            data.appName = fileInfoBean.appName;
            data.appPkg = fileInfoBean.appPkg;
            data.appVersionCode = fileInfoBean.appVersionCode;
            data.appVersionName = fileInfoBean.appVersionName;
        }
        data.downUrl = fileInfoBean.getFileUrl();
        data.length = fileInfoBean.getSize();
        final UserInfoBean userInfoBean = manageCenter.getUser(fileInfoBean.getRemoteId());
        if (userInfoBean != null) {
            data.thumbnailUrl = FileManager.buildThumbnailUrl(userInfoBean.ip, fileInfoBean.getFilePath());
        }
        data.curStatus = ShareData.EStatusSd.DOWLOAD;
        data.status = ShareData.EStatusSd.STAT_NEEDS_DOWNLOAD;
        data.isAddedUploadList = false;
        return data;
    }

    /**
     * @Description data 的创建
     */
    public static ShareData prepareDownloadData(ShareData shareData) {
        Logger.info(TAG, "createDmDatas ShareData: " + shareData.toString());
        // Mutates and returns the same object; the ".apk" suffix is added on every call, so a
        // record should pass through here once.
        if (shareData.sortType == FileUtil.FILE_TYPE.APP) {
            shareData.name = shareData.name + ".apk";
        }
        shareData.curStatus = ShareData.EStatusSd.DOWLOAD;
        shareData.status = ShareData.EStatusSd.STAT_NEEDS_DOWNLOAD;
        // The temporary download status starts at ready, stored as the ordinals of the key enum
        // and the status enum.
        shareData.setTmpStatus(ShareData.EKeySd.KEY_DOWNLAOD_STATUS.ordinal(),
                ZDMTask.EDownLoadStatus.STAT_READY_DM.ordinal());
        shareData.isAddedUploadList = false;
        return shareData;
    }

    /**
     * A copy of a received file message, made ready to download on this device. The copy has
     * its own status map.
     */
    public static Object copy(ChatData data) {
        try {
            // ChatData is a ShareData subclass, so the clone is cast and reset for download; null
            // comes back if cloning is refused.
            return prepareDownloadData((ShareData) data.clone());
        } catch (CloneNotSupportedException e) {
            Logger.logException(e);
            return null;
        }
    }

    public List<ShareData> createDownloadDatas(List<FileInfoBean> fileInfoBeanList) {
        List<ShareData> datas = new ArrayList<ShareData>();
        for (FileInfoBean fileInfoBean : fileInfoBeanList) {
            datas.add(createDownloadData(fileInfoBean));
        }
        return datas;
    }

    /**
     * @Description 开始下载文件
     */
    public void submitDownloads(List<ShareData> datas) {
        for (ShareData data : datas) {
            transferService.createPendingTask(data, false);
        }
    }

    public void onDatasLoaded(List<ShareData> dataList) {
    }

    /**
     * @Description data 的创建
     */
    public ShareData createSendData(String userId, FileInfoBean fileInfoBean) {
        Logger.info(TAG, " createSendDatas fileInfoBean: " + fileInfoBean.toString());
        final UserInfoBean localUser = manageCenter.getLocalUser();
        // The bean is changed in place: its file URL is replaced with this device's URL for the
        // file, which then becomes the record's download URL. getLocalUser must return a user
        // here.
        fileInfoBean.setFileUrl(buildFileUrl(fileInfoBean.getFilePath(), localUser.ip));

        final ShareData data = new ChatData(null);
        data.remoteId = userId;
        data.sortType = fileInfoBean.getType();
        data.dataType = fileInfoBean.getMime();
        data.name = fileInfoBean.getName();
        data.length = fileInfoBean.getSize();
        data.filePath = fileInfoBean.getFilePath();
        data.downUrl = fileInfoBean.getFileUrl();
        data.curStatus = ShareData.EStatusSd.UPLOAD;
        data.status = ShareData.EStatusSd.STAT_NEEDS_UPLOAD;
        data.setTmpStatus(ShareData.EKeySd.KEY_UPLAOD_STATUS.ordinal(),
                HttpSocket.EUploadStatus.STAT_PENDING.ordinal());
        // The thumbnail host comes from the bean's remote id, not from userId, and the thumbnail
        // is skipped when that user is unknown.
        final UserInfoBean userInfoBean = manageCenter.getUser(fileInfoBean.getRemoteId());
        if (userInfoBean != null) {
            data.thumbnailUrl = FileManager.buildThumbnailUrl(userInfoBean.ip, data.filePath);
        }
        data.isAddedUploadList = false;
        return data;
    }

    /**
     * @Description data 的创建
     */
    public List<ShareData> createSendDatas(List<FileInfoBean> fileInfoBeanList, List<UserInfoBean> sendTarget) {
        List<ShareData> datas = new ArrayList<ShareData>();
        // Targets form the outer loop, so 2 users and 3 files give 6 records, the first 3 for the
        // first user.
        for (UserInfoBean bean : sendTarget) {
            for (FileInfoBean fileInfoBean : fileInfoBeanList) {
                datas.add(createSendData(bean.id, fileInfoBean));
            }
        }
        return datas;
    }

    public void onFilesSelected(List<FileInfoBean> fileInfoBeanList) {
    }

    /** Tells the owner of a file that this device stopped downloading it. */
    public void onSendStatus(String description, String text) {
        // description is looked up as a user id; nothing is sent for an unknown user.
        UserInfoBean user = manageCenter.getUser(description);
        if (user != null) {
            manageCenter.commManager.sendCancelDown(user, text);
        }
    }

    /** Tells the receiver of a file that this device stopped sending it. */
    public void onReceiveStatus(String description, String text) {
        // Same lookup as onSendStatus, but sends the cancel-upload notice instead.
        UserInfoBean user = manageCenter.getUser(description);
        if (user != null) {
            manageCenter.commManager.sendCancelUp(user, text);
        }
    }

    void showToast(String text) {
        // Null or blank text is ignored. A single Toast is reused, so a new message replaces the
        // shown one; only the first text is trimmed, and later ones go to setText unchanged.
        if (text == null || text.trim().equals("")) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(context, text.trim(), Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    public UserInfoBean getUserInfo(String userId) {
        UserInfoBean userInfoBean = commCenter.manageCenter.getUser(userId);
        // Returns null after logging a warning when the user is unknown, so callers must check the
        // result.
        if (userInfoBean == null) {
            Logger.warn(TAG, userId + " get userInorBean " + userInfoBean);
            return null;
        }
        return userInfoBean;
    }

    public Map<String, FileInfoBean> getFileInfoMap() {
        return fileInfoMap;
    }

    public void setFileInfoMap(Map<String, FileInfoBean> fileInfoMap) {
        this.fileInfoMap = fileInfoMap;
    }

    private String buildFileUrl(String filePath, String ip) {
        return String.format(Locale.US, "http://%s:%d%s", ip, NetUtil.getPort(), filePath);
    }
}
