/*
 * Base list adapter that keeps a working copy of a data list and leaves building each row to
 * subclasses. setItems keeps the caller's list as sourceItems, copies its contents into items and
 * refreshes the view. getCount, getItem and getItemId all read from that copy, so later changes to
 * the caller's list show only after setItems is called again. ViewHolder gathers common row
 * widgets so subclasses can reuse them across getView calls.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talrolor.utils.Logger;

/**
 * 自主创建的的ListAdapter基类
 * 
 */
public abstract class BaseListAdapter<TypeData> extends BaseAdapter {
	public static class ViewHolder {
		public TextView subtitleView;
		public TextView titleView;
		public ImageView thumbView;
		public ImageView iconView;
		public TextView priceView;
		public Button actionButton;
		public CheckBox checkBox;
		public TextView statusView;
		public TextView timeView;
		public ProgressBar progressBar;
	}

	public Context context;
	protected LayoutInflater inflater;
	protected List<TypeData> items = new ArrayList<TypeData>();
	protected List<TypeData> sourceItems;
	public View headerView;
	public String className;
	public int selectedPosition = 0;

	/**
	 * This constructor leaves headerView and className null; only the two-argument one sets them.
	 */
	public BaseListAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public BaseListAdapter(Context context, View headerView) {
		this.context = context;
		this.headerView = headerView;
		inflater = LayoutInflater.from(this.context);
		className = getClass().getSimpleName();
	}

	/**
	 * 数据源赋值
	 * 
	 * @param value
	 */
	public void setItems(List<TypeData> value) {
		sourceItems = value;
		items.clear();
		if (sourceItems != null) {
			items.addAll(sourceItems);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public final Object getItem(int position) {
		// A position outside the list is logged and turned into null instead of being thrown to
		// the caller.
		try {
			return items == null ? null : items.get(position);
		} catch (Exception e) {
			Logger.error("JBaseAdapter", e.toString());
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position itself serves as the id.
		return items == null ? 0 : position;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed on to the base class.
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}

	@Override
	public abstract View getView(int position, View view, ViewGroup parent);
}
