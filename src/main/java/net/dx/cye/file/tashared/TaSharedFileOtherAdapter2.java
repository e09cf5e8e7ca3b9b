/*
 * Binds file and folder rows for a shared list: the name, the nickname of the remote owner, a size
 * for files, and a thumbnail or type icon. Rows reuse a ViewHolder kept in the view's tag, and the
 * icon box gets its fixed size once, when the row is inflated. Selection comes from the inherited
 * isSelected and is only shown here; no listener is attached to the checkbox.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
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
import net.dx.views.CustomCheckBox;
import net.dx.cye.file.ViewHolder;

public class TaSharedFileOtherAdapter2 extends TaSharedFileAdapter{
	
	public TaSharedFileOtherAdapter2(Context context) {
		super(context);
		// The box takes the intrinsic size of the default "other document" drawable, and both
		// sides go to the layout params and the image loader.
		Drawable defaultDrawable = this.context.getResources().getDrawable(R.drawable.file_thumb_document_other);
		thumbWidth = defaultDrawable.getIntrinsicWidth();
		thumbHeight = defaultDrawable.getIntrinsicHeight();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is built only when there is none to recycle, and the holder and icon size set
		// here stay with that view for every later position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_other, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.iconView.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbHeight;
			holder.iconView.setLayoutParams(lp);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FileInfoBean bean = getItem(position);
		// A null item skips all binding.
		if(bean != null){
			holder.titleView.setText(bean.getName());
			holder.timeView.setText(getUserNickname(bean.getRemoteId()));
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(bean)));
			
			// Both branches set visibility both ways, because a recycled row may have shown a
			// folder or a file before.
			if(bean.getType() == FileUtil.FILE_TYPE.FOLDER){
				// INVISIBLE keeps the checkbox's space in the layout, while GONE removes the size
				// text entirely.
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.subtitleView.setVisibility(View.GONE);
			}else{
				holder.subtitleView.setText(formatSize(bean.getSize()));
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}
			
			// 单个文件的显示
			switch (bean.getMime()) {
			case MUSIC:
				holder.iconView.setImageResource(R.drawable.file_thumb_music);
				break;
			// Photos, apps and videos get a loaded thumbnail scaled to the box; the other types
			// use fixed drawables.
			case PHOTO:
			case APP:
			case VIDEO:
				imageLoader.displayImageInto(getDisplayPath(bean, 2), holder.iconView, thumbWidth, thumbHeight, R.drawable.file_thumb_default);
				break;
			case WORD:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_word);
				break;
			case PPT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
				break;
			case EXCEL:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
				break;
			case TXT:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
				break;
			case ZIP:
				holder.iconView.setImageResource(R.drawable.file_thumb_zip);
				break;
			case FOLDER:
				holder.iconView.setImageResource(R.drawable.file_thumb_floder);
				break;
			// Any other type gets the same drawable whose intrinsic size set the icon box.
			default:
				holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
			}
		}
		return convertView;
	}

}
