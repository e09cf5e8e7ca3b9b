/*
 * Handles taps on a file cell in a group's grid and filters them by the activity's current action.
 * In plain selection mode (0) any file toggles. In cancel-share mode only this device's files
 * toggle, and in download mode only other users' files. A refused tap shows an explanatory toast
 * instead. Accepted taps go to the group adapter's onChildClicked.
 */
package net.dx.cye.file.shared;

import android.view.View;
import android.widget.AdapterView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.Logger;

class GridItemClickListener implements AdapterView.OnItemClickListener {

	final FileGroupAdapter adapter;
	private final int childPosition;
	private final int groupPosition;

	GridItemClickListener(FileGroupAdapter adapter, int childPosition, int groupPosition) {
		this.adapter = adapter;
		this.childPosition = childPosition;
		this.groupPosition = groupPosition;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
		// This is the cell's ViewHolder set by FileAppAdapter; onChildClicked toggles its
		// checkbox.
		ViewHolder holder = (ViewHolder)view.getTag();
		// The file is taken from the grid that was tapped (parent). arg2
		// is the cell index within that row.
		FileInfoBean file = (FileInfoBean)parent.getAdapter().getItem(arg2);
		Logger.e(FileExpandableAdapter.TAG, "grid.onItemClick() " + file.getName() + " , " + adapter.activity.actionType);

		// Any other action value ignores the tap.
		switch(adapter.activity.actionType){
			case 0:
				adapter.onChildClicked(groupPosition, holder, file);
				break;
			case R.string.cancel_shared:
				if (AppConfig.APP_PACKAGE_NAME.equals(file.getRemoteId())) {
					adapter.onChildClicked(groupPosition, holder, file);
				} else {
					adapter.activity.showHtmlToast(R.string.shared_file_hint_cancel_others_shared, 5000);
				}
				break;
			case R.string.download_shared:
				if (AppConfig.APP_PACKAGE_NAME.equals(file.getRemoteId())) {
					adapter.activity.showHtmlToast(R.string.shared_file_hint_download_self_shared, 5000);
				} else {
					adapter.onChildClicked(groupPosition, holder, file);
				}
				break;
		}
	}

}
