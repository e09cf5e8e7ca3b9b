/*
 * Binds music rows in the shared listitem_file_other layout: every row shows the same music icon
 * plus the item's name, formatted size, formatted time and selection state. Recycled rows keep
 * their ViewHolder in the view tag. Unlike the all-files adapter, no thumbnail size is applied, so
 * the icon keeps the size given in the layout.
 */
package net.dx.cye.file.myshared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.cye.file.ViewHolder;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.views.CustomCheckBox;

/**
 * 音乐文件Adapter
 */
public class MySharedFileMusicAdapter extends MySharedFileBaseAdapter {

	public MySharedFileMusicAdapter(Context context) {
		super(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_other, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
			holder.checkBox = (CustomCheckBox) convertView
					.findViewById(R.id.item_file_cb_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileInfoBean item = getItem(position);
		if (item != null) {
			holder.iconView.setImageResource(R.drawable.file_thumb_music);
			holder.titleView.setText(item.getName());
			holder.subtitleView.setText(formatSize(item.getSize()));
			holder.timeView.setText(formatTime(item.getTime()));
			// The check state is set on every bind because a recycled row would otherwise show the
			// selection of the item it last displayed.
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(item)));
		}
		return convertView;
	}
}
