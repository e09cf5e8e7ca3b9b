/*
 * Base list adapter that binds each item of a list into one fixed layout. getView gets a
 * ViewHolder, which inflates the layout only when no recycled row is given. It then calls the
 * subclass's bindView with the holder, the position and the item, and returns the holder's root
 * view as the row.
 */
package net.dx.widget.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ItemListAdapter2<T> extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Passed to ViewHolder.get for every row, so all rows share one layout.
     */
    protected final int layoutResId;
    protected List<T> items;

    public ItemListAdapter2(Context context, int layoutResId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.layoutResId = layoutResId;
    }

    public ItemListAdapter2(Context context, List<T> items, int layoutResId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.layoutResId = layoutResId;

        this.items = items;
    }

    /**
     * With notifyChanged false, the list shows the new items only after a later notify, which
     * allows several updates to be batched.
     */
    public void setItems(List<T> items, boolean notifyChanged) {
        this.items = items;
        if (notifyChanged)
            this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for every position while no list is set, matching the zero count.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = obtainHolder(convertView, parent, position);
        bindView(holder, position, getItem(position));
        return holder.getConvertView();
    }


    private ViewHolder obtainHolder(View convertView, ViewGroup parent, int position) {
        return ViewHolder.get(context, convertView, parent, layoutResId,
                position);
    }

    public abstract void bindView(ViewHolder holder, int position, T obj);

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is dropped rather than handed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
