/*
 * Binds video grid cells in listitem_file_video: a square thumbnail that the inherited image
 * loader builds from the video's path, a flag image over it, and the selection check box. The
 * thumb size follows the same four-column rule as the photo adapter and is applied when a cell is
 * first inflated. Recycled cells are found through the ViewHolder tag.
 */
package net.dx.cye.file.myshared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.dx.cye.file.ViewHolder;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.views.CustomCheckBox;

/**
 * 视频Adapter
 */
public class MySharedFileVideoAdapter extends MySharedFileBaseAdapter {

	public MySharedFileVideoAdapter(Context context) {
		super(context);
		// The screen width minus four topbar margins is split into four and truncated. For
		// example, 720 and 8 give (720 - 32) / 4 = 172, and the height is set to the same value.
		thumbWidth = (int) ((preferences.getScreenWidth()
				- context.getResources().getDimension(R.dimen.topbar_margin) * 4) / 4);
		thumbHeight = thumbWidth;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FileInfoBean bean;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_video, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_file_iv_thumb);
			holder.arrowView = (ImageView) convertView
					.findViewById(R.id.item_file_iv_flag);
			holder.checkBox = (CustomCheckBox) convertView
					.findViewById(R.id.item_file_cb_select);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView
					.getLayoutParams();
			params.width = thumbWidth;
			params.height = thumbHeight;
			holder.iconView.setLayoutParams(params);
			// The flag view takes only the thumb width so that it spans the thumbnail. Its height
			// stays as the layout sets it, and the same RelativeLayout cast applies.
			params = (RelativeLayout.LayoutParams) holder.arrowView.getLayoutParams();
			params.width = thumbWidth;
			holder.arrowView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bean = getItem(position);
		if (bean != null) {
			imageLoader.displayImageInto(bean.getFilePath(), holder.iconView, thumbWidth,
					thumbHeight, R.drawable.default_image);
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(bean)));
		}
		return convertView;
	}
}
