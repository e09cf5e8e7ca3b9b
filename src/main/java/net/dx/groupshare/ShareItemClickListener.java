/*
 * Handles a pick in the share-switching popup, which is dismissed first. With no current share the
 * pick is joined at once; a different share opens a confirm dialog warning that transfers will be
 * interrupted, with Cancel and Continue wired to CancelClickListener and ConfirmClickListener;
 * picking the current share again does nothing. The view given at construction, not the clicked
 * row, is what joinShare receives.
 */
package net.dx.groupshare;

import android.view.View;
import android.widget.AdapterView;

import net.dx.cye.bean.HomeScanResultBean;
import net.talrolor.utils.StringUtil;
import net.dx.views.dialog.AlertDialogBuilder;

class ShareItemClickListener implements AdapterView.OnItemClickListener {
	private final View view;
    final MainActivity activity;

    ShareItemClickListener(MainActivity activity, View view) {
        this.activity = activity;
		this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		HomeScanResultBean it = this.activity.shareAdapter
				.getItem(position);
		this.activity.popupWindow.dismiss();
		if (StringUtil.isEmpty(this.activity.getCurrentShareName())) {
			this.activity.joinShare(it, this.view);
		} else if (!it.name.equals(this.activity.getCurrentShareName())) {
			AlertDialogBuilder builder = new AlertDialogBuilder(
					this.activity.currentActivity);
			builder.setTitle("提示");
			builder.setMessage("你当前在“"
					+ this.activity.getCurrentShareName()
					+ "”的共享，继续加入“"
					+ it.name + "”将中断正在传输的文件，是否继续？");
			builder.setNegativeButton("取消", new CancelClickListener(this));
			builder.setPositiveButton("继续", new ConfirmClickListener(this, it, this.view));
			builder.create().show();// 加入一个共享
		}
	}
}
