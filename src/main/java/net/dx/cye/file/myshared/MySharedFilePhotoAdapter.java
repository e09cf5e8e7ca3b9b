/*
 * Binds photo grid cells: each cell shows a square thumbnail that the inherited image loader
 * builds from the file path, together with the selection check box. The constructor computes the
 * thumb size, and getView applies it when a cell is first inflated. Recycled cells are found
 * through the ViewHolder tag.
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
 * 图片Adapter
 */
public class MySharedFilePhotoAdapter extends MySharedFileBaseAdapter {

	public MySharedFilePhotoAdapter(Context context) {
		super(context);
		// Four columns share the screen width minus four topbar margins. For example, a width of
		// 1080 and a margin of 12 give (1080 - 48) / 4 = 258, and the cast truncates the float
		// result. The height equals the width, so thumbnails are square.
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
			convertView = inflater.inflate(R.layout.listitem_file_photo, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
			// The cast needs the icon's parent in listitem_file_photo to be a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
			params.width = thumbWidth;
			params.height = thumbHeight;
			holder.iconView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bean = getItem(position);
		if(bean != null){
			imageLoader.displayImageInto(bean.getFilePath(), holder.iconView, thumbWidth, thumbHeight, R.drawable.default_image);
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(bean)));
		}
		return convertView;
	}
}
