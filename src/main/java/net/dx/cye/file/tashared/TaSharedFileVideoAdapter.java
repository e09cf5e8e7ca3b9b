/*
 * Binds video rows as square thumbnails with a checkbox that reflects the inherited selection
 * state. Rows reuse a ViewHolder from the view's tag, and sizes are set once, when a row is
 * inflated.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

public class TaSharedFileVideoAdapter extends TaSharedFileAdapter {

	public TaSharedFileVideoAdapter(Context context) {
		super(context);

		// Each side is a quarter of the screen width minus four margins. For example, 1080 px and
		// a 12 px margin give 258.
		thumbWidth = (int) ((preferences.getScreenWidth() - context.getResources().getDimension(R.dimen.topbar_margin) * 4) / 4);
		thumbHeight = thumbWidth;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row gets its icon and flag sizes; recycled rows keep theirs.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_video, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.item_file_iv_flag);
			holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.iconView.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbHeight;
			holder.iconView.setLayoutParams(lp);
			
			// The flag image takes the thumbnail's width so it spans the tile; its height is left
			// as laid out.
			lp = (RelativeLayout.LayoutParams)holder.arrowView.getLayoutParams();
			lp.width = thumbWidth;
			holder.arrowView.setLayoutParams(lp);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FileInfoBean bean = getItem(position);
		if (bean != null) {
			imageLoader.displayImageInto(getDisplayPath(bean, 2), holder.iconView, thumbWidth, thumbHeight, R.drawable.default_image);

			// No listener is attached, so the box only displays what isSelected reports for the
			// current item; a null item is not bound at all.
			holder.checkBox.setChecked(Boolean.valueOf(isSelected(bean)));
		}
		return convertView;
	}

}
