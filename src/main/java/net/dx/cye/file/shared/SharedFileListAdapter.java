/*
 * Expandable list adapter for shared files, grouped by owner; each group bean holds its child file
 * beans. Child rows show name, size, share time, a check box and an icon chosen by mime type.
 * Selection lives in the activity's selected-files map, keyed by file id, and drives both the row
 * check boxes and the group check boxes. Files from other devices get their paths rebuilt from the
 * activity's remote-id-to-path map before thumbnails load. setGroups supplies the data, and each
 * refresh also shows or hides the activity's bottom bar.
 */
package net.dx.cye.file.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileManager;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;
import net.daltarix.utils.ImageLoader;

public class SharedFileListAdapter extends BaseExpandableListAdapter {
	public static final String TAG = SharedFileListAdapter.class.getSimpleName();
	public Context context;
	private List<FileInfoBean> groups;// 每组文件详细信息
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	public SharedFileActivity activity;
	private Map<String, FileInfoBean> checkedItems;
	private View.OnTouchListener touchListener;
	private CheckBox.OnCheckedChangeListener checkedListener;
	private Map<String, String> remoteIdToPath;

	public SharedFileListAdapter(Context context,
			View.OnTouchListener l, CompoundButton.OnCheckedChangeListener listener) {
		// The context must be a SharedFileActivity, or these casts throw ClassCastException. The
		// selected map and the path map are fetched once here, when the adapter is built.
		this.checkedItems = ((SharedFileActivity) context)
				.getSelectedFiles();
		this.remoteIdToPath = ((SharedFileActivity) context)
				.getUserIps();
		this.context = context;
		this.imageLoader = ImageLoader.getInstance(this.context);
		// default_image is set as the loader's placeholder here. PHOTO, VIDEO and APP rows
		// override it per call with file_thumb_default.
		this.imageLoader.setLoadingPlaceholder(R.drawable.default_image,
				R.drawable.default_image);
		this.activity = ((SharedFileActivity) this.context);
		this.inflater = LayoutInflater.from(this.context);
		this.touchListener = l;
		this.checkedListener = listener;
	}

	public void setGroups(List<FileInfoBean> groups) {
		this.groups = groups;

		// Assigning groups alone does not redraw the list; the override below also updates the
		// bottom bar.
		notifyDataSetChanged();
	}

	// 更新布局控件状态
	@Override
	public void notifyDataSetChanged() {
		Logger.e(TAG, "notifyDataSetChanged(changeBottomLayoutVisibility)");
		// The bottom bar hides when there are no groups, which includes a null list. This runs
		// before the base notify so the bar matches the data the list is about to draw.
		this.activity.setBottomVisibility(getGroupCount() == 0 ? View.GONE
				: View.VISIBLE);
		super.notifyDataSetChanged();
	}

	// 指定文件已被选中
	public boolean isItemChecked(FileInfoBean fileInfoBean) {
		// Selection is matched by file id, so two beans with the same id count as one selection.
		return this.checkedItems.containsKey(fileInfoBean.getId());
	}

	// 文件大小转换成字符串显示
	public String formatFileSize(long sizeBytes) {
		return StringUtil.formatFileSize(sizeBytes);
	}

	// 文件时间转换成字符串显示
	public String formatDate(long timeMillis) {
		return DateUtil.formatTimestamp(timeMillis, DateUtil.FORMAT_DATE_MINUTE);
	}

	// 本机文件直接使用原路径, 其他人的文件转换为对应的路径
	public String resolvePath(FileInfoBean fileInfoBean) {
		// File path.
		String filePath = fileInfoBean.getFilePath();
		String remoteId = fileInfoBean.getRemoteId();
		// A remote id equal to the app package name marks a file on this device, and its path is
		// used as is. Otherwise the owner's path is looked up; a remote id missing from the map
		// passes null as the user path to buildRemotePath.
		if (!AppConfig.APP_PACKAGE_NAME.equals(remoteId)) {
			String userPath = remoteIdToPath.get(remoteId);
			return FileManager.buildRemotePath(userPath, filePath);
		}
		return filePath;
	}

	// 根据父节点的位置和子节点的位置返回子节点完整的数据
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildBean(groupPosition, childPosition);
	}

	public FileInfoBean getChildBean(int groupPosition, int childPosition) {
		return this.getChildList(groupPosition).get(childPosition);
	}

	// 根据父节点的位置和子结点的位置返回子节点的ID
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, in line with hasStableIds returning false.
		return childPosition;
	}

	// 根据指定的父节点位置和子节点位置返回子节点视图, 将所有数据以子节点view的形式展现
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Logger.e(TAG, "getChildView(" + groupPosition + "," + childPosition
				+ "," + isLastChild + ")");
		ViewHolder holder;
		// Rows are inflated and their views looked up only once. Recycled rows reuse the holder
		// stored in their tag.
		if (null == convertView) {
			convertView = this.inflater.inflate(R.layout.listitem_file_child,
					null);
			holder = new ViewHolder();
			holder.iconView = ((ImageView) convertView
					.findViewById(R.id.item_file_child_iv_thumb));
			holder.titleView = ((TextView) convertView
					.findViewById(R.id.item_file_child_tv_name));
			holder.subtitleView = ((TextView) convertView
					.findViewById(R.id.item_file_child_tv_size));
			holder.timeView = ((TextView) convertView
					.findViewById(R.id.item_file_child_tv_time));
			holder.checkBox = ((CustomCheckBox) convertView
					.findViewById(R.id.item_file_child_cb_select));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 子结点数据
		FileInfoBean bean = getChildBean(groupPosition, childPosition);
		// 设置文件名
		holder.titleView.setText(bean.getName());
		// 设置文件大小
		holder.subtitleView.setText(formatFileSize(bean.getSize()));
		// 设置文件共享时间
		holder.timeView.setText(formatDate(bean.getTime()));
		// 设置是否被选中
		holder.checkBox.setChecked(Boolean.valueOf(isItemChecked(bean)));

		// Only APP, VIDEO and PHOTO files load a real thumbnail from the resolved path. Other
		// known types get a fixed icon, and any remaining type falls to the generic document icon.
		switch (bean.getMime()) {
		case APP:
		case VIDEO:
		case PHOTO:
			imageLoader.displayImage(resolvePath(bean), holder.iconView,
					R.drawable.file_thumb_default);
			break;
		case MUSIC:
			holder.iconView.setImageResource(R.drawable.file_thumb_music);
			break;
		case TXT:
			holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
			break;
		case WORD:
			holder.iconView
					.setImageResource(R.drawable.file_thumb_document_word);
			break;
		case EXCEL:
			holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
			break;
		case PPT:
			holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
			break;
		case PDF:
			holder.iconView.setImageResource(R.drawable.file_thumb_document_pdf);
			break;
		case ZIP:
			holder.iconView.setImageResource(R.drawable.file_thumb_zip);
			break;
		default:
			holder.iconView
					.setImageResource(R.drawable.file_thumb_document_other);
			break;
		}

		return convertView;
	}

	public int getCheckedChildCount(int groupPosition) {
		int numCheckedChildren = 0;
		// The selected map is fetched from the activity on each call. isItemChecked instead uses
		// the reference stored in the constructor.
		Map<String, FileInfoBean> selectedFiles = this.activity.getSelectedFiles();
		for (FileInfoBean child : getChildList(groupPosition)) {
			// Counts the group's children whose id is selected. For example, 5 children with 3 ids
			// in the map gives 3.
			if (selectedFiles.containsKey(child.getId())) {
				numCheckedChildren++;
			}
		}

		Logger.e(TAG, "getChildrenCheckedCount(" + groupPosition + ") "
				+ numCheckedChildren + " / "
				+ getChildList(groupPosition).size());
		return numCheckedChildren;
	}

	// 返回指定分组里面的孩子
	public List<FileInfoBean> getChildList(int groupPosition) {
		FileInfoBean bean = getGroupBean(groupPosition);
		// A missing group yields an empty list rather than null, so counts and loops see zero
		// children.
		return bean == null ? new ArrayList<FileInfoBean>() : bean
				.getChildList();
	}

	// 获取指定分组里面孩子的数量
	@Override
	public int getChildrenCount(int groupPosition) {
		return this.getChildList(groupPosition).size();
	}

	// 根据所在的位置获取父节点数据
	@Override
	public Object getGroup(int groupPosition) {
		return getGroupBean(groupPosition);
	}

	// 根据分组获取结点FileInfoBean
	public FileInfoBean getGroupBean(int groupPosition) {
		// Returns null only when there are no groups. A position past the end of a non-empty list
		// still throws from List.get.
		return getGroupCount() == 0 ? null : groups.get(groupPosition);
	}

	// 获取父节点个数
	@Override
	public int getGroupCount() {
		return this.groups == null ? 0 : this.groups.size();
	}

	// 根据分组的位置获得父节点的id
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// 显示所有的父节点(分组)
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (null == convertView) {
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.listitem_file_group, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.item_file_group_tv_name);
			holder.countView = (TextView) convertView
					.findViewById(R.id.item_file_group_tv_count);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.item_file_group_cb_select);
			holder.checkBox.setOnTouchListener(touchListener);
			holder.checkBox.setOnCheckedChangeListener(checkedListener);

			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		// Reads groups directly, so this is only valid while at least one group exists.
		FileInfoBean bean = groups.get(groupPosition);

		// check_state_tag is reset before setChecked, which calls the attached
		// OnCheckedChangeListener when the state changes; that listener sees the reset flag.
		holder.checkBox.setTag(R.id.check_state_tag, Boolean.valueOf(false));
		holder.checkBox.setChecked(this.isGroupAllChecked(groupPosition));
		holder.nameView.setText(bean.getName() + "的共享");
		holder.countView.setText("(" + bean.getChildList().size() + ")");
		holder.checkBox.setTag(R.id.check_item_tag, groupPosition);

		return convertView;
	}

	// 自定义组ViewHolder
	static class GroupViewHolder {
		TextView nameView;
		TextView countView;
		CheckBox checkBox;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which shift when the groups change, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// 判断指定分组是否全选
	public boolean isGroupAllChecked(int groupPosition) {
		int numChildren = getChildrenCount(groupPosition);
		// An empty group is never all checked. For example, 4 children with 4 selected gives true,
		// and 0 children gives false whatever is selected.
		boolean isAllChecked = numChildren != 0 && numChildren == getCheckedChildCount(groupPosition);

		Logger.e(TAG, "isAllChecked4Group(" + groupPosition + ") " + isAllChecked);
		return isAllChecked;
	}
}
