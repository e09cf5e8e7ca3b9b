/*
 * Base adapter for file rows that gets the selected-file map and the user IP map from the hosting
 * SharedFileActivity. Subclasses use it to show each file's checked state, size, time and image
 * path. The constructor also sets up shared preferences and an image loader with a default
 * placeholder. The context passed in must be that activity.
 */
package net.dx.cye.file.shared;

import android.content.Context;

import java.util.Map;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileManager;
import net.dx.widget.base.ItemListAdapter;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.StringUtil;
import net.daltarix.utils.ImageLoader;

abstract public class BaseFileAdapter extends ItemListAdapter<FileInfoBean> {

	public AppPreferences preferences = null;
	public ImageLoader imageLoader = null;
	public int thumbWidth = 0;
	public int thumbHeight = 0;

	private Map<String, FileInfoBean> checkedFiles;
	private Map<String, String> userIps;

	public BaseFileAdapter(Context context) {
		super(context);
		// The context is cast to SharedFileActivity, so any other context throws
		// ClassCastException here.
		checkedFiles = ((SharedFileActivity)context).getSelectedFiles();
		userIps = ((SharedFileActivity)context).getUserIps();
		preferences = AppPreferences.getInstance(this.context);
		imageLoader = ImageLoader.getInstance(this.context);
		imageLoader.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
	}

	public boolean isChecked(FileInfoBean file) {
		// Checked state is keyed by file id, so two beans with the same id read as the same
		// selection.
		return checkedFiles.containsKey(file.getId());
	}

	public String formatSize(long size) {
		return StringUtil.formatFileSize(size);
	}

	public String formatTime(long time) {
		return DateUtil.formatTimestamp(time, DateUtil.FORMAT_DATE_MINUTE);
	}

	public String getDisplayPath(FileInfoBean file) {
		String filePath = file.getFilePath();
		String remoteId = file.getRemoteId();
		// A file whose remote id equals the app package name is shared by this device and keeps
		// its local path. Any other file's path is rebuilt from its owner's IP, looked up in
		// userIps by remote id. An owner with no entry there passes null on.
		if(!AppConfig.APP_PACKAGE_NAME.equals(remoteId)){
			filePath = FileManager.getRemoteFilePath(userIps.get(remoteId), filePath);
		}
		return filePath;
	}

}
