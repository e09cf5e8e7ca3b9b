/*
 * Shows the device's photos as collapsible groups in a floating-group expandable list, and lets
 * the user select whole groups for the hosting ChoiceFileActivity. On view creation, PhotoLoadTask
 * first reads the photos already in the share info. It then queries the media store off the UI
 * thread, sorts the results newest first, and builds a recent group followed by one group per
 * bucket. The UI thread then hands these groups to the adapter and opens the first one. A
 * group-checkbox change runs through onTouch, which sets check_state_tag and enforces the
 * 400-photo cap in share mode, and then through onCheckedChanged, which selects every child and
 * syncs the visible grid cells. expandedGroup tracks the single open group and must match what the
 * list view shows.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.FileUtil.FILE_TYPE;
import net.talrolor.utils.FileUtil.FILE_TYPE_MIME;
import net.talrolor.utils.StorageUtil;
import net.talrolor.utils.Logger;
import net.dx.views.CustomCheckBox;

public class ChoiceFilePhotoFragment extends BaseFragment implements OnTouchListener,  OnCheckedChangeListener,
		OnGroupClickListener {
	public static final String TAG = ChoiceFilePhotoFragment.class.getSimpleName();

	/**
	 * Photos of type PHOTO already in the activity's share info. PhotoLoadTask sets this on its
	 * background thread before calling queryPhotos, which reads it, so queryPhotos cannot run
	 * before the task has assigned it.
	 */
	private List<FileInfoBean> photoList;

	ChoiceFileActivity activity;
	private View rootView;
	private FloatingGroupExpandableListView photoListView;
	private TextView emptyView;
	private View loadingView;

	private ChoiceGroupAdapter adapter;
	private WrapperExpandableListAdapter wrapperAdapter;

    /**
     * Position of the one group this fragment has opened, or -1 when none is open. onGroupClick
     * closes this group before opening another, so at most one group is open at a time.
     */
    private int expandedGroup = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ChoiceFileActivity) getActivity();
		Logger.e(TAG, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choice_file_photo, container, false);

		photoListView = (FloatingGroupExpandableListView) rootView.findViewById(R.id.ft_choice_file_photo_elv_data);
		emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_photo_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_photo, 0, 0);
		loadingView = rootView.findViewById(R.id.ft_choice_file_photo_loading);
		if (activity.shareMode) {
			emptyView.setText("未搜索到可共享的图片！");
		}
		photoListView.setEmptyView(emptyView);
		adapter = new ChoiceGroupAdapter(activity, this, this);
		// The floating-group list view is given this wrapper around the group adapter; the
		// fragment keeps a reference to both.
		wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		photoListView.setAdapter(wrapperAdapter);
		photoListView.setOnGroupClickListener(this);
		photoListView.setOnScrollListener(new PhotoScrollListener(this));

		loadPhotos();

		return rootView;
	}

	private void loadPhotos() {
		// executeOnExecutor is only available from API 11, so older devices fall back to
		// execute(). Newer ones run the task on FileUtils.threadPool.
		if (Build.VERSION.SDK_INT > 10) {
			new PhotoLoadTask().executeOnExecutor(FileUtils.threadPool);
		} else {
			new PhotoLoadTask().execute();
		}
	}

	/**
	 * When force is set, checkChildrenForGroup runs with adapter.expandedGroup. If that equals the
	 * fragment's expandedGroup, the visible cells are unchecked; otherwise they are re-synced from
	 * the selection map. After that, delete reloads from the media store, while the default path
	 * only redraws.
	 */
	public void refresh(boolean delete, boolean force) {
		if (force) {
			checkChildrenForGroup(false, adapter.expandedGroup);
		}
		if (delete) { // 加载
			loadPhotos();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Three cases apply. With nothing open, the clicked group opens. Clicking the open group
	 * closes it. Clicking another group moves the open state, for example from 2 to 5 by closing 2
	 * and opening 5. Returning true consumes the click so the list view does not also toggle the
	 * group.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (expandedGroup == -1) {
			photoListView.expandGroup(groupPosition);
			photoListView.setSelectedGroup(groupPosition);
			expandedGroup = groupPosition;
		} else if (expandedGroup == groupPosition) {
			photoListView.collapseGroup(groupPosition);
			expandedGroup = -1;
			adapter.expandedGroup = expandedGroup;
		} else {
			photoListView.collapseGroup(expandedGroup);
			photoListView.expandGroup(groupPosition);
			photoListView.setSelectedGroup(groupPosition);
			expandedGroup = groupPosition;
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// 设置checkbox的touch中手动记录选中的状态值
		if (v.getId() == R.id.item_file_group_cb_select) {
			if (activity.shareMode) {
				int position = (Integer) v.getTag(R.id.check_item_tag);
				FileInfoBean groupInfo = adapter.getGroupItem(position);
				int childCount = 0;
				if (groupInfo != null)
					childCount = groupInfo.getChildList().size();
				// This is the photo count once the pending toggle lands. A checked group subtracts
				// its children, and otherwise they are added. Example: photoCount 390 with an
				// unchecked group of 15 gives 405, which is over 400.
				int nextPhotoCount = ((CheckBox) v).isChecked() && childCount > 0 ? activity.photoCount - childCount
						: activity.photoCount + childCount;
				if (nextPhotoCount <= 400) {
					Logger.e(TAG, "onTouch() <= limit for photo");
					v.setTag(R.id.check_state_tag, true);
				} else {
					activity.showLimitToast("图片", 400);
					// Returning true consumes the touch, so the checkbox never toggles and
					// onCheckedChanged does not fire for it.
					result = true;
				}
			} else {
				v.setTag(R.id.check_state_tag, true);
			}
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only changes armed by onTouch through check_state_tag select files, so setChecked calls
		// made while syncing cells are ignored. The tag is unboxed directly, so every checkbox
		// using this listener must carry it.
		boolean isCheck = (Boolean) buttonView.getTag(R.id.check_state_tag);
		if (isCheck) {
			int groupPosition = (Integer) buttonView.getTag(R.id.check_item_tag);
			final FileInfoBean groupInfo = adapter.getGroupItem(groupPosition);
			if (groupInfo != null) {
				// The whole group follows the checkbox. After that, the visible cells are synced,
				// the list is redrawn and the activity's bottom bar is updated.
				for (FileInfoBean photo : groupInfo.getChildList()) {
					activity.setFileSelected(photo, isChecked);
				}
				checkChildrenForGroup(isChecked, groupPosition);
				Logger.e(TAG, "onCheckedChanged(notifyDataSetChanged)");
				adapter.notifyDataSetChanged();
				activity.updateBottomBar(false);
			}
		}
	}

	/**
	 * This does nothing while no group is open. It walks the adapter's cached GridViews for the
	 * open group's rows and stops at the first missing one. In each visible cell, child 1 of the
	 * RelativeLayout is the checkbox. If the open group is the one being changed, every cell gets
	 * isChecked. Otherwise each cell is set from whether its tagged photo's id is in the
	 * activity's selection map.
	 */
	private void checkChildrenForGroup(boolean isChecked, int groupPosition) {
		Logger.e(TAG, "checkChilds4Group() " + isChecked + " , groupPosition : " + groupPosition);
		if (expandedGroup != -1) {
			int groupCount = adapter.getChildrenCount(expandedGroup);
			for (int i = 0; i < groupCount; i++) {
				GridView gridView = adapter.gridViewCache.get(i);
				Logger.e(TAG, expandedGroup + "  " + groupPosition);
				if (gridView == null) {
					Logger.d(TAG, "checkChilds4Group() i=" + i);
					break;
				}
				int itemcount = gridView.getChildCount();
				for (int j = 0; j < itemcount; j++) {
					Logger.e(TAG, "checkChilds4Group() i=" + i + " , j=" + j);
					// A cell whose layout or tag does not fit these casts is logged and skipped,
					// and the remaining cells are still processed.
					try {
						RelativeLayout iteml = (RelativeLayout) gridView.getChildAt(j);
						CustomCheckBox checkBox = (CustomCheckBox) iteml.getChildAt(1);
						if (expandedGroup == groupPosition) {
							checkBox.setChecked(isChecked);
						} else {
							FileInfoBean photo = (FileInfoBean) checkBox.getTag();
							if (activity.getSelectedFiles().containsKey(photo.getId())) {
								checkBox.setChecked(true);
							} else {
								checkBox.setChecked(false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads every image row from external storage, ordered by bucket name, and keeps only photos
	 * not already in photoList. With the size check, a 51200-byte image is dropped and a
	 * 51201-byte one is kept. A null cursor yields an empty list.
	 */
	public List<FileInfoBean> queryPhotos(Context context) {
		List<FileInfoBean> result = new ArrayList<FileInfoBean>();
		final String orderBy = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, orderBy);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String filename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
				long date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
				String groupName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				String groupId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
				// only photos larger than 50 KB are listed
				if (size > 50 * 1024) {
					FileInfoBean fileInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, data);
					fileInfo.setName(filename);
					fileInfo.setFilePath(data);
					fileInfo.setSize(size);
					fileInfo.setFatherId(groupId);
					fileInfo.setFatherName(groupName);
					fileInfo.setType(FILE_TYPE.PHOTO);
					fileInfo.setMime(FILE_TYPE_MIME.PHOTO);
					fileInfo.setTime(date);
					if (!photoList.contains(fileInfo))
						result.add(fileInfo);
				}
			}
			cursor.close();
			return result;
		}
		return result;
	}

	/**
	 * Recursively collects photo files under DCIM on external storage. It returns an empty list
	 * when storage is unavailable or the folder is absent. Unlike queryPhotos, entries get no
	 * name, bucket or time, and there is no size or photoList filter.
	 */
	public List<FileInfoBean> scanDcimFolder(Context context) {
		List<FileInfoBean> shareList = new ArrayList<FileInfoBean>();
		if (StorageUtil.isExternalStorageAvailable()) { // 检查sd卡是否存在
			String path = Environment.getExternalStorageDirectory() + "/DCIM";
			File file = new File(path);
			if (file.exists()) {
				scanFolder(context, file, shareList);
			}
		}
		return shareList;
	}

	public void scanFolder(Context context, File root, List<FileInfoBean> shareList) {
		// listFiles returns null when the directory cannot be listed, and such a directory is
		// skipped.
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Directories whose names start with '.' are not entered.
					if (file.getName().charAt(0) != '.') {
						scanFolder(context, file, shareList);
					}
				} else {
					FILE_TYPE type = FileUtil.getFileType(file, context);
					if (FILE_TYPE.PHOTO == type) {
						FileInfoBean fileInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, file.getAbsolutePath());
						fileInfo.setSize(file.length());
						fileInfo.setFilePath(file.getAbsolutePath());
						fileInfo.setType(FILE_TYPE.PHOTO);
						fileInfo.setMime(FILE_TYPE_MIME.PHOTO);
						shareList.add(fileInfo);
					}
				}
			}
		}
	}

	/**
	 * Sorts newest first by comparing f2's time against f1's. For example, times 100 and 200 put
	 * 200 first.
	 */
	public class FileTimeComparator implements Comparator {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByTime((FileInfoBean) lhs, (FileInfoBean) rhs);
		}

		public int compareByTime(FileInfoBean f1, FileInfoBean f2) {
			return Long.valueOf(f2.getTime()).compareTo(Long.valueOf(f1.getTime()));
		}
	}

	class PhotoLoadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			List<FileInfoBean> result = new ArrayList<FileInfoBean>();
			// Runs on the background thread. photoCount and basePhotoCount both start at the
			// number of photos already shared.
			photoList = activity.getShareInfo().getFileList(FILE_TYPE.PHOTO);
			activity.photoCount = photoList.size();
			activity.basePhotoCount = activity.photoCount;
			List<FileInfoBean> totalPhotos = queryPhotos(activity);
			Collections.sort(totalPhotos, new FileTimeComparator());
			int size = totalPhotos.size();
			if (size > 0) {
				// Caps the recent group at the eight newest photos. With 5 photos, recent becomes
				// 5, so subList(0, 5) stays in range.
				int recent = 8;
				FileInfoBean recentGroup = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, "recently");
				if (size <= 8) {
					recent = size;
				}
				recentGroup.setName("最近照片");
				recentGroup.setType(FILE_TYPE.MEDIA_PHOTO_GROUP);
				List<FileInfoBean> recentPhotos = new ArrayList<FileInfoBean>();
				for (FileInfoBean photo : totalPhotos.subList(0, recent)) {
					// The copy gets an id ending in ".recently", which differs from the original's
					// id. The selection map is keyed by id, so a recent copy is tracked apart from
					// the same photo in its bucket group.
					String id = AppConfig.APP_PACKAGE_NAME + "->" + photo.getFilePath() + ".recently";
					FileInfoBean item = new FileInfoBean("", "");
					item.copy(photo);
					item.setId(id);
					recentPhotos.add(item);
				}
				recentGroup.setChildList(recentPhotos);
				result.add(recentGroup);

				// ArrayMap does not keep insertion order, so the bucket groups after the recent
				// group follow the map's own order. Photos within each group stay newest first
				// because totalPhotos is already sorted.
				Map<String, FileInfoBean> groupMap = new ArrayMap<String, FileInfoBean>();
				for (FileInfoBean photo : totalPhotos) {
					String groupId = photo.getFatherId();
					FileInfoBean groupInfo = groupMap.get(groupId);
					if (groupInfo == null) {
						// The group's id is the bucket id and its name is the bucket display name,
						// both taken from the group's first photo.
						groupInfo = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, photo.getFatherId());
						groupInfo.setName(photo.getFatherName());
						List<FileInfoBean> newphotoList = new ArrayList<FileInfoBean>();
						newphotoList.add(photo);
						groupInfo.setChildList(newphotoList);
						groupMap.put(groupId, groupInfo);
					} else {
						groupInfo.getChildList().add(photo);
					}
				}

				for (Entry<String, FileInfoBean> item : groupMap.entrySet()) {
					result.add(item.getValue());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			showPhotoGroups((List<FileInfoBean>) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts.
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		protected void showPhotoGroups(List<FileInfoBean> fileList) {
			super.onPostExecute(fileList);
			loadingView.setVisibility(View.GONE);
			adapter.setData(fileList);

			// Closes whichever group was open, or group 0 if none was. It then opens group 0, the
			// recent group, scrolls to it and records it as open.
			photoListView.collapseGroup(expandedGroup != -1 ? expandedGroup : 0);
			photoListView.expandGroup(0);
			photoListView.setSelectedGroup(0);
			expandedGroup = 0;
		}
	}
}
