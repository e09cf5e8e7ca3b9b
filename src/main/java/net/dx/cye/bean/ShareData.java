/*
 * Describes a file being shared, downloaded or uploaded, with identity, path, size, progress,
 * speed, status enums, URLs and thumbnail data on top of ApkData. The @Expose fields are the ones
 * Gson includes when it is set to honor that annotation. A temporary control status is kept both
 * as a single last value and per list position. setTmpStatus, getTmpStatus and clearTmpStatus must
 * be given the same position to see each other's entries.
 */
package net.dx.cye.bean;

import android.util.SparseIntArray;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.UUID;

import net.dx.chat.comm.SendMarker;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;

public class ShareData extends ApkData implements Cloneable ,SendMarker{
    private static final String TAG = ShareData.class.getSimpleName();
    public static final String classIdentity = TAG;

    /*
     * 文件真实类型
     */
    @Expose
    public FileUtil.FILE_TYPE_MIME dataType = FileUtil.FILE_TYPE_MIME.OTHER;
    /*
     * 文件分类类型
     */
    @Expose
    public FileUtil.FILE_TYPE sortType = FileUtil.FILE_TYPE.OTHER;

    /**
     * Random UUID set by the public constructor, so each new instance gets a distinct id even for
     * the same path.
     */
    @Expose
    public String id = ""; // id，本地为 uuid
    @Expose
    public String name = ""; // 名称，含后缀
    @Expose
    public String filePath = ""; // 绝对路径
    @Expose
    public long progress = 0; // 下载进度
    @Expose
    public long length = 0; // 总大小
    @Expose
    public long finishedTime = 0; // 完成时间
    @Expose
    public float Bps = 0; // 下载速度,byte/s
    @Expose
    public EStatusSd curStatus = EStatusSd.DOWLOAD; // 当前被控制的状态
    @Expose
    public EStatusSd status = EStatusSd.STAT_NEEDS_DOWNLOAD; // 自定义属性_状态
    @Expose
    public String downUrl = "";
    @Expose
    public String iconUrl = "";
    @Expose
    public String md5 = "";
    @Expose
    public String thumbnailPath = "";
    @Expose
    public String thumbnailUrl = "";
    @Expose
    private int tempStatus = -1; // 暂存控制状态
    @Expose
    public boolean isStopUpload = false; // 是否为暂停上传
    @Expose
    public boolean isAddedUploadList = false; // 是否已经添加过上传列表
    @Expose
    public String remoteId = "";
    @Expose
    public String remoteName = "";
    /**
     * Maps a list position to its own temporary status; being transient, it is skipped by Java
     * serialization and by Gson.
     */
    private transient SparseIntArray tmpStatusMap = new SparseIntArray();

    public String strTag = ""; // 一般字符串标记

    /**
     * Runs only the field initializers and leaves id empty; code outside the class must go through
     * ShareData(String).
     */
    private ShareData() {
    }

    /**
     * A null path keeps filePath and name empty. Otherwise name is the last path segment; for
     * example, "/sdcard/a/b.txt" gives "b.txt".
     */
    public ShareData(String path) {
        this.id = UUID.randomUUID().toString();
        if (path != null) {
            this.filePath = path;
            try {
                this.name = new File(this.filePath).getName();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 清空本地缓存的tmpStatus
     *
     * @param curPosition
     */
    public void clearTmpStatus(int curPosition) {
        // Resets both the shared fallback and this position's entry to -1, so getTmpStatus for
        // this position then returns -1.
        this.tempStatus = -1;
        this.tmpStatusMap.put(curPosition, this.tempStatus);
    }

    /**
     * 获取本地缓存的tmpStatus
     */
    public int getTmpStatus(int curPosition) {
        // A missing entry and a stored -1 both fall back to the last value saved for any position.
        // For example, after setTmpStatus(2, 5), getTmpStatus(7) returns 5.
        int tmpStatus = this.tmpStatusMap.get(curPosition, -1);
        return tmpStatus == -1 ? this.tempStatus : tmpStatus;
    }

    /**
     * 保存本地缓存的tmpStatus
     */
    public void setTmpStatus(int curPosition, int status) {
        // Updates the shared fallback as well as the entry, so the last call sets the value for
        // every position that has no entry of its own.
        this.tempStatus = status;
        this.tmpStatusMap.put(curPosition, this.tempStatus);
    }


    /**
     * 文件状态
     */
    public enum EKeySd {
        KEY_INSTALL_STATUS, // 安装状态
        KEY_DOWNLAOD_STATUS, // 下载状态
        KEY_UPLAOD_STATUS, // 上传状态
    }

    public enum EStatusSd {
        DOWLOAD, // 下载
        STAT_NEEDS_DOWNLOAD, // 需要下载
        STAT_NEEDS_INSTALL, // 需要安装
        STAT_INSTALLED, // 已安装

        UPLOAD,
        STAT_NEEDS_UPLOAD, // 未开始上传
        STAT_UPLOADED, // 已上传
    }

    public String getFormatLength() {
        return StringUtil.formatFileSize(length);
    }

    public String getFinishedTime() {
        return DateUtil.formatTimestamp(finishedTime, DateUtil.FORMAT_DATE_MINUTE);
    }

    /**
     * The map is cloned separately, so the copy's per-position statuses do not change when the
     * original's do.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object obj = null;
        try {
            obj = super.clone();
            ((ShareData) obj).tmpStatusMap = this.tmpStatusMap.clone();
        } catch (CloneNotSupportedException e) {
            Logger.logException(e);
        }
        return (ShareData) obj;
    }
}
