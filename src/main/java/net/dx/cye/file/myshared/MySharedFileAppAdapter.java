/*
 * Builds app rows for the shared-file list. Each row shows an icon loaded from the file path, the
 * name, the formatted size and a checkbox showing whether the file is selected. Rows are reused
 * through a ViewHolder kept in the view tag.
 */
package net.dx.cye.file.myshared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.StringUtil;
import net.dx.views.CustomCheckBox;

public class MySharedFileAppAdapter extends MySharedFileBaseAdapter {
	public MySharedFileAppAdapter(Context context) {
		super(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view. Its child views are looked up
		// once and stored in the tag. The fragments' onItemClick reads that tag back as a
		// ViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_app, null);
			// init holder view
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// fill data view
		final FileInfoBean fileEntity = this.getItem(position);
		if (fileEntity != null) {
			// The icon comes from the file path. R.drawable.default_image is passed as the
			// fallback image.
			imageLoader.displayImageInto(fileEntity.getFilePath(), holder.iconView, 0, 0,
					R.drawable.default_image);
			holder.titleView.setText(fileEntity.getName());
			holder.subtitleView.setText(StringUtil.formatSize(fileEntity.getSize()));
			// The checked state is worked out again from the selection map on every bind, so a
			// recycled row never keeps a stale tick from its earlier item.
			holder.checkBox.setChecked(Boolean.valueOf(this.isSelected(fileEntity)));
		}
		return convertView;
	}
}
