/*
 * Abstract list adapter over a List<T>, with an inflater built from the given context. Subclasses
 * write only getView. A null list counts as empty: getCount returns 0 and getItem returns null.
 * setItems swaps the list and calls notifyDataSetChanged so attached views redraw, and an item's
 * id is its position.
 */
package net.dx.widget.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter<T> extends BaseAdapter {
	/**
	 * Static, so all adapters share it, and it holds the class name of whichever adapter was
	 * constructed last.
	 */
	public static String adapterName = "";

	private void init(Context mContext) {
		adapterName = getClass().getSimpleName();
		this.context = mContext;
		inflater = LayoutInflater.from(this.context);
	}
	public ItemListAdapter(Context mContext){
		init(mContext);
	}
	public ItemListAdapter(Context mContext, List<T> mItems) {
		init(mContext);
		this.items = mItems;
	}
	
	public void setItems(List<T> items){
		this.items = items;
		this.notifyDataSetChanged();
	}

	protected Context context;
	protected List<T> items;

	protected LayoutInflater inflater;

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	/**
	 * A null observer is ignored rather than passed to the superclass.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
