/*
 * Expandable list adapter for shared videos. Each child row is a GridView of VideoAdapter cells,
 * cached per group and child position in the inherited childAdapters map and built on first bind
 * from getChildLists. getChildView binds the grid and records currentGroup after a group's last
 * child; bindGridView swaps the grid's adapter only when it is missing, stale or from another
 * group. Group rows show the owner's name, the file count and a check box checked when the group
 * is fully selected.
 */
package net.dx.cye.file.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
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

public class VideoGroupAdapter extends FileExpandableAdapter {

	public VideoAdapter videoAdapter;
	
	
	public VideoGroupAdapter(Context context,
			android.view.View.OnTouchListener touchListener,
			android.widget.CheckBox.OnCheckedChangeListener checkedListener) {
		super(context, touchListener, checkedListener);
	}

	// 根据指定的父节点位置和子节点位置返回子节点视图
	@SuppressLint("UseSparseArrays")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		Logger.e(TAG, "getChildView(" + groupPosition + "," + childPosition
				+ "," + isLastChild + ")");
		if (null == convertView) {
			convertView = inflater.inflate(
					R.layout.listitem_file_child_gridview, null);
		}
		this.bindGridView(groupPosition, childPosition, convertView);

		// currentGroup changes only once a group's last child is bound. Binding a row of another
		// group afterwards therefore forces setAdapter on the recycled grid.
		if (isLastChild) {
			this.currentGroup = groupPosition;
		}

		return convertView;
	}

	// 加载gridView的数据
	@SuppressLint("UseSparseArrays")
	protected void bindGridView(int groupPosition, int childPosition, View convertView) {
		
		GridView gridView = (GridView) convertView;
		
		// 所有组及对应的videoAdapter
		Map<Integer, Adapter> child = this.childAdapters.get(groupPosition);
		// Each group's adapter map is made on first need, so a group only holds adapters for rows
		// that were bound.
		if (child == null) {
			child = new HashMap<Integer, Adapter>();
			
			this.childAdapters.put(groupPosition, child);
		}
		
		// The public videoAdapter field is replaced on every bind and holds the adapter of the
		// latest bound row.
		videoAdapter = (VideoAdapter) child.get(childPosition);
		if (videoAdapter == null) {
			// 初始化videoAdapter
			videoAdapter = new VideoAdapter(context);
			
			// The child list is taken only when the adapter is first made. A cached adapter keeps
			// showing that list.
			List<FileInfoBean> items = getChildLists(groupPosition).get(childPosition);
			videoAdapter.setItems(items);
			
			child.put(childPosition, videoAdapter);
		}
		ListAdapter gridAdapter = gridView.getAdapter();
		// Calling setAdapter resets the grid, so it is skipped when a recycled grid already shows
		// this adapter for this group.
		if ((gridAdapter == null) || (currentGroup != groupPosition)
				|| (gridAdapter != videoAdapter)) {
			
			gridView.setAdapter(this.videoAdapter);
		}
		
		// The listener is replaced on each bind since a recycled grid may now stand for another
		// group and child.
		gridView.setOnItemClickListener(new SharedFileItemClickListener(this, childPosition, groupPosition));
		// gridViews is keyed by child position alone, so a later group's grid at the same index
		// replaces the earlier entry.
		gridViews.put(childPosition, gridView);
		
	}
	
	
	// 更新布局控件状态
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		GroupViewHolder holder;
		
		if (null == convertView) {
			holder = new GroupViewHolder();
			
			convertView = inflater.inflate(R.layout.listitem_file_group, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.item_file_group_tv_name);
			holder.countView = (TextView) convertView.findViewById(R.id.item_file_group_tv_count);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_group_cb_select);
			holder.checkBox.setOnTouchListener(touchListener);
			holder.checkBox.setOnCheckedChangeListener(checkedListener);

			holder.dividerView = (ImageView) convertView.findViewById(R.id.item_file_group_iv_divider);
			holder.marginView = (ImageView) convertView.findViewById(R.id.item_file_group_iv_margin);
			
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		
		FileInfoBean bean = files.get(groupPosition);
		
		// check_state_tag is reset before setChecked, which calls the attached
		// OnCheckedChangeListener when the state changes; the group position is stored afterwards
		// for that listener to read.
		holder.checkBox.setTag(R.id.check_state_tag, Boolean.valueOf(false));
		holder.checkBox.setChecked(this.isGroupAllChecked(bean));
		holder.titleView.setText(bean.getName() + "的共享");
		holder.countView.setText("(" + bean.getChildList().size() + ")");
		holder.checkBox.setTag(R.id.check_item_tag, groupPosition);
		
		// The divider and margin show only while the group is expanded.
		holder.dividerView.setVisibility(isExpanded ? View.VISIBLE: View.GONE);
		holder.marginView.setVisibility(isExpanded ? View.VISIBLE: View.GONE);
		
		return convertView;
	}

}
