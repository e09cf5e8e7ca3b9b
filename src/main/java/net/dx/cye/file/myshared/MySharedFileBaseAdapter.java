/*
 * A shared base for the shared-file adapters. It takes the hosting MySharedFileActivity from the
 * context, keeps the activity's selection map for lookups, and sets up preferences and the image
 * loader with a placeholder. It also provides size and time formatting helpers.
 */
package net.dx.cye.file.myshared;

import android.content.Context;

import java.util.Map;

import net.dx.groupshare.R;
import net.dx.widget.base.ItemListAdapter;
import net.dx.cye.bean.FileInfoBean;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.StringUtil;

public abstract class MySharedFileBaseAdapter extends ItemListAdapter<FileInfoBean> {
	/**
	 * The field is static, so all subclasses share it. Each constructor call overwrites it with
	 * the simple name of the class most recently built.
	 */
	public static String TAG;
	// datas
	public MySharedFileActivity activity;
	private Map<String, FileInfoBean> selectedFiles;
	public AppPreferences preferences = null;
	public ImageLoader imageLoader = null;
	// configs
	public int thumbWidth = 0;
	public int thumbHeight = 0;

	public MySharedFileBaseAdapter(Context context) {
		super(context);
		TAG = this.getClass().getSimpleName();
		// The context must be a MySharedFileActivity, or this cast throws ClassCastException.
		activity = (MySharedFileActivity) context;
		// isSelected looks up keys in whatever map getSelectedFiles() returns here.
		selectedFiles = activity.getSelectedFiles();
		preferences = AppPreferences.getInstance(this.context);
		imageLoader = ImageLoader.getInstance(context);
		imageLoader.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
	}

	public boolean isSelected(FileInfoBean fileInfo) {
		// Selection is matched by file id, not by object identity, so two beans with the same id
		// count as the same selection.
		return this.selectedFiles.containsKey(fileInfo.getId());
	}

	public String formatSize(long size) {
		return StringUtil.formatSize(size);
	}

	public String formatTime(long time) {
		return DateUtil.formatTimestamp(time, DateUtil.FORMAT_DATE_MINUTE);
	}
}
