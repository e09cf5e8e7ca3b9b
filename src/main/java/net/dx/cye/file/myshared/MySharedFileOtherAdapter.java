/*
 * Binds rows for non-media files into listitem_file_other. It picks a document icon by mime type
 * and fills the name, formatted size, time and selection state from each FileInfoBean. Rows are
 * recycled through a ViewHolder in the view tag. No item goes through the image loader, so every
 * icon is a fixed drawable resource.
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
 * 其他文件Adapter
 */
public class MySharedFileOtherAdapter extends MySharedFileBaseAdapter {

	public MySharedFileOtherAdapter(Context context) {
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
			holder.titleView.setText(item.getName());
			holder.subtitleView.setText(formatSize(item.getSize()));
			holder.timeView.setText(formatTime(item.getTime()));
			// The selection is read again on each bind because the row may be reused from another
			// position.
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(item)));
			// Only TXT, WORD, EXCEL, PPT and PDF get their own icon. APP, VIDEO, OTHER and any
			// other mime fall through to the generic document icon, so apps and videos in this
			// list are not thumbnailed.
			switch (item.getMime()) {
			case TXT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
				break;
			case WORD:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_word);
				break;
			case EXCEL:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
				break;
			case PPT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
				break;
			case PDF:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_pdf);
				break;
			case APP:
			case VIDEO:
			case OTHER:
			default:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
				break;
			}
		}
		return convertView;
	}
}
