/*
 * Base for the file-choice adapters. It requires a ChoiceFileActivity as its context, fetches the
 * activity's selected-files map once, and gives subclasses the shared image loader, preferences,
 * and size and date formatting.
 */
package net.dx.cye.file.choice;

import android.content.Context;

import java.util.Map;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.StringUtil;
import net.daltarix.utils.ImageLoader;
import net.dx.widget.base.ItemListAdapter;

public abstract class FileBaseAdapter extends ItemListAdapter<FileInfoBean> {
	/**
	 * Static, and reassigned on each construction to the runtime subclass's simple name, so it
	 * holds the name of the most recently built adapter.
	 */
	public static String TAG;
	public ChoiceFileActivity activity;
	public AppPreferences preferences = null;
	public ImageLoader imageLoader = null;
	private Map<String, FileInfoBean> selectedFiles;
	public int cellWidth = 0;
	public int cellHeight = 0;
	public int thumbWidth, thumbHeight;

	public FileBaseAdapter(Context context) {
		super(context);
		TAG = this.getClass().getSimpleName();
		// Any other context type throws ClassCastException here.
		activity = (ChoiceFileActivity) context;
		selectedFiles = activity.getSelectedFiles();
		preferences = AppPreferences.getInstance(this.context);
		imageLoader = ImageLoader.getInstance(context);
		imageLoader.setLoadingPlaceholder(R.drawable.default_image,
				R.drawable.default_image);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Selection is keyed by id, so two beans for the same file but with different ids are selected
	 * independently.
	 */
	public boolean isSelected(FileInfoBean fileInfo) {
		return selectedFiles.containsKey(fileInfo.getId());
	}

	public String formatSize(long size) {
		return StringUtil.formatSize(size);
	}

	public String formatDate(long date) {
		return DateUtil.formatTimestamp(date, DateUtil.FORMAT_DATE_MINUTE);
	}
}
