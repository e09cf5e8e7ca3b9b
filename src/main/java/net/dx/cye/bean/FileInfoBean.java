/*
 * Describes a local or remote file or folder entry, with its identity, parent folder, type, MIME
 * kind, locations, size, time and child entries. Identity rests on id alone. The constructor
 * builds id from remoteId and a local id. equals and hashCode compare only that string, so two
 * beans with the same id act as the same map key or set member. copy overwrites this bean's own
 * fields from another bean, and clone makes a shallow copy.
 */
package net.dx.cye.bean;

import java.io.Serializable;
import java.util.List;

import net.dx.chat.comm.SendMarker;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;

public class FileInfoBean extends ApkData implements Serializable, Cloneable ,SendMarker{

    private static final long serialVersionUID = -8236270952679598831L;
    public static final String TAG = FileInfoBean.class.getSimpleName();

    /**
     * Composite key built by the constructor as remoteId + "->" + id; for example, remote "r1" and
     * local "7" give "r1->7".
     */
    private String id; // id,unique
    private String remoteId; // 唯一id,跟远程文件一致
    private String fatherId;//文件夹id
    private FileUtil.FILE_TYPE type; // 文件类型,目录,文件
    private FileUtil.FILE_TYPE_MIME mime; // 文件真实类型
    private String name; // 文件名，含后缀
    private String fatherName;//文件夹名
    private String fileUrl; //文件地址
    private String filePath; // 文件本地存储路径
    private long size; // 文件大小
    private long time; // 添加时间
    private List<FileInfoBean> childList; // 子文件集合
    
    /**
     * Keeps remoteId as given but stores id in the combined form; a later setId replaces the whole
     * combined string.
     */
    public FileInfoBean(String remoteId, String id) {
        this.remoteId = remoteId;
        setId(remoteId + "->" + id);
    }

    public FileUtil.FILE_TYPE_MIME getMime() {
        return mime;
    }

    public void setMime(FileUtil.FILE_TYPE_MIME mime) {
        this.mime = mime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public FileUtil.FILE_TYPE getType() {
        return type;
    }

    public void setType(FileUtil.FILE_TYPE type) {
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setChildList(List<FileInfoBean> list) {
        this.childList = list;
    }

    public List<FileInfoBean> getChildList() {
        return childList;
    }

    public String getFatherId() {
        return fatherId;
    }

    public void setFatherId(String fatherId) {
        this.fatherId = fatherId;
    }
    
    
    public String getFatherName() {
        return fatherName;
    }
    
    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Compares only id; other fields such as name, size or path play no part.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof FileInfoBean) {
            return ((FileInfoBean) o).id.equals(id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the id's hash so that equal beans land in the same bucket; a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "FileInfoBean {id=" + id + ", remoteId=" + remoteId + ", fatherId=" + fatherId + ", type=" + type
                + ", mime=" + mime + ", name=" + name + ", fatherName=" + fatherName + ", fileUrl=" + fileUrl + ", filePath="
                + filePath + ", size=" + size + ", time=" + time + ", childList=" + childList + "}";
    }

    /**
     * Copies the fields declared in this class one by one. childList is shared by reference, so
     * later changes to that list show in both beans. Fields inherited from ApkData keep their
     * current values.
     */
    public void copy(FileInfoBean fileInfoBean) {
        this.id = fileInfoBean.id;
        this.remoteId = fileInfoBean.remoteId;
        this.type = fileInfoBean.type;
        this.mime = fileInfoBean.mime;
        this.name = fileInfoBean.name;
        this.fileUrl = fileInfoBean.fileUrl;
        this.filePath = fileInfoBean.filePath;
        this.size = fileInfoBean.size;
        this.time=fileInfoBean.time;

        this.childList = fileInfoBean.childList;
        this.fatherId = fileInfoBean.fatherId;
        this.fatherName = fileInfoBean.fatherName;
    }

    /**
     * Relies on Object.clone's field-by-field copy, so childList and every other reference are
     * shared with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            Logger.logException(e);
        }
        return (FileInfoBean) obj;
    }
}
