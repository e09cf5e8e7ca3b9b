/*
 * Base expandable-list adapter in which each group is an owner's FileInfoBean and each child row
 * is a slice of up to four of that owner's files, which subclasses draw as a grid. Group rows come
 * from files. Child rows are partitioned lazily by getChildLists and cached per group, along with
 * per-row adapters and grid views, in maps that setFiles clears. Selection is read from the
 * activity's selected-file map. Each notifyDataSetChanged also shows or hides the activity's
 * bottom bar depending on whether any group exists.
 */
package net.dx.cye.file.shared;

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
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.Logger;

public abstract class FileExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * TAG is static but is reassigned in every constructor to the runtime class's simple name, so
	 * it holds the name of whichever subclass was built last.
	 */
	public static String TAG;

	protected Context context;

	public SharedFileActivity activity;

	/**
	 * Group whose last row was bound most recently; -1 means none.
	 */
	public int currentGroup = -1;

	protected List<FileInfoBean> files;

	protected LayoutInflater inflater;

	/**
	 * childLists maps a group position to that group's files cut into rows. childAdapters maps a
	 * group and then a row to that row's adapter. Both are keyed by position, so they only match
	 * the list they were built from.
	 */
	protected Map<Integer, List<List<FileInfoBean>>> childLists;
	protected Map<Integer, Map<Integer, Adapter>> childAdapters;
	protected Map<Integer, GridView> gridViews; // 存储当前显示的视图列表

	protected View.OnTouchListener touchListener;
	protected CompoundButton.OnCheckedChangeListener checkedListener;

	@SuppressLint("UseSparseArrays")
	public FileExpandableAdapter(Context context, View.OnTouchListener touchListener, CompoundButton.OnCheckedChangeListener checkedListener) {
		TAG = this.getClass().getSimpleName();
		this.context = context;
		// The context must be a SharedFileActivity; the cast throws otherwise.
		this.activity = (SharedFileActivity)this.context;
		this.inflater = LayoutInflater.from(this.context);
		this.touchListener = touchListener;
		this.checkedListener = checkedListener;

		childLists = new HashMap<Integer, List<List<FileInfoBean>>>();
		childAdapters = new HashMap<Integer, Map<Integer, Adapter>>();
		gridViews = new HashMap<Integer, GridView>();
	}

	public void setFiles(List<FileInfoBean> files) {
		// Caches are cleared before the swap because their keys are positions into the old list.
		clearCaches();
		this.files = files; // 重置分组列表
		this.notifyDataSetChanged(); // 更新UI
	}

	@Override
	public void notifyDataSetChanged() {
		Logger.e(TAG, "notifyDataSetChanged(changeBottomLayoutVisibility)");
		// A null or empty list gives zero groups, which hides the bottom bar.
		activity.setBottomVisibility(getGroupCount() == 0 ? View.GONE : View.VISIBLE);
		super.notifyDataSetChanged();
	}

	private void clearCaches(){
		childLists.clear();
		childAdapters.clear();
		gridViews.clear();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildItem(groupPosition, childPosition);
	}

	public FileInfoBean getChildItem(int groupPosition, int childPosition) {
		FileInfoBean group = getGroupItem(groupPosition);
		// childPosition here indexes the owner's flat file list, not the partitioned rows returned
		// by getChildLists.
		return group == null ? null : group.getChildList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Toggles the cell's checkbox, reports the file to the activity, then recounts the checked
	 * files in the group. A full redraw happens only when the count is all, zero or one short of
	 * all, the counts at which the group's all-checked box can flip. With 5 files: checking the
	 * fifth gives 5 == 5, a redraw; unchecking one from full gives 4 == 5 - 1, a redraw; going
	 * from 2 to 3 gives no redraw.
	 */
	public void onChildClicked(int groupPosition, ViewHolder holder, FileInfoBean file) {
		holder.checkBox.toggle();
		activity.onFileChecked(file, holder); // 更新点击数据
		List<FileInfoBean> childs = getGroupItem(groupPosition).getChildList();
		int childCount = childs.size() ;
		int childsCheckedCount = countChecked(childs);
		if (childsCheckedCount == childCount) { // 本组已全部选中
			Logger.e(TAG, "gridItemClick(childsCheckedCount == childsCount)");
			notifyDataSetChanged();
		} else if (childsCheckedCount == 0 || childsCheckedCount == (childCount - 1)) {
			Logger.e(TAG, "gridItemClick(childsCheckedCount == 0 || childsCheckedCount == childsCount - 1)");
			notifyDataSetChanged();
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<List<FileInfoBean>> childLists = getChildLists(groupPosition);
		// Counts rows, not files, and is 0 when the group is missing.
		return childLists == null ? 0 : childLists.size();
	}

	public List<List<FileInfoBean>> getChildLists(int groupPosition) {
		List<List<FileInfoBean>> childList = childLists.get(groupPosition);
		// Rows are partitioned once per group and cached. A null group caches nothing, so it is
		// tried again on the next call.
		if (childList == null) {
			FileInfoBean group = getGroupItem(groupPosition);
			if (group != null) {
				childList = FileUtils.partition(group.getChildList(), 4);
				childLists.put(groupPosition, childList);
			}
		}
		return childList;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupItem(groupPosition);
	}

	public FileInfoBean getGroupItem(int groupPosition) {
		// Returns null only when there are no groups; any other out-of-range position throws from
		// List.get.
		return getGroupCount() == 0 ? null : files.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they do not survive a reload.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	abstract public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent);

	@Override
	abstract public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent);

	public boolean isGroupAllChecked(FileInfoBean file) {
		List<FileInfoBean> childs = file.getChildList();
		int count = childs.size();
		// An empty group is reported as not all-checked, so its group checkbox stays clear.
		boolean isAllChecked = count == 0 ? false : count == countChecked(childs);
		Logger.e(TAG, "isAllChecked4Group(" + file.getName() + ") " + isAllChecked);
		return isAllChecked;
	}

	/**
	 * Counts each child whose id is in the activity's selected map; repeated ids each add one.
	 */
	public int countChecked(List<FileInfoBean> childs) {
		int count = 0;
		Map<String, FileInfoBean> selectedFileIds = activity.getSelectedFiles();
		for (FileInfoBean child : childs) {
			if (selectedFileIds.containsKey(child.getId())) {
				count++;
			}
		}
		Logger.e(TAG, "childsCheckedCount() " + count + " / " + childs.size());
		return count;
	}

	class GroupViewHolder {
		TextView titleView;
		TextView countView;
		CheckBox checkBox;
		ImageView dividerView;
		ImageView marginView;
	}

}
