/*
 * List adapter for music files. Each row uses the shared listitem_file_other layout with a fixed
 * music icon and the file's name, formatted size, formatted time and selection state. Formatting,
 * selection lookup and the inflater come from FileBaseAdapter.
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
import net.dx.views.CustomCheckBox;

public class ChoiceMusicAdapter extends FileBaseAdapter {

	public ChoiceMusicAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout and stores its views in a ViewHolder tag. A recycled row
		// reads the holder back instead of searching the views again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_other, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileInfoBean file = getItem(position);
		if (file != null) {
			// Every field, including the check state, is rebound on each call, so a recycled row
			// shows only the current file. A null item leaves the old content in place.
			holder.iconView.setImageResource(R.drawable.file_thumb_music);
			holder.titleView.setText(file.getName());
			holder.subtitleView.setText(formatSize(file.getSize()));
			holder.timeView.setText(formatDate(file.getTime()));
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(file)));
		}
		return convertView;
	}

}
