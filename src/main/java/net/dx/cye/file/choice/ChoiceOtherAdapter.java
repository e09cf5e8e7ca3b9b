/*
 * List adapter for the general file browser, showing folders and files of any type in the
 * listitem_file_other layout. The thumbnail size is taken once from the generic document drawable
 * and applied to each newly inflated icon view. Folders hide their checkbox and size. Video, photo
 * and app entries load a preview through the inherited image loader, and other types show a fixed
 * icon.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.FileUtil;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

public class ChoiceOtherAdapter extends FileBaseAdapter {

	public ChoiceOtherAdapter(Context context) {
		super(context);
		// The thumbnail box matches the intrinsic pixel size of the generic document icon, so
		// loaded previews and static icons share one size.
		Drawable d = this.context.getResources().getDrawable(R.drawable.file_thumb_document_other);
		thumbWidth = d.getIntrinsicWidth();
		thumbHeight = d.getIntrinsicHeight();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_other, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);

			// Layout params are set only at inflation. A recycled row keeps the size already
			// applied.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
			params.width = thumbWidth;
			params.height = thumbHeight;
			holder.iconView.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FileInfoBean file = getItem(position);
		if (file != null) {
			holder.titleView.setText(file.getName());
			holder.timeView.setText(formatDate(file.getTime()));
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(file)));

			// Folders use INVISIBLE for the checkbox, so the row layout keeps its space, and GONE
			// for the size line. The else branch makes both visible again, because a recycled row
			// may have been a folder.
			if (file.getType() == FileUtil.FILE_TYPE.FOLDER) {
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.subtitleView.setVisibility(View.GONE);
			} else {
				holder.subtitleView.setText(formatSize(file.getSize()));
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}

			switch (file.getMime()) {
			case WORD:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_word);
				break;
			case EXCEL:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
				break;
			case FOLDER:
				holder.iconView.setImageResource(R.drawable.file_thumb_floder);
				break;
			case MUSIC:
				holder.iconView.setImageResource(R.drawable.file_thumb_music);
				break;
			case ZIP:
				holder.iconView.setImageResource(R.drawable.file_thumb_zip);
				break;
			case TXT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
				break;
			case VIDEO:
			case PHOTO:
			case APP:
				// Video, photo and app entries are drawn by the image loader at the thumbnail
				// size, with file_thumb_default shown until or unless a preview loads. Every other
				// category sets a static resource.
				imageLoader.displayImageInto(file.getFilePath(), holder.iconView, thumbWidth, thumbHeight, R.drawable.file_thumb_default);
				break;
			case PPT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
				break;
			default:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
				break;
			}
		}
		return convertView;
	}

}
