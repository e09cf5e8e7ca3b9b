/*
 * Keeps one user's shared files in memory, grouped into one list per file type, and can mirror
 * additions and removals into the ShareFileCache database. Every bulk add path goes through
 * addShareFile, which merges a file into an existing entry with the same id instead of duplicating
 * it. initDataFromDB rebuilds the lists from the database, keeping only records whose files still
 * exist on disk. Lookups by type rely on the file's type being one of the six keys created in the
 * constructor.
 */
package net.dx.cye.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.dx.groupshare.CrashApplication;
import net.dx.cye.cache.ShareFileCache;
import net.dx.chat.comm.SendMarker;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.FileUtil.FILE_TYPE;

/**
 * 分享文件详情
 */
public class ShareInfoBean implements SendMarker {
	/**
	 * Defaults to the app's package name until setId replaces it.
	 */
	private String id = AppConfig.APP_PACKAGE_NAME;
	/**
	 * 文件创建时间（初始化时使用）
	 */
	private long time = System.currentTimeMillis();
	/**
	 * 分享文件集合（key:分享文件类型；value:分享文件对应了info bean集合）
	 */
	private Map<FILE_TYPE, List<FileInfoBean>> shareFiles = new HashMap<FileUtil.FILE_TYPE, List<FileInfoBean>>();

	/**
	 * Creates an empty list for each of these six types up front so that addShareFile, getFileList
	 * and getShareFilesCount always find a list for them; a type with no key here would give those
	 * methods a null list.
	 */
	public ShareInfoBean() {
		shareFiles.put(FILE_TYPE.VIDEO, new ArrayList<FileInfoBean>());//视屏
		shareFiles.put(FILE_TYPE.PHOTO, new ArrayList<FileInfoBean>());//图片
		shareFiles.put(FILE_TYPE.APP, new ArrayList<FileInfoBean>());//应用
		shareFiles.put(FILE_TYPE.MUSIC, new ArrayList<FileInfoBean>());//音频
		shareFiles.put(FILE_TYPE.DOC, new ArrayList<FileInfoBean>());//doc
		shareFiles.put(FILE_TYPE.OTHER, new ArrayList<FileInfoBean>());//其他
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public long getTime() {
		return time;
	}
	
	public void setTime(long time) {
		this.time = time;
	}

	public Map<FILE_TYPE, List<FileInfoBean>> getShareFiles() {
		return shareFiles;
	}
	
	public void setShareFiles(Map<FILE_TYPE, List<FileInfoBean>> shareFiles) {
		this.shareFiles = shareFiles;
	}

	/**
	 * 添加分享的文件
	 * 
	 * @param newShareFile
	 * @return
	 * -1：分享文件不存在，添加失败;
	 * 0：分享文件已经存在，重写
	 * 1：分享文件不存在，添加分享文件
	 */
	public int addShareFile(FileInfoBean newShareFile) {
		// A type without a list yields null, and the id lookup below then throws.
		List<FileInfoBean> shareFileList = shareFiles.get(newShareFile.getType());
		/*
		 * 获取相同ID的文件
		 */
		FileInfoBean sameShareFile = getFileInfoBeanById(newShareFile.getId(), shareFileList);
		/*
		 * 不存在重复的分享文件
		 */
		if (sameShareFile == null) {
			if (shareFileList.add(newShareFile)) {
				//添加成功
				return 1;
			} else {
				//添加失败
				return -1;
			}
		} else {
			/*
			 * 存在重复的分享文件，替换分享文件的内容
			 */
			sameShareFile.copy(newShareFile);
			// The existing bean keeps its place in the list and takes the new content through
			// copy, so anyone holding it sees the update; 0 tells the caller its own bean was not
			// stored.
			return 0;
		}
	}
	
	/**
	 * Loads all records, keeps those whose path still exists and hands the rest to
	 * cache.updateAll; for example 5 records with 2 deleted files leave 3 in memory and 2 passed
	 * on. Records are merged into whatever the lists already hold.
	 */
	public void initDataFromDB(ShareFileCache cache){
		//获取DB记录
		List<FileInfoBean> infoList = cache.getAll();
		List<FileInfoBean> infoList_has = new ArrayList<FileInfoBean>();
		List<FileInfoBean> removeSet = new ArrayList<FileInfoBean>();
		for (FileInfoBean it : infoList) {
			if (FileUtil.isFileExists(it.getFilePath())) {
				infoList_has.add(it);
			}else{
				removeSet.add(it);
			}
		}
		addShareFiles(infoList_has);
		cache.updateAll(removeSet);
	}
	
	/**
	 * Counts only files that were new; a record whose id is already present is merged and not
	 * counted.
	 */
	private int addShareFiles(List<FileInfoBean> infoList){
		int success_count = 0;
		for (FileInfoBean it:infoList) {
			if (addShareFile(it) == 1) {
				success_count++;
			}
		}
		return success_count;
	}
	
	/**
	 * 分享文件添加到DB
	 */
	public int addShareFilesDB(Map<String, FileInfoBean> fileBeanMap){
		ShareFileCache cache = ShareFileCache.getInstance(CrashApplication.getContext());
		int success_count = 0;
		for (Entry<String, FileInfoBean> entry : fileBeanMap.entrySet()) {
			FileInfoBean fileBean = entry.getValue();
			// Strips the ".recently" marker so a recent-file entry and the same file elsewhere
			// share one id; only files new to memory are saved to the database and counted, merged
			// ones are not saved.
			fileBean.setId(fileBean.getId().replace(".recently", ""));
			if (addShareFile(fileBean) == 1) {
				cache.save(fileBean);
				success_count++;
			}
		}
		return success_count;
	}

	/**
	 * 批量添加分享文件到内存
	 * @param fileBeanMap 分享文件集合
	 */
	public int addShareFiles(Map<String, FileInfoBean> fileBeanMap) {
		int count = 0;
		for (Entry<String, FileInfoBean> entry : fileBeanMap.entrySet()) {
			FileInfoBean fileBean = entry.getValue();
			// Same id rewrite on the caller's own bean as addShareFilesDB, but nothing is written
			// to the database.
			fileBean.setId(fileBean.getId().replace(".recently", ""));
			if (addShareFile(fileBean) == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 批量添加分享文件到特定的文件集合中
	 * @param fileType 文件类型
	 * @param files 添加的分享文件
	 */
	public void addShareFiles(FILE_TYPE fileType, List<FileInfoBean> files) {
		// Appends directly without the id check of addShareFile, so a file already present is
		// added a second time; fileType must be one of the constructor's keys.
		List<FileInfoBean> shareFiles = getFileList(fileType);
		shareFiles.addAll(files);
	}

	/**
	 * 将共享文件从内存中移除并更新DB
	 */
	public int removeShareFilesDB(Map<String, FileInfoBean> fileBeanMap){
		ShareFileCache cache = ShareFileCache.getInstance(CrashApplication.getContext());
		int success_count = 0;
		for (Entry<String, FileInfoBean> entry : fileBeanMap.entrySet()) {
			FileInfoBean fileBean = entry.getValue();
			// The database row is updated only when the bean was actually found and removed from
			// memory.
			if (removeShareFile(fileBean)){
				cache.update(fileBean);
				success_count++;
			}
		}
		return success_count;
	}
	
	/**
	 * 将共享文件从内存中移除
	 */
	public int removeShareFiles(Map<String, FileInfoBean> fileBeanMap){
		int count = 0;
		for (Entry<String, FileInfoBean> entry : fileBeanMap.entrySet()) {
			FileInfoBean fileBean = entry.getValue();
			if (removeShareFile(fileBean)){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 移除共享文件
	 */
	private boolean removeShareFile(FileInfoBean infoBean){
		// List.remove matches through FileInfoBean.equals and drops only the first equal element;
		// an unknown type returns false instead of throwing.
		List<FileInfoBean> list = shareFiles.get(infoBean.getType());
		if (list != null) {
			return list.remove(infoBean);
		}
		return false;
	}

	/**
	 * 根据文件类型获取文件列表
	 * @param fileType 文件类型
	 */
	public List<FileInfoBean> getFileList(FILE_TYPE fileType) {
		return shareFiles.get(fileType);
	}

	/**
	 * 获取文件全集合
	 * 
	 * @return 全集合中，key:文件ID；value:文件详情
	 */
	public Map<String, FileInfoBean> getFileAllMap() {
		// Flattens every type list into one map keyed by id; if two lists held the same id, the
		// entry visited last overwrites the earlier one.
		Map<String, FileInfoBean> fileAllMap = new HashMap<String, FileInfoBean>();
		Iterator<Entry<FILE_TYPE, List<FileInfoBean>>> iter = shareFiles.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<FILE_TYPE, List<FileInfoBean>> shareFilesentry = iter.next();
			List<FileInfoBean> files = shareFilesentry.getValue();
			for (FileInfoBean file : files) {
				fileAllMap.put(file.getId(), file);
			}
		}
		return fileAllMap;
	}

	/**
	 * 获取分享文件全集合的数量
	 */
	public int getFileAllCount() {
		int count = 0;
		Iterator<Entry<FILE_TYPE, List<FileInfoBean>>> iter = shareFiles.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<FILE_TYPE, List<FileInfoBean>> shareFilesentry = iter.next();
			count += shareFilesentry.getValue().size();
		}
		return count;
	}

	/**
	 * 根据文件ID获取对应的集合中的某个相同元素
	 * 
	 * @param id 对比文件ID
	 * @param shareFiles 相应源集合
	 * @return 返回匹配ID的详情
	 */
	public FileInfoBean getFileInfoBeanById(String id, List<FileInfoBean> shareFiles) {
		for (FileInfoBean shareFile : shareFiles) {
			// Returns the first match, or null when none; each listed bean must have a non-null
			// id.
			if (shareFile.getId().equals(id)) {
				return shareFile;
			}
		}
		return null;
	}

	/**
	 * 根据文件路径获取对应的集合中的某个相同元素
	 * 
	 * @param filePath 对比文件
	 * @param shareFiles 相应源集合
	 * @return 返回匹配地址的详情
	 */
	public FileInfoBean getFileInfoBeanByPath(String filePath, List<FileInfoBean> shareFiles) {
		for (FileInfoBean shareFile : shareFiles) {
			if (shareFile.getFilePath().equals(filePath)) {
				return shareFile;
			}
		}
		return null;
	}

	/**
	 * 获取分享文件指定集合的数量
	 * @param fileType 文件类型
	 */
	public int getShareFilesCount(FileUtil.FILE_TYPE fileType) {
		// Throws when fileType has no list in the map.
		return getFileList(fileType).size();
	}

	/**
	 * 复制分享内容
	 */
	public void copyShareInfoBean(ShareInfoBean shareInfoBean) {
		this.id = shareInfoBean.id;
		this.time = shareInfoBean.time;
		// The map itself is shared, not copied, so later additions or removals through either bean
		// show up in both.
		this.shareFiles = shareInfoBean.shareFiles;
	}
}
