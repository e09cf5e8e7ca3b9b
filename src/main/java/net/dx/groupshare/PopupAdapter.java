/*
 * Adapter for the share-switching popup: setItems sorts the incoming list with
 * ScanResultComparator before storing it, and getView draws each HomeScanResultBean as a flag icon
 * plus its name, reusing rows through a ViewHolder kept in the view tag.
 */
package net.dx.groupshare;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.dx.widget.base.ItemListAdapter;
import net.dx.cye.bean.HomeScanResultBean;
import net.talrolor.utils.ScanResultComparator;

/**
 * 切换共享
 */
public class PopupAdapter extends ItemListAdapter<HomeScanResultBean> {

	public PopupAdapter(Context context, List<HomeScanResultBean> items) {
		super(context, items);
	}

	public PopupAdapter(Context context) {
		super(context);
	}

	/**
	 * 排序
	 */
	ScanResultComparator comparator = new ScanResultComparator();

	@Override
	public void setItems(List<HomeScanResultBean> items) {
		// Collections.sort reorders the caller's list in place, so the caller sees the sorted
		// order too.
		Collections.sort(items, comparator);
		super.setItems(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent the row is inflated without layout params from a parent
			// ViewGroup.
			convertView = inflater.inflate(R.layout.popup_top_center_listitem,
					null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.pop_lv_item_iv_flag);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.pop_lv_item_tv_nickname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HomeScanResultBean info = getItem(position);

		int flag = 0;
		// Type 0 gets the hotspot flag; any other type gets the open Wi-Fi flag when
		// getSecurityType() is 17 and the locked Wi-Fi flag for any other value.
		if (info.type == 0) {
			flag = R.drawable.popup_flag_hotspot;// 热点
		} else {
			flag = info.getSecurityType() == 17 ? R.drawable.popup_flag_wifi
					: R.drawable.popup_flag_wifi_lock;// wifi
		}

		String nickname = info.name;
		holder.icon.setImageResource(flag);
		holder.nickname.setText(nickname);
		return convertView;
	}

	/**
	 * Holds the two child views of a row so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView icon;
		TextView nickname;
	}
}
