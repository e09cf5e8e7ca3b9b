/*
 * Turns a user's check on a folder row into a folder selection on the activity, then redraws the
 * list so every prompt reflects it.
 */
package net.dx.cye.file.tashared;

import android.widget.CompoundButton;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;

class PhotoItemCheckListener implements CompoundButton.OnCheckedChangeListener {

	final TaSharedFilePhotoAdapter adapter;

	private final FileInfoBean bean;
	private final ViewHolder holder;

	PhotoItemCheckListener(TaSharedFilePhotoAdapter adapter, FileInfoBean bean, ViewHolder holder) {
		this.adapter = adapter;
		this.bean = bean;
		this.holder = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// The tag is true only after PhotoItemTouchListener has seen a touch; getView sets it to
		// false before its own setChecked call, so those checks are ignored.
		if ((Boolean) compoundButton.getTag()) {
			adapter.activity.selectFolder(bean, holder.iconView, isChecked);
			adapter.notifyDataSetChanged();
		}
	}

}
