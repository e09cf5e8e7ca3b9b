/*
 * Bundles a change to several files under one parent id: a map of file beans, an add-or-delete
 * flag and an optional message.
 */
package net.dx.cye.bean;

import java.util.Map;

import net.dx.chat.comm.SendMarker;

/**
 * 多文件信息的信息包装
 */
public class FilePackage implements SendMarker {

    public String id; // 文件父ID
    public boolean addOrRemove; // 添加或删除标记,true:add, false:delete
    public Map<String, FileInfoBean> map; // 文件数据
    public String msg;

    public FilePackage(String id, boolean isAddOrRemove, Map<String, FileInfoBean> map) {
        this.id = id;
        this.addOrRemove = isAddOrRemove;
        this.map = map;
    }
}
