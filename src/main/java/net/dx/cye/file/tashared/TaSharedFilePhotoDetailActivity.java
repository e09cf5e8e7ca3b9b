/*
 * Shows a grid of the photos shared by one online user, chosen by the "key_id" extra. If that user
 * is not online when the screen opens, it shows a toast, sets RESULT_OK and finishes without
 * building the grid. PhotoLoadTask reads the user's PHOTO entries on a worker thread, builds a URL
 * for each one, and then hands the list to the adapter. Tapping a photo opens ImagesShowActivity
 * with all the URLs and the tapped position. The top-right button opens a chat with the user.
 * Pressing back returns RESULT_OK only if the number of selected files changed while the screen
 * was open.
 */
package net.dx.cye.file.tashared;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.FileManager;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ImagesShowActivity;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.transmission.view.ActivityP2pChart;
import net.talrolor.utils.FileUtil;

public class TaSharedFilePhotoDetailActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private GridView gridView;
	private TextView emptyView;
	private View loadingView;

	private TextView countView;

	public ManageCenter manageCenter;
	TaSharedPhotoDetailAdapter adapter;

	private Intent intent;
	private String userId;
	private UserInfoBean user;
	private List<FileInfoBean> photoList;
	/**
	 * Runs in step with photoList: entry i is the URL of photoList entry i, so a grid position can
	 * index it directly.
	 */
	private ArrayList<String> photoPaths;
	private int initialCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tashared_file_photo_detail);
		manageCenter = ManageCenter.getInstance();
		intent = getIntent();
		userId = intent.getStringExtra("key_id");
		user = manageCenter.getUser(userId);
		if (null == user) {
			showShortToast("TA已不在线！");
			// On this branch no views are looked up and no task starts, so gridView, adapter and
			// the other view fields stay null.
			setResult(Activity.RESULT_OK);
			this.finish();
		} else {
			setTopBar(user.getNickname(), "聊天");
			// This snapshot is compared in onBackPressed to tell whether crashApp.selectedFiles changed
			// while this screen was open.
			initialCount = crashApp.selectedFiles.size();
			gridView = (GridView) findViewById(R.id.ay_tashared_file_photo_detail_gv_data);
			emptyView = (TextView) findViewById(R.id.ay_tashared_file_photo_detail_empty);
			emptyView.setText("共享图片未找到！");
			loadingView = findViewById(R.id.ay_tashared_file_photo_detail_loading);
			countView = (TextView) findViewById(R.id.ay_tashared_file_photo_detail_tv_count);
			gridView.setEmptyView(emptyView);
			gridView.setOnItemClickListener(this);

			adapter = new TaSharedPhotoDetailAdapter(this, user.ip, countView);
			gridView.setAdapter(adapter);
			gridView.setOnScrollListener(new TaSharedPhotoDetailScrollListener(this));
			refreshPhotos(true);
			// The right button of the top bar opens the chat screen, handled in onClick.
			rightButton.setOnClickListener(this);
		}
	}

	/**
	 * True starts a new PhotoLoadTask that rebuilds photoList and photoPaths; false only redraws
	 * the grid.
	 */
	public void refreshPhotos(boolean needReload) {
		if (needReload) {
			if (Build.VERSION.SDK_INT > 10) {
				new PhotoLoadTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new PhotoLoadTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.comm_top_btn_right :
				Intent intent = new Intent(currentActivity, ActivityP2pChart.class);
				intent.putExtra("MultiChartNmae", user.getNickname());
				intent.putExtra("user_id", user.id);
				intent.putExtra("msg_come_from_notification_bar", true);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(currentActivity, ImagesShowActivity.class);
		// The viewer gets every photo URL and starts at the tapped position; this lines up because
		// the adapter is given photoList, which has the same order as photoPaths.
		intent.putStringArrayListExtra("pathList", photoPaths);
		intent.putExtra("position", position);
		startIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Compares only the count; for example, opening with 2 selected files and leaving with 3
		// sets RESULT_OK, while an unchanged count leaves the result unset.
		if (initialCount != crashApp.selectedFiles.size()) {
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
	}

	class PhotoLoadTask extends AsyncTask<Object, Object, List<FileInfoBean>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<FileInfoBean> doInBackground(Object... params) {
			return queryPhotos(params);
		}

		@Override
		protected void onPostExecute(List<FileInfoBean> picList) {
			showPhotos(picList);
		}

		protected List<FileInfoBean> queryPhotos(Object... params) {
			// Both lists are rebuilt from nothing on each load, so earlier results are dropped.
			photoList = new ArrayList<FileInfoBean>();
			ShareInfoBean shareInfoBean = user.getShareInfoBean();
			if (null != shareInfoBean) {
				photoList.addAll(shareInfoBean.getFileList(FileUtil.FILE_TYPE.PHOTO));
			}
			photoPaths = new ArrayList<String>();
			if (photoList.size() > 0) {
				for (FileInfoBean fileBean : photoList) {
					// Each URL combines the user's ip with the entry's file path through
					// FileManager.getFileUrl.
					photoPaths.add(FileManager.getFileUrl(user.ip, fileBean.getFilePath(), 10));
				}
			}
			return photoList;
		}

		protected void showPhotos(List<FileInfoBean> picList) {
			super.onPostExecute(picList);
			loadingView.setVisibility(View.GONE);
			// photoList is the same object as picList, which queryPhotos returned.
			adapter.setItems(photoList);
		}
	}
}
