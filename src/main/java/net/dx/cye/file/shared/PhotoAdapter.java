/*
 * Supplies square photo cells for one grid. Each cell sizes its thumbnail to a quarter of the
 * screen width, minus margins. It shows the file's image and a check box that reflects the file's
 * selection state.
 */
package net.dx.cye.file.shared;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

public class PhotoAdapter extends BaseFileAdapter {
	
	/**
	 * Each cell is square, with side (screen width - 4 × topbar_margin) / 4, truncated to int. For
	 * example, a 1080 px screen with a 12 px margin gives (1080 - 48) / 4 = 258.
	 */
	public PhotoAdapter(Context context) {
		super(context);
		// 图片格子外围包括分度线
		thumbWidth = (int)((preferences.getScreenWidth() - context.getResources().getDimension(
				R.dimen.topbar_margin) * 4) / 4);
		thumbHeight = thumbWidth;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		
		// The holder and the thumbnail size are set only when a cell is first inflated. Recycled
		// cells keep their layout params, so the size is not set again.
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_file_photo, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.item_file_iv_thumb);
			holder.checkBox = (CustomCheckBox) view.findViewById(R.id.item_file_cb_select);
			
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.iconView
					.getLayoutParams();
			imageParams.width = thumbWidth;
			imageParams.height = thumbHeight;
			holder.iconView.setLayoutParams(imageParams);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		FileInfoBean bean = getItem(position);
		
		// The thumbnail is decoded at the cell's size, and default_image shows until it loads or
		// when it cannot be loaded.
		imageLoader.displayImageInto(getDisplayPath(bean), holder.iconView, thumbWidth, thumbHeight,
					R.drawable.default_image);
		holder.checkBox.setChecked(Boolean.valueOf(isChecked(bean)));
		// The check box carries the bean it shows. Every bind overwrites this tag, so a recycled
		// cell never points at the file it showed before.
		holder.checkBox.setTag(bean);
		return view;
	}

}
