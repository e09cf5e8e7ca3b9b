/*
 * Binds one row per FileInfoBean of any type into the listitem_file_other layout, keeping each
 * row's views in a ViewHolder stored as the view tag so that recycled rows skip the lookups. The
 * constructor sizes every thumbnail to the generic document drawable, and getView applies that
 * size once, when a row is first inflated. Folders lose their size text and check box. Most types
 * get a fixed icon by mime, while app, video and photo entries are loaded from their file path by
 * the inherited image loader.
 */
package net.dx.cye.file.myshared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.cye.file.ViewHolder;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.FileUtil;
import net.dx.views.CustomCheckBox;

/**
 * 全部文件Adapter
 */
public class MySharedFileAllAdapter extends MySharedFileBaseAdapter {

	/**
	 * The thumb box takes the drawable's intrinsic pixel size, so all icons in this list match the
	 * generic document icon at the current density.
	 */
	public MySharedFileAllAdapter(Context context) {
		super(context);
		Drawable d = this.context.getResources().getDrawable(
				R.drawable.file_thumb_document_other);
		thumbWidth = d.getIntrinsicWidth();
		thumbHeight = d.getIntrinsicHeight();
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
			holder.titleView = (TextView) convertView
					.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.item_file_tv_size);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.item_file_tv_time);
			holder.checkBox = (CustomCheckBox) convertView
					.findViewById(R.id.item_file_cb_select);
			// The cast needs the icon's parent in listitem_file_other to be a LinearLayout, and
			// the size is set only here because every row shares it.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
			params.width = thumbWidth;
			params.height = thumbHeight;
			holder.iconView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileInfoBean item = getItem(position);
		if (item != null) {
			holder.titleView.setText(item.getName());
			holder.timeView.setText(formatTime(item.getTime()));
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(item)));
			// Both branches set visibility because a recycled row may last have shown a folder or
			// a file. INVISIBLE keeps the check box's space, so folder rows stay aligned with file
			// rows.
			if (item.getType() == FileUtil.FILE_TYPE.FOLDER) {
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.subtitleView.setVisibility(View.GONE);
			} else {
				holder.subtitleView.setText(formatSize(item.getSize()));
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			// There is no PDF case here, so PDF entries reach default and get the generic document
			// icon.
			switch (item.getMime()) {
			case MUSIC:
				holder.iconView.setImageResource(R.drawable.file_thumb_music);
				break;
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
			case ZIP:
				holder.iconView.setImageResource(R.drawable.file_thumb_zip);
				break;
			case FOLDER:
				holder.iconView.setImageResource(R.drawable.file_thumb_floder);
				break;
			// These three types build the thumbnail from the file itself at the thumb size,
			// passing file_thumb_default as the drawable resource argument.
			case APP:
				imageLoader.displayImageInto(item.getFilePath(), holder.iconView, thumbWidth,
						thumbHeight, R.drawable.file_thumb_default);
				break;
			case VIDEO:
				imageLoader.displayImageInto(item.getFilePath(), holder.iconView, thumbWidth,
						thumbHeight, R.drawable.file_thumb_default);
				break;
			case PHOTO:
				imageLoader.displayImageInto(item.getFilePath(), holder.iconView, thumbWidth,
						thumbHeight, R.drawable.file_thumb_default);
				break;
			case OTHER:
			default:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
				break;
			}
		}
		return convertView;
	}

}
