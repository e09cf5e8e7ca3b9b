/*
 * Grid adapter that shows each PkgBundleItem as a name and an icon. setItems stores the list, runs
 * the status checker over it and refreshes the grid. getView reuses rows through a tagged view
 * holder and hands icon loading to the shared ImageLoader at a fixed square size.
 */
package net.dx.cye.homepage;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.dx.groupshare.R;
import net.dx.cye.bean.PkgBundleItem;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.ApkStatusChecker;

public class FootGridAdapter extends BaseAdapter {

	Context context;
	
	LayoutInflater inflater;
	
	List<PkgBundleItem> items;
	
	ImageLoader imageLoader;
	
	ItemViewHolder holder;
	
	/**
	 * Built once per adapter and given every new list in setItems.
	 */
	ApkStatusChecker itemCache;
	
	public FootGridAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context);
		itemCache = new ApkStatusChecker(context);
	}
	
	public void setItems(List<PkgBundleItem> items){
		this.items = items;
		itemCache.checkStatuses(items);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Before setItems is first called the list is null, and the grid shows no rows.
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows are not told apart by id; every position returns 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// views are cached in a holder stored as the tag.
		if(convertView == null){
			holder = new ItemViewHolder();
			convertView = (LinearLayout)inflater.inflate(R.layout.activity_main_footview_gridview_item, null);
			holder.name = (TextView)convertView.findViewById(R.id.footview_gridview_name);
			holder.icon = (ImageView)convertView.findViewById(R.id.footview_gridview_item);
			convertView.setTag(holder);
		}else{
			holder = (ItemViewHolder)convertView.getTag();
		}
		
		PkgBundleItem item = items.get(position);
		holder.name.setText(item.appName);
		// Width and height read the same dimension, so the icon is loaded square.
		int width = (int) context.getResources().getDimension(R.dimen.wh_item_icon);
		int height = (int) context.getResources().getDimension(R.dimen.wh_item_icon);
		imageLoader.displayImageInto(item.icon_url,holder.icon,width, height, R.drawable.default_image);
		return convertView;
	}
	
	class ItemViewHolder{
		TextView name;
		ImageView icon;
	}
	
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored here instead of being passed to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}

}
