/*
 * Reacts to a tap on one cell of a paged grid of shared files by fetching that cell's FileInfoBean
 * from the page's grid adapter. Depending on the activity's current action type, it then either
 * passes the item to the owner adapter's onChildClicked or refuses with a five-second toast. Each
 * instance is fixed to one page index and one group position. onChildClicked receives that group
 * position, not the tapped cell position.
 */
package net.dx.cye.file.shared;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.ViewHolder;

class SharedFileItemClickListener implements OnItemClickListener {

	final VideoGroupAdapter owner;
	private final int pageIndex;
	private final int position;

	SharedFileItemClickListener(VideoGroupAdapter owner, int pageIndex,
			int position) {
		this.owner = owner;
		this.pageIndex = pageIndex;
		this.position = position;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder holder = (ViewHolder) view.getTag();

		FileInfoBean info = (FileInfoBean) owner.gridViews.get(pageIndex)
				.getAdapter().getItem(position);

		switch (owner.activity.actionType) {
		case R.string.download_shared:

			boolean reservedName = AppConfig.APP_PACKAGE_NAME.equals(info
					.getRemoteId());
			if (reservedName) {
				// 无法下载自己共享的文件
				owner.activity.showHtmlToast(
						R.string.shared_file_hint_download_self_shared, 5000);
				return;
			}

			owner.onChildClicked(this.position, holder, info);
			break;

		case R.string.cancel_shared:

			boolean ownShared = AppConfig.APP_PACKAGE_NAME.equals(info
					.getRemoteId());
			if (ownShared) {
				owner.onChildClicked(this.position, holder, info);
				return;
			}

			// 无法取消他人共享的文件
			owner.activity.showHtmlToast(
					R.string.shared_file_hint_cancel_others_shared, 5000);
			break;

		// With action type 0, every tap is forwarded with no check on the item's remote id.
		case 0:

			owner.onChildClicked(this.position, holder, info);
			break;

		default:
			break;
		}
	}

}
