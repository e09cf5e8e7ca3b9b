/*
 * Grid adapter whose items are drawable resource ids, one image per cell; cells are recycled
 * through a view holder stored as a keyed tag on the cell view.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.dx.groupshare.R;
import net.dx.cye.transmission.custom.BaseListAdapter;

public class PhizGridAdapter extends BaseListAdapter<Integer> {
	public PhizGridAdapter(Context context, View rootView) {
		super(context, rootView);
		// selectedPosition holds a view id here, not a position, and getView uses it as the tag
		// key for the holder.
		selectedPosition = R.id.chat_phiz_item_tag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.griditem_phiz, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.griditem_iv_phiz);
			// The holder is stored under selectedPosition, so the recycled-view branch must read it with
			// the same key.
			convertView.setTag(selectedPosition, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(selectedPosition);
		}
		// Each item is itself the drawable id to show; a null item would fail when it is unboxed.
		final int id = (Integer) getItem(position);

		holder.iconView.setImageResource(id);

		return convertView;
	}
}
