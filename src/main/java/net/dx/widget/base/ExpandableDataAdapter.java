/*
 * Base for expandable list adapters that keep a list of groups and a parallel list of child lists,
 * indexed by group position. Subclasses supply only the group and child views. Counts, lookups and
 * ids come from the two lists, with ids equal to positions. setData swaps both lists and tells the
 * list to redraw.
 */
package net.dx.widget.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * 可扩展数据适配器
 */
public abstract class ExpandableDataAdapter<T> extends BaseExpandableListAdapter {
    /**
     * Static, so each new adapter instance overwrites it with its own class's simple name.
     */
    public static String tag = "";
    protected Context context = null;
    protected LayoutInflater inflater = null;
    protected List<T> groups = null;
    protected List<List<T>> children = null;

    private void init(Context context) {
        tag = getClass().getSimpleName();
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public ExpandableDataAdapter(Context context) {
        init(context);
    }

    public ExpandableDataAdapter(Context context, List<T> groups, List<List<T>> children) {
        init(context);
        this.groups = groups;
        this.children = children;
    }

    /**
     * Stores both lists by reference, so later outside edits to them appear after the next notify.
     */
    public void setData(List<T> groups, List<List<T>> children) {
        this.groups = groups;
        this.children = children;
        this.notifyDataSetChanged();
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        // Assumes children holds an entry for groupPosition, since the two lists run in parallel.
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    /**
     * Each group reports the size of its matching children list. A null children list counts as
     * empty.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // A non-null children list must hold a list at every group index, including empty ones, or
        // get(groupPosition) fails.
        return this.children == null ? 0 : this.children.get(groupPosition).size();
    }

    @Override
    public T getGroup(int groupPosition) {
        // Returns null for any position while no group list is set, matching the zero group count.
        return this.groups == null ? null : this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups == null ? 0 : this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Ignores a null observer instead of passing it on to the base class.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
