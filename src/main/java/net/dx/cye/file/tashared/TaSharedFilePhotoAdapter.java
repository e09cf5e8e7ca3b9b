/*
 * Binds photo-folder rows: a cover thumbnail, the folder name, a prompt with how many of its
 * photos are selected, and a checkbox that is checked only when all of them are. A user tap goes
 * through PhotoItemTouchListener, which marks the box, and then PhotoItemCheckListener, which
 * hands the folder selection to the activity.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;

public class TaSharedFilePhotoAdapter extends TaSharedFileAdapter {

	public TaSharedFilePhotoAdapter(Context context) {
		super(context);

		// Height is a quarter of the screen width minus four margins, and width is 1.3 times that;
		// 1080 px with a 12 px margin gives 258 high by 335 wide.
		thumbHeight = (int) ((preferences.getScreenWidth() - context.getResources().getDimension(R.dimen.topbar_margin) * 4) / 4);
		thumbWidth = (int) (thumbHeight * 1.3);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_tashared_photo, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.item_file_cb_select2);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbHeight;
			holder.iconView.setLayoutParams(lp);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final FileInfoBean bean = getItem(position);
		if (bean != null) {
			imageLoader.displayImageInto(getDisplayPath(bean, 1), holder.iconView, thumbWidth, thumbHeight, R.drawable.default_image);
			holder.titleView.setText(bean.getName());

			int checkedNum = countSelectedChildren(bean);
			String prompt;
			boolean checked = false;
			// With no child selected the prompt is just the count. With every child selected it is
			// marked as all selected and the box is checked. Otherwise it shows selected out of
			// total. An empty child list falls into the first case.
			if (checkedNum == 0) {
				prompt = bean.getSize() + "张";
			} else if (checkedNum == bean.getChildList().size()) {
				prompt = "全选" + bean.getSize() + "张";
				checked = true;
			} else {
				prompt = "已选" + checkedNum + "张 / 共" + bean.getSize() + "张";
			}
			holder.subtitleView.setText(prompt);

			// The tag marks a user touch, so programmatic checks below are ignored by the listener
			holder.selectBox.setTag(false);
			holder.selectBox.setOnTouchListener(new PhotoItemTouchListener(this));
			// New listeners are built on every bind, so a recycled box acts on the bean it now
			// shows.
			holder.selectBox.setOnCheckedChangeListener(new PhotoItemCheckListener(this, bean, holder));
			holder.selectBox.setChecked(checked);
		}
		return convertView;
	}
}
