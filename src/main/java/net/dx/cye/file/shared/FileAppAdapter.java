/*
 * Draws one grid cell per file: a thumbnail, the name, the formatted size and a checkbox that
 * mirrors the shared selection. Recycled cells reuse a holder stored in the view tag.
 */
package net.dx.cye.file.shared;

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

public class FileAppAdapter extends BaseFileAdapter {

	public FileAppAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated and its child views are looked up once, then cached in a
		// ViewHolder tag so recycled cells skip findViewById.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listitem_file_app, null);
			holder = new ViewHolder();

			holder.iconView = (ImageView)convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView)convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView)convertView.findViewById(R.id.item_file_tv_size);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		FileInfoBean file = (FileInfoBean)getItem(position);

		// The thumbnail source comes from getDisplayPath, so a remote owner's file is loaded from
		// a path built with that owner's IP. The default image is shown until it loads.
		imageLoader.displayImageInto(getDisplayPath(file), holder.iconView, 0, 0, R.drawable.default_image);
		holder.titleView.setText(file.getName());
		holder.subtitleView.setText(StringUtil.formatFileSize(file.getSize()));
		holder.checkBox.setChecked(isChecked(file));
		// The file bean is stored on the checkbox tag. The video fragment's checkChildrenOfGroup
		// reads it back to reset the box from the selection map.
		holder.checkBox.setTag(file);

		return convertView;
	}

}
