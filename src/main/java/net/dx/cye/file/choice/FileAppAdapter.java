/*
 * Binds each app entry to a row showing an icon loaded from its file path, its name, its formatted
 * size and a checkbox. Rows are reused through a ViewHolder stored as the view's tag.
 */
package net.dx.cye.file.choice;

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

/**
 * 应用adapter
 */
public class FileAppAdapter extends FileBaseAdapter {

	public FileAppAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in, and recycled rows must
		// already carry the ViewHolder set below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_app, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.item_file_tv_size);

			holder.checkBox = (CustomCheckBox) convertView
					.findViewById(R.id.item_file_cb_select);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileInfoBean fileInfo = getItem(position);
		// For a null item the recycled row keeps whatever it showed before.
		if (fileInfo != null) {
			imageLoader.displayImageInto(fileInfo.getFilePath(),
					holder.iconView, 0, 0, R.drawable.default_image);
			holder.titleView.setText(fileInfo.getName());
			holder.subtitleView.setText(StringUtil.formatSize(fileInfo.getSize()));
			// The check state is recomputed from the selection map on every bind, so a recycled
			// row does not keep the previous item's state.
			holder.checkBox.setChecked(isSelected(fileInfo));
		}

		return convertView;
	}
}
