/*
 * Expandable list adapter for the photo picker. Each group is a FileInfoBean whose child list
 * holds photos, and each child row of the list is a GridView showing one slice of those photos.
 * Rows, per-row grid adapters and grid views are cached by position, and setData clears all three
 * caches. Tap handling flows from ChildItemClickListener into onChildItemClicked, which tells the
 * activity and refreshes the group headers when needed. Checked state is never stored here: it is
 * always read from the activity's selected-files map by file id.
 */
package net.dx.cye.file.choice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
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
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.Logger;

public class ChoiceGroupAdapter extends BaseExpandableListAdapter {
	public static final String TAG = ChoiceGroupAdapter.class.getSimpleName();
	
	public Context context;
	/**
	 * Obtained by casting the constructor's context, so the adapter must be built with a
	 * ChoiceFileActivity or the constructor throws ClassCastException.
	 */
	public ChoiceFileActivity activity;

	private List<FileInfoBean> fileList;
	private View.OnTouchListener touchListener;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private LayoutInflater inflater;
	
	/**
	 * The adapter of the row bound most recently by bindChildGrid. It is overwritten on every
	 * bind.
	 */
	public ChoicePhotoAdapter currentChildAdapter;
	/**
	 * Set when the last row of a group is bound. It is -1 until a group's last row has been bound.
	 */
	public int expandedGroup = -1;
	
	/**
	 * Maps a group position to that group's photos split into rows.
	 */
	public Map<Integer, List<List<FileInfoBean>>> childRowsCache; //文件组的图片缓存
	/**
	 * Maps group position, then row index, to the ChoicePhotoAdapter for that row.
	 * onChildItemClicked reads tapped files from here.
	 */
	public Map<Integer, Map<Integer, Adapter>> gridAdapterCache;
	public Map<Integer, GridView> gridViewCache;

	@SuppressLint("UseSparseArrays")
	public ChoiceGroupAdapter(Context context, View.OnTouchListener clickListener, CompoundButton.OnCheckedChangeListener checkedListener) {
		this.context = context;
		this.activity = (ChoiceFileActivity)this.context;
		this.inflater = LayoutInflater.from(this.context);
		this.touchListener = clickListener;
		this.checkedListener = checkedListener;

		this.childRowsCache = new HashMap<>();
		this.gridAdapterCache = new HashMap<>();
		this.gridViewCache = new HashMap<>();
	}

	/**
	 * Caches are cleared before the new list is installed. They are keyed only by position, so
	 * they would otherwise serve rows and adapters built from the old data.
	 */
	public void setData(List<FileInfoBean> data) {
		this.clearCaches();
		this.fileList = data;
		this.notifyDataSetChanged();
	}

	private void clearCaches() {
		this.childRowsCache.clear();
		this.gridAdapterCache.clear();
		this.gridViewCache.clear();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	/**
	 * childPosition indexes the group's flat child list here, not the row list that
	 * getChildrenCount counts.
	 */
	public FileInfoBean getChildItem(int groupPosition, int childPosition) {
		FileInfoBean item = getGroupItem(groupPosition);
		return item == null ? null : item.getChildList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	@SuppressLint({"InflateParams", "UseSparseArrays"})
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Logger.d(TAG, "getChildView() groupPosition:childPosition " + groupPosition + ":" + childPosition);
		// Every child view is a GridView from listitem_file_child_gridview. Recycled views are
		// rebound rather than re-inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_file_child_gridview, null);
		}

		bindChildGrid(groupPosition, childPosition, convertView);

		if (isLastChild) {
			expandedGroup = groupPosition;
		}
		return convertView;
	}

	/** 绑定子项资源 */
	@SuppressLint("UseSparseArrays")
	protected void bindChildGrid(int groupPosition, int childPosition, View convertView) {
		final GridView gridView = (GridView) convertView;
		// Creates the group's adapter map on first use. A row adapter is built once from
		// getChildRows and then reused for every later bind of that row.
		Map<Integer, Adapter> adapters = gridAdapterCache.get(groupPosition);
		if (adapters == null) {
			adapters = new HashMap<>();
			gridAdapterCache.put(groupPosition, adapters);
		}
		currentChildAdapter = (ChoicePhotoAdapter) adapters.get(childPosition);
		if (currentChildAdapter == null) {
			currentChildAdapter = new ChoicePhotoAdapter(context);

			List<List<FileInfoBean>> childGroups = getChildRows(groupPosition);
			List<FileInfoBean> rowList = childGroups.get(childPosition);
			currentChildAdapter.setItems(rowList);

			adapters.put(childPosition, currentChildAdapter);
		}

		ListAdapter preAdapter = gridView.getAdapter();
		// The adapter is set again when the grid has none, when this group is not the one last
		// fully bound, or when the grid holds a different row's adapter. A recycled grid therefore
		// never shows another row's photos.
		if (preAdapter == null || expandedGroup != groupPosition || preAdapter != currentChildAdapter) {
			gridView.setAdapter(currentChildAdapter);
		}
		
		// A new listener is attached on each bind because a recycled grid may previously have
		// served a different group or row.
		gridView.setOnItemClickListener(new ChildItemClickListener(this, groupPosition, childPosition));
		// The key is the row index alone, so the same row index in another group replaces this
		// entry. onChildItemClicked reads the item from gridAdapterCache by group and row instead.
		gridViewCache.put(childPosition, gridView);
	}

	/**
	 * The checkbox toggles before the activity is notified, so onFileChecked sees the new visual
	 * state. The file comes from the cached row adapter at the tapped position within the row.
	 */
	final void onChildItemClicked(ViewHolder holder, int groupPosition, int childPosition, int position) {
		holder.checkBox.toggle();
		FileInfoBean file = (FileInfoBean) gridAdapterCache.get(groupPosition).get(childPosition).getItem(position);
		
		activity.onFileChecked(file, holder);
		
		final List<FileInfoBean> childs = getGroupItem(groupPosition).getChildList();
		final int childsCount = childs.size(); //组内子项数量
		// The header is refreshed only when the checked count crosses an edge. For a group of 5,
		// reaching 5 refreshes, as do dropping to 4 (5-1) and dropping to 0. Going from 2 to 3
		// does not refresh.
		final int childsCheckedCount = countCheckedChildren(childs);
		
		if(childsCheckedCount == childsCount) {
			Logger.e(TAG, "onItemClick(updateGroupView) childsCheckedCount:" + childsCheckedCount + "== childsCount:" + childsCount);
			notifyDataSetChanged();
		} else if( childsCheckedCount==0 || childsCheckedCount==childsCount-1) {
			Logger.e(TAG, "onItemClick(updateGroupView) childsCheckedCount==0 || " + childsCheckedCount+"=="+childsCount+"-1");
			notifyDataSetChanged();
		}
	}
	
	
	@Override
	public int getChildrenCount(int groupPosition) {
		List<List<FileInfoBean>> childRows = getChildRows(groupPosition);
		return childRows == null ? 0 : childRows.size();
	}

	/** 把组内的图片分成多行显示 */
	public List<List<FileInfoBean>> getChildRows(int groupPosition) {
		// Rows are computed once per group and cached. A null group item leaves the cache
		// untouched and returns null.
		List<List<FileInfoBean>> childRows = childRowsCache.get(groupPosition);
		if (childRows == null) {
			FileInfoBean item = getGroupItem(groupPosition);
			if (item != null) {
				childRows = FileUtils.partition(item.getChildList(), 4);
				childRowsCache.put(groupPosition, childRows);
			}
		}
		return childRows;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	public FileInfoBean getGroupItem(int groupPosition) {
		// Returns null only when there are no groups. Otherwise the position goes straight to
		// List.get, so an out-of-range index throws.
		return this.getGroupCount() == 0 ? null : this.fileList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.fileList == null ? 0 : this.fileList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		final GroupViewHolder hold;
		if (convertView == null) {
			hold = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.listitem_file_group, null);
			hold.nameView = (TextView) convertView.findViewById(R.id.item_file_group_tv_name);
			hold.countView = (TextView) convertView.findViewById(R.id.item_file_group_tv_count);
			hold.checkBox = (CheckBox) convertView.findViewById(R.id.item_file_group_cb_select);
			hold.checkBox.setOnTouchListener(touchListener);
			hold.checkBox.setOnCheckedChangeListener(checkedListener);
			hold.dividerView = (ImageView) convertView.findViewById(R.id.item_file_group_iv_divider);
			hold.marginView = (ImageView) convertView.findViewById(R.id.item_file_group_iv_margin);
			convertView.setTag(hold);
		} else {
			hold = (GroupViewHolder) convertView.getTag();
		}

		FileInfoBean groupFile = fileList.get(groupPosition);
		// The state tag is reset to false before setChecked, so the shared checked listener sees
		// false during this programmatic change.
		hold.checkBox.setTag(R.id.check_state_tag, false);
		// Header check state is derived each time from the selection map, not kept in the view.
		hold.checkBox.setChecked(isGroupAllChecked(groupFile));
		hold.nameView.setText(groupFile.getName());
		// Group 0 shows no count. Every other group shows its photo total in parentheses.
		if(groupPosition == 0) {
			hold.countView.setText("");
		} else {
			hold.countView.setText("(" + groupFile.getChildList().size() + ")");
		}
		// Carries the group position on the checkbox so the shared listeners can tell which group
		// was touched.
		hold.checkBox.setTag(R.id.check_item_tag, groupPosition);
		hold.dividerView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		hold.marginView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class GroupViewHolder {
		TextView nameView;
		TextView countView;
		CheckBox checkBox;
		ImageView dividerView;
		ImageView marginView;
	}

	/**
	 * Ids are just positions, which stay valid only while the list is not reordered. setData
	 * clears the caches for the same reason.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * 组内所有子项是否都已选中
	 */
	public boolean isGroupAllChecked(FileInfoBean folder) {
		// An empty group is never reported as all checked, because the count must be non-zero.
		final List<FileInfoBean> childs = folder.getChildList();
		final int childsCount = childs.size();
		boolean cl = childsCount != 0 && childsCount == countCheckedChildren(childs);
		Logger.e(TAG, "isAllChecked4Group() " + folder.getName() + " " + cl);
		return cl;
	}
	
	/**
	 * 获取分组下被选择图片个数
	 */
	public int countCheckedChildren(List<FileInfoBean> childs) {
		int count = 0;
		// A child counts as checked when its id is a key in the activity's selected-files map.
		// Duplicate children with the same id each count.
		Map<String, FileInfoBean> selectedFiles = activity.getSelectedFiles();
		for (FileInfoBean file : childs) {
			if (selectedFiles.containsKey(file.getId())) {
				count++;
			}
		}
		Logger.log(TAG, "childsCheckedCount() " + count + " / " + childs.size());
		return count;
	}
}
