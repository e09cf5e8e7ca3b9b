/*
 * Grid adapter for one row of photo thumbnails inside ChoiceGroupAdapter. It sizes square
 * thumbnails from the screen width, loads each image through the shared ImageLoader, and shows
 * check state by looking up the file id in the activity's selected-files map. The context must be
 * a ChoiceFileActivity.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Map;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.AppPreferences;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;
import net.daltarix.utils.ImageLoader;
import net.dx.widget.base.ItemListAdapter;

public class ChoicePhotoAdapter extends ItemListAdapter<FileInfoBean> {
	/**
	 * Static, so each new instance overwrites the value. It always holds this class's simple name.
	 */
	public static String logTag;
	
	public ChoiceFileActivity activity;
	
	/**
	 * The map reference returned by getSelectedFiles at construction, consulted on every bind by
	 * isChecked.
	 */
	private Map<String, FileInfoBean> checkedItems;
	
	public AppPreferences preferences = null;
	public ImageLoader imageLoader = null;
	public int thumbWidth = 0;
	public int thumbHeight = 0;

	public ChoicePhotoAdapter(Context context) {
		super(context);
		logTag = getClass().getSimpleName();
		activity = (ChoiceFileActivity)context;
		checkedItems = activity.getSelectedFiles();
		
		preferences = AppPreferences.getInstance(this.context);
		imageLoader = ImageLoader.getInstance(context);
		imageLoader.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
		// Four thumbnails per row: the screen width minus four margins, divided by 4, truncated to
		// an int. For example, width 1080 with a 12px margin gives (1080 - 48) / 4 = 258.
		thumbWidth = (int) ((preferences.getScreenWidth() - context.getResources().getDimension(R.dimen.topbar_margin) * (4)) / 4);
		thumbHeight = thumbWidth;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_photo, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);

			// The square size is applied only when the view is inflated. Recycled views keep it.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
			params.width = thumbWidth;
			params.height = thumbHeight;
			holder.iconView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileInfoBean item = getItem(position);
		if (item != null) {
			imageLoader.displayImageInto(item.getFilePath(), holder.iconView, thumbWidth, thumbHeight, R.drawable.default_image);
			holder.checkBox.setChecked(Boolean.valueOf(isChecked(item)));
			// The checkbox carries its FileInfoBean in the tag, so code holding only the checkbox
			// can reach the file.
			holder.checkBox.setTag(item);
		}
		return convertView;
	}
	
	public boolean isChecked(FileInfoBean file) {
		return checkedItems.containsKey(file.getId());
	}
}
