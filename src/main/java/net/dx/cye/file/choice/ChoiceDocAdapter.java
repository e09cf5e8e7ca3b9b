/*
 * List adapter for document files. setItems rebuilds the item list from fresh FileInfoBean
 * objects, and getView binds each row to the shared listitem_file_other layout. Each row shows
 * name, size, time and selection state, plus an icon picked from the file's MIME category.
 * Selection, formatting and the inflater come from FileBaseAdapter.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.Logger;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

public class ChoiceDocAdapter extends FileBaseAdapter {

	public ChoiceDocAdapter(Context context) {
		super(context);
	}

	/**
	 * Always installs a new list. It is empty for null input, so getView never sees a null items
	 * field from here.
	 */
	@Override
	public void setItems(List<FileInfoBean> items) {
		List<FileInfoBean> fileList = new ArrayList<>();
		if (items != null) {
			// Each entry is a new bean built from the app package name and the source path, then
			// filled by copy(item). If memory runs out, the entries built so far are kept and
			// installed.
			try {
				for (FileInfoBean item : items) {
					FileInfoBean fileInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, item.getFilePath());
					fileInfo.copy(item);
					fileList.add(fileInfo);
				}
			} catch (OutOfMemoryError e) {
				Logger.d(TAG, "内存不足");
			}
		}
		this.items = fileList;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the views only for a new row. A recycled row reuses the holder
		// stored in its tag.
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
			holder.titleView.setText(file.getName());
			holder.subtitleView.setText(formatSize(file.getSize()));
			holder.timeView.setText(formatDate(file.getTime()));
			// The check state is set on every bind, so a recycled row never keeps the previous
			// file's state.
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(file)));

			// Word, Excel, TXT, PPT and PDF get their own thumbnails. Every other MIME value falls
			// back to the generic document icon.
			switch (file.getMime()) {
			case WORD:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_word);
				break;
			case EXCEL:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
				break;
			case TXT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
				break;
			case PPT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
				break;
			case PDF:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_pdf);
				break;
			default:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
				break;
			}
		}
		return convertView;
	}

}
