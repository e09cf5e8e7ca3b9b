/*
 * Concrete expandable adapter that draws each group as a header with an all-checked checkbox and a
 * file count. Each child row is a GridView backed by a FileAppAdapter over that row's files. Row
 * adapters are made once per group and row and cached in childAdapters. Each bind attaches a
 * GridItemClickListener and records the grid in gridViews. The header checkbox carries the touch
 * and checked-change listeners passed in, with tags that give the group position and whether the
 * change came from a user touch.
 */
package net.dx.cye.file.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.talrolor.utils.Logger;

public class FileGroupAdapter extends FileExpandableAdapter {

	/**
	 * Holds the adapter of the row bound most recently, not one fixed adapter.
	 */
	public FileAppAdapter fileAdapter;

	public FileGroupAdapter(Context context,
			View.OnTouchListener touchListener,
			CompoundButton.OnCheckedChangeListener checkedListener) {
		super(context, touchListener, checkedListener);
	}

	@Override
	@SuppressLint("UseSparseArrays")
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Logger.e(TAG, "getChildView(" + groupPosition + "," + childPosition + "," + isLastChild + ")");
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_child_gridview, null);
		}
		bindGridView(groupPosition, childPosition, convertView);

		if (isLastChild) {
			// Binding a group's last row marks that group current. bindGridView uses this to
			// decide whether a recycled grid needs its adapter set again.
			currentGroup = groupPosition;
		}

		return convertView;
	}

	@SuppressLint("UseSparseArrays")
	protected void bindGridView(int groupPosition, int childPosition, View convertView){
		GridView gridView = (GridView)convertView;
		gridView.setPadding(0, 0, 0, 0);

		Map<Integer, Adapter> adapterMap = childAdapters.get(groupPosition);
		if(adapterMap == null){
			adapterMap = new HashMap<Integer, Adapter>();
			childAdapters.put(groupPosition, adapterMap);
		}

		fileAdapter = (FileAppAdapter)adapterMap.get(childPosition);
		if(fileAdapter == null){
			fileAdapter = new FileAppAdapter(context);

			List<FileInfoBean> files = getChildLists(groupPosition).get(childPosition);
			fileAdapter.setItems(files);
			adapterMap.put(childPosition, fileAdapter);
		}

		ListAdapter adapter = gridView.getAdapter();
		Logger.e(TAG, "currentGroupPosition=" + currentGroup + ",groupPosition=" + groupPosition);
		// Because && binds tighter than ||, the adapter is set when the grid has none, when this
		// group is not current, or when the grid holds another row's adapter. Skipping setAdapter
		// otherwise avoids rebuilding the cells of a row that is already shown.
		if(adapter == null || (adapter != null && currentGroup != groupPosition || adapter != fileAdapter)){
			gridView.setAdapter(fileAdapter);
			Logger.d(TAG, "setAdapter");
		}
		// A listener is made per bind so the click handler knows this grid's group and row.
		gridView.setOnItemClickListener(new GridItemClickListener(this, childPosition, groupPosition));
		// Keyed by row only, so rows of different groups overwrite each other.
		// checkChildrenOfGroup reads whatever grid was bound last.
		gridViews.put(childPosition, gridView);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		Logger.e(TAG, "getGroupView(" + groupPosition + "," + isExpanded + ")");

		GroupViewHolder holder;
		if(convertView == null){
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.listitem_file_group, null);

	        holder.titleView = (TextView)convertView.findViewById(R.id.item_file_group_tv_name);
	        holder.countView = (TextView)convertView.findViewById(R.id.item_file_group_tv_count);
	        holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_file_group_cb_select);
	        holder.checkBox.setOnTouchListener(touchListener);
	        holder.checkBox.setOnCheckedChangeListener(checkedListener);
	        holder.dividerView = (ImageView)convertView.findViewById(R.id.item_file_group_iv_divider);
	        holder.marginView = (ImageView)convertView.findViewById(R.id.item_file_group_iv_margin);

	        convertView.setTag(holder);
		}else{
			holder = (GroupViewHolder)convertView.getTag();
		}

		FileInfoBean file = files.get(groupPosition);

		// The user-change flag is reset to false before setChecked. A listener such as the video
		// fragment's onCheckedChanged acts only when this flag is true, so this update from
		// binding does not reselect the whole group.
		holder.checkBox.setTag(R.id.check_state_tag, false);
		holder.checkBox.setChecked(isGroupAllChecked(file));
		// The title is the owner's name with a fixed suffix. The count is the owner's total files,
		// not rows.
		holder.titleView.setText(file.getName() + "的共享");
		holder.countView.setText("(" + file.getChildList().size() + ")");
		// The group position on the checkbox lets the touch and checked listeners find the group's
		// bean.
		holder.checkBox.setTag(R.id.check_item_tag, groupPosition);

		// The divider and margin are shown only while the group is expanded.
		holder.dividerView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		holder.marginView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		return convertView;
	}

}
