/*
 * Grid adapter that shows package bundle items as an icon with the app name below, loading each
 * icon from its URL through a shared image loader. Cells are recycled through a view holder kept
 * in the view's plain tag.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.transmission.custom.BaseListAdapter;
import net.daltarix.utils.ImageLoader;

public class PkgBundleGridAdapter extends BaseListAdapter<PkgBundleItem> {

	private ImageLoader imageLoader;

	public PkgBundleGridAdapter(Context context, View rootView) {
		super(context, rootView);
		selectedPosition = R.id.transmisser_item_tag;
		imageLoader = ImageLoader.getInstance(this.context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The layout root must be a LinearLayout for this cast to succeed.
			convertView =  (LinearLayout) inflater.inflate(R.layout.activity_main_footview_gridview_item, null);
			holder.iconView = (ImageView) convertView.findViewById(R.id.footview_gridview_item);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.footview_gridview_name);
			// The holder is stored with plain setTag, not under selectedPosition, and the recycled
			// branch reads it back the same way; both calls must change together.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reads items directly instead of through getItem, so position must be a valid index into
		// items.
		final PkgBundleItem item = items.get(position);

		holder.subtitleView.setText(item.appName);
		// Width and height both come from the wh_item_icon dimension, truncated to whole pixels,
		// and default_image is passed as the fallback drawable.
		imageLoader.displayImageInto(item.icon_url, holder.iconView, 
				(int)context.getResources().getDimension(R.dimen.wh_item_icon), 
				(int)context.getResources().getDimension(R.dimen.wh_item_icon),
				R.drawable.default_image);

		return convertView;
	}
}
