/*
 * Describes a file already downloaded: its name, MIME kind, package name, path, size and time,
 * with a readable toString for logs.
 */
package net.dx.cye.bean;

import java.util.Date;

import net.dx.chat.comm.SendMarker;
import net.talrolor.utils.FileUtil;

/**
 * 已下载的文件信息
 */
public class DownloadedFileInfoBean implements SendMarker {
    public String name;
    public FileUtil.FILE_TYPE_MIME mime;
    public String pkgName; // 包名
    public String path;
    public long size;
    public long time;

    /**
     * Wraps the raw time field as a Date, treating it as epoch milliseconds; a new Date is built
     * on every call.
     */
    public Date getTime() {
        return new Date(time);
    }

    @Override
    public String toString() {
        return "DownloadedFileInfoBean [mime=" + mime + ", name=" + name
                + ", pkgName=" + pkgName + ", path=" + path + ", size=" + size
                + ", time=" + time + "]";
    }


}
