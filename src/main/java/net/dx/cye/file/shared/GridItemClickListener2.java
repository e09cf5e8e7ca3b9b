/*
 * Handles a tap on one file cell inside a grouped grid. It first opens ImagesShowActivity for the
 * tapped file. Then, based on the activity's current action type and on whether the file belongs
 * to this device, it either passes the tap to the group adapter's onChildClicked or shows a hint
 * toast.
 */
package net.dx.cye.file.shared;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ImagesShowActivity;
import net.dx.cye.file.ViewHolder;

class GridItemClickListener2 implements AdapterView.OnItemClickListener {
	final PhotoGroupAdapter outer;
	private final int childIndex;
	private final int groupIndex;

	GridItemClickListener2(PhotoGroupAdapter adapter, int childIndex,
			int groupIndex) {
		this.outer = adapter;
		this.childIndex = childIndex;
		this.groupIndex = groupIndex;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The view holder is read from the tapped cell's tag, which the cell adapter set when it
		// built the cell, and is handed on to onChildClicked.
		ViewHolder holder = (ViewHolder) view.getTag();
		// The item is read from the grid that was clicked, passed in as the parent argument.
		FileInfoBean item = (FileInfoBean) parent.getItemAtPosition(position);

		System.out.println(item.toString());

		ArrayList<String> imageArray = new ArrayList<String>();
		imageArray.add(item.getFileUrl());

		// Every click opens the image viewer with this single file url under the "pathList" extra,
		// before the action type is checked.
		Intent intent = new Intent(this.outer.context, ImagesShowActivity.class);
		intent.putStringArrayListExtra("pathList", imageArray);
		this.outer.context.startActivity(intent);

		// The case labels are string resource ids used as action codes. Cancel is allowed only on
		// files whose remote id is the app package name, which marks them as this device's own.
		// Download is allowed only on files owned by others. Any other code forwards the tap only
		// when the action type is 0.
		switch (this.outer.activity.actionType) {
		case net.dx.groupshare.R.string.cancel_shared:
			if (AppConfig.APP_PACKAGE_NAME.equals(item.getRemoteId())) {
				this.outer.onChildClicked(this.groupIndex, holder,
						item);
			} else {
				this.outer.activity
						.showHtmlToast(
								net.dx.groupshare.R.string.shared_file_hint_cancel_others_shared,
								5000);
			}
			break;
		case R.string.download_shared:
			if (AppConfig.APP_PACKAGE_NAME.equals(item.getRemoteId())) {
				this.outer.activity
						.showHtmlToast(
								R.string.shared_file_hint_download_self_shared,
								5000);
			} else {
				this.outer.onChildClicked(this.groupIndex, holder,
						item);
			}
			break;
		default:
			if (this.outer.activity.actionType == 0) {
				this.outer.onChildClicked(this.groupIndex, holder,
						item);
			}
			break;
		}
	}
}
