/*
 * Hosts six pages of files shared by online users in a ViewPager and keeps one selection map that
 * the pages add to and remove from. Pages call selectFile or selectFolder with a checkbox state,
 * and the activity updates the map, then the bottom bar's counter and buttons through
 * refreshSelectionState. The bottom right button sends the whole selection to ShareDataManager and
 * opens the receive screen. The page fragments read currentPage and manageCenter and fill
 * userInfos, so currentPage must be current before any page refresh runs. Going back clears the
 * selection and the cached users.
 */
package net.dx.cye.file.tashared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.TabPagerAdapter;
import net.dx.cye.file.myshared.MySharedFileActivity;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.myself.Invite4ShareActivity;
import net.dx.cye.transmission.view.ActivityFileReceiver;
import net.dx.cye.transmission.view.ShareDataManager;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.IconFlyAnimator;
import net.talrolor.utils.Logger;
import net.dx.views.ClearEditText;

/**
 * 被动选择文件列表界面
 * 
 */
public class TaSharedFileActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Index of the shown page. The app and document pages compare it with their own index (0 and
	 * 4) before touching the shared bottom bar. It is also passed to MySharedFileActivity under
	 * the same intent key it was read from.
	 */
	public int currentPage;
	public ImageLoader imageLoader;
	/**
	 * Used by the page fragments' background load tasks to list the online users.
	 */
	public ManageCenter manageCenter;

	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private List<Fragment> fragments = null;

	private Fragment appFragment;
	private Fragment musicFragment;
	private Fragment videoFragment;
	private Fragment photoFragment;
	private Fragment docFragment;
	private Fragment otherFragment;

	/**
	 * Online users keyed by id, filled by the page load tasks through putUserInfo and emptied in
	 * onBackPressed.
	 */
	private Map<String, UserInfoBean> userInfos;

	/** 被选中的文件信息 */
	private Map<String, FileInfoBean> selectedFiles;

	private IconFlyAnimator helper;
	private Intent intent;
	/**
	 * Page shown before the latest page change; onPageSelected uses it to detect leaving the music
	 * page.
	 */
	private int lastPage;
	private Button bottomRightButton;
	private Button bottomLeftButton;
	private View bottomBar;
	private TextView folderText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_choice_or_shared);
		setTopBar(R.string.shared_file_title, R.string.myshared_file_title);

		helper = new IconFlyAnimator(this);
		imageLoader = ImageLoader.getInstance(this);
		manageCenter = ManageCenter.getInstance();

		intent = getIntent();
		currentPage = intent.getIntExtra("key_current_page", 0);

		userInfos = new HashMap<String, UserInfoBean>();
		// This is the same map object as crashApp.selectedFiles, so clearing or editing it here
		// changes that map too. It must be assigned before refreshSelectionState reads its size at
		// the end of onCreate.
		selectedFiles = crashApp.selectedFiles;

		viewPager = (ViewPager) findViewById(R.id.ay_file_vp);
		bottomBar = findViewById(R.id.ay_file_bottom);
		folderText = (TextView) findViewById(R.id.ay_file_bottom_tv_folder);
		bottomLeftButton = (Button) findViewById(R.id.ay_file_bottom_btn_left);
		bottomRightButton = (Button) findViewById(R.id.ay_file_bottom_btn_right);

		bottomRightButton.setText(R.string.download_shared);
		// rightButton is the inherited top-bar button. It is a different button from bottomRightButton
		// in the bottom bar.
		rightButton.setOnClickListener(this);
		bottomLeftButton.setOnClickListener(this);
		bottomRightButton.setOnClickListener(this);

		setupPages(savedInstanceState, currentPage);
		// With false, only the counter and buttons are set to match any selection already in the
		// map; no page is refreshed.
		refreshSelectionState(false);
	}

	private void setupPages(Bundle savedInstanceState, int page) {
		if (savedInstanceState != null) {
			// 处理activity突然被销毁后fragment的恢复处理
			fragments = getSupportFragmentManager().getFragments();
			// When the manager reports no fragments, the method returns here, before the pager
			// gets an adapter or a page listener.
			if (null == fragments) {
				return;
			}

			// Restored fragments come back in the manager's order and may include others, so each
			// one is matched by type to its page field.
			for (Fragment fragment : fragments) {
				if (fragment instanceof TaSharedFileAppFragment) {
					appFragment = (TaSharedFileAppFragment) fragment;
				} else if (fragment instanceof TaSharedFileMusicFragment) {
					musicFragment = (TaSharedFileMusicFragment) fragment;
				} else if (fragment instanceof TaSharedFileVideoFragment) {
					videoFragment = (TaSharedFileVideoFragment) fragment;
				} else if (fragment instanceof TaSharedFilePhotoFragment) {
					photoFragment = (TaSharedFilePhotoFragment) fragment;
				} else if (fragment instanceof TaSharedFileDocFragment) {
					docFragment = (TaSharedFileDocFragment) fragment;
				} else if (fragment instanceof TaSharedFileOtherFragment) {
					otherFragment = (TaSharedFileOtherFragment) fragment;
				}

			}
			Logger.e(tag, "savedInstanceState != null " + fragments.size());
			for (int i = 0; i < fragments.size(); i++) {
				Logger.e(tag,
						new StringBuilder().append(i).append(" ")
								.append(fragments.get(i).getClass().getSimpleName()).toString());
			}
		} else {
			// The order of this list fixes page indices 0 to 5. onPageSelected, the fragments'
			// page checks and the six titles below all rely on it.
			fragments = new ArrayList<Fragment>();

			appFragment = new TaSharedFileAppFragment();
			musicFragment = new TaSharedFileMusicFragment();
			videoFragment = new TaSharedFileVideoFragment();
			photoFragment = new TaSharedFilePhotoFragment();
			docFragment = new TaSharedFileDocFragment();
			otherFragment = new TaSharedFileOtherFragment();

			fragments.add(appFragment);
			fragments.add(musicFragment);
			fragments.add(videoFragment);
			fragments.add(photoFragment);
			fragments.add(docFragment);
			fragments.add(otherFragment);
		}

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),
				fragments);
		pagerAdapter.setTitles(AppConfig.FILE_TYPE_NAMES[0],
				AppConfig.FILE_TYPE_NAMES[1], AppConfig.FILE_TYPE_NAMES[2],
				AppConfig.FILE_TYPE_NAMES[3], AppConfig.FILE_TYPE_NAMES[4],
				AppConfig.FILE_TYPE_NAMES[5]);
		// A limit of 6 with six pages keeps every page's fragment alive offscreen while the user
		// swipes.
		viewPager.setOffscreenPageLimit(6);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(page);

		// The listener is attached after setCurrentItem, so the initial page does not pass through
		// onPageSelected; lastPage is seeded by hand instead.
		lastPage = page;
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * Pushes one flag to every page. The app, music, document and other pages receive it through
	 * refreshList; for the app and document pages, true reloads from the online users and false
	 * only redraws the current items.
	 */
	private void setFragmentsEditMode(boolean editMode) {
		for (Fragment fragment : fragments) {
			if (fragment instanceof TaSharedFileAppFragment) {
				((TaSharedFileAppFragment) fragment).refreshList(editMode);
			} else if (fragment instanceof TaSharedFileMusicFragment) {
				((TaSharedFileMusicFragment) fragment).refreshList(editMode);
			} else if (fragment instanceof TaSharedFileVideoFragment) {
				((TaSharedFileVideoFragment) fragment).refresh(editMode);
			} else if (fragment instanceof TaSharedFilePhotoFragment) {
				((TaSharedFilePhotoFragment) fragment).refresh(editMode);
			} else if (fragment instanceof TaSharedFileDocFragment) {
				((TaSharedFileDocFragment) fragment).refreshList(editMode);
			} else if (fragment instanceof TaSharedFileOtherFragment) {
				((TaSharedFileOtherFragment) fragment).refreshList(editMode);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comm_top_btn_right:

			Intent intent = new Intent(this, MySharedFileActivity.class);
			intent.putExtra("key_current_page", currentPage);
			startIntent(intent);
			break;

		case R.id.ay_file_bottom_btn_right:

			// The toast count and the send both read the map before clearSelection empties it, so
			// this order must stay.
			showHtmlToast(selectedFiles.size() + "个文件已添加到下载队列", 3000);

			ShareDataManager.getInstance(this).sendFileInfos(selectedFiles);

			// With updateAll true, every page is refreshed after the selection is emptied.
			clearSelection(false, true);
			startIntent(new Intent(this, ActivityFileReceiver.class));
			break;

		case R.id.ay_file_bottom_btn_left:

			clearSelection(false, true);
			break;

		default:
			break;
		}
	}

	/**
	 * 打开邀请共享界面
	 */
	public void updateNotificationBar() {
		// The current page's title becomes the category. The sixth title, FILE_TYPE_NAMES[5], is
		// replaced by 文件, so on page 5 the invite screen receives 文件.
		String category = pagerAdapter.getPageTitle(currentPage).toString();

		Intent intent = new Intent(currentActivity, Invite4ShareActivity.class);
		intent.putExtra("category",
				category.replace(AppConfig.FILE_TYPE_NAMES[5], "文件"));
		startIntent(intent);
	}

	/**
	 * 显示照片详情界面
	 */
	public void openPhotoDetail(String remoteId) {
		Intent intent = new Intent(this, TaSharedFilePhotoDetailActivity.class);
		intent.putExtra("key_id", remoteId);
		// Request code 105 is matched in onActivityResult, which reloads the selection when the
		// detail screen returns RESULT_OK.
		startIntentForResult(intent, 105);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Set first because the refresh calls below reach the fragments' updateEmptyState, which
		// acts only when currentPage equals that fragment's own page.
		currentPage = arg0;

		// Only a move from page 1 to its neighbours 0 or 2 hides the keyboard. Any exception while
		// reaching the search view or the input manager is caught and printed, so the page change
		// still completes.
		if ((arg0 == 0 || arg0 == 2) && lastPage == 1) {
			// 从音乐搜索页面切换到其他页面(有键盘显示)
			InputMethodManager manager;
			try {
				TaSharedFileMusicFragment frag = ((TaSharedFileMusicFragment) musicFragment);
				ClearEditText searchView = frag.getSearchView();

				manager = (InputMethodManager) currentActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				Logger.e(tag, "onPageSelected(hide softInput) from " + lastPage
						+ " to " + arg0);
				manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Recorded only after the keyboard check, which needs the previous value.
		lastPage = arg0;

		// The newly shown page is refreshed with false. For the app and document pages this
		// redraws existing items and sets the bottom bar for that page without reloading.
		switch (arg0) {
		case 0:

			if (appFragment != null
					&& appFragment instanceof TaSharedFileAppFragment) {
				((TaSharedFileAppFragment) appFragment).refreshList(false);
			}
			break;

		case 1:

			if (musicFragment != null
					&& musicFragment instanceof TaSharedFileMusicFragment) {
				((TaSharedFileMusicFragment) musicFragment).refreshList(false);
			}
			break;

		case 2:
			if (videoFragment != null
					&& videoFragment instanceof TaSharedFileVideoFragment) {
				((TaSharedFileVideoFragment) videoFragment).refresh(false);
			}
			break;

		case 3:
			if (photoFragment != null
					&& photoFragment instanceof TaSharedFilePhotoFragment) {
				((TaSharedFilePhotoFragment) photoFragment).refresh(false);
			}
			break;

		case 4:
			if (docFragment != null
					&& docFragment instanceof TaSharedFileDocFragment) {
				((TaSharedFileDocFragment) docFragment).refreshList(false);
			}
			break;

		case 5:
			if (otherFragment != null
					&& otherFragment instanceof TaSharedFileOtherFragment) {
				((TaSharedFileOtherFragment) otherFragment).refreshList(false);
			}
			break;

		default:
			break;
		}
	}

	public Map<String, UserInfoBean> getUserInfos() {
		return userInfos;
	}

	public void putUserInfo(String userId, UserInfoBean user) {
		userInfos.put(userId, user);
	}

	/**
	 * 多项选中一个元素, 将执行一个飞到底部的动画
	 * 
	 * @param targetView
	 */
	public void animateAddToSelection(ImageView startView, View targetView) {
		helper.startFly(startView, targetView);
	}

	/**
	 * Empties the selection map and resets the bottom bar to zero with both buttons disabled. When
	 * updateAll is set, editMode is also pushed to every page through setFragmentsEditMode.
	 */
	private void clearSelection(boolean editMode, boolean updateAll) {
		selectedFiles.clear();

		folderText.setText("已选0个");
		folderText.setBackgroundResource(R.drawable.folder_null_bg);
		bottomLeftButton.setEnabled(false);
		bottomRightButton.setEnabled(false);

		if (updateAll) {
			setFragmentsEditMode(editMode);
		}
	}

	/**
	 * 设置涵盖所有分类fragment的下载栏是否可见
	 */
	public void setBottomBarVisibility(int visibility) {
		bottomBar.setVisibility(visibility);
	}

	/**
	 * 刷新选择框的选中状态
	 */
	public void refreshSelectionState(boolean doResetBottomBar) {
		int sum = selectedFiles.size();

		// An empty map goes through clearSelection with doResetBottomBar as updateAll, so a reset
		// refreshes the pages in both branches.
		if (0 == sum) {
			clearSelection(false, doResetBottomBar);
		} else {
			// Counts above 999 drop the unit: 5 selected shows 已选5个, while 1000 shows 已选1000.
			String unitString = sum > 999 ? "" : "个";
			String totalString = "已选" + sum + unitString;
			folderText.setText(totalString);
			folderText.setBackgroundResource(R.drawable.folder_fill_bg);
			bottomLeftButton.setEnabled(true);
			bottomRightButton.setEnabled(true);

			if (doResetBottomBar) {
				setFragmentsEditMode(false);
			}
		}
	}

	/**
	 * 选择单个文件对其选中状态进行处理
	 * 
	 * @param info
	 *            文件信息对象
	 * @param checked
	 *            是否选中
	 */
	public void selectFile(FileInfoBean info, ImageView startView,
			boolean checked) {
		// A page may have hidden the bar while loading or when its list was empty, so any
		// selection change shows it again.
		if (View.GONE == bottomBar.getVisibility()) {
			setBottomBarVisibility(View.VISIBLE);
		}

		if (checked) {
			// A file already in the map is neither added again nor animated again, so repeated
			// checks keep one entry and play one flight.
			if (null == selectedFiles.get(info.getId())) {
				animateAddToSelection(startView, folderText);
				selectedFiles.put(info.getId(), info);
			}
		} else {
			if (null != selectedFiles.get(info.getId())) {
				selectedFiles.remove(info.getId());
			}
		}

		// Only the counter and buttons are updated here; the pages are not refreshed.
		refreshSelectionState(false);
	}

	/**
	 * 选择文件夹对其包含的文件列表进行选中或反选操作
	 * 
	 * @param info
	 *            文件信息对象
	 * @param checked
	 *            是否选中目录
	 */
	public void selectFolder(FileInfoBean info, ImageView startView,
			boolean checked) {
		if (View.GONE == bottomBar.getVisibility()) {
			setBottomBarVisibility(View.VISIBLE);
		}
		// Each child is keyed by its own id; the folder entry itself is never put in the map.
		List<FileInfoBean> list = info.getChildList();

		if (checked) {
			// One flight animation plays for the whole folder, even when every child was already
			// selected.
			animateAddToSelection(startView, folderText);

			for (FileInfoBean fileInfoBean : list) {
				if (null == selectedFiles.get(fileInfoBean.getId())) {
					selectedFiles.put(fileInfoBean.getId(), fileInfoBean);
				}
			}
		} else {
			for (FileInfoBean fileInfoBean : list) {
				if (null != selectedFiles.get(fileInfoBean.getId())) {
					selectedFiles.remove(fileInfoBean.getId());
				}
			}
		}

		refreshSelectionState(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 105:
				// The map reference is taken again from crashApp. refreshSelectionState(true) then
				// refreshes every page as well as the bottom bar.
				selectedFiles = crashApp.selectedFiles;
				refreshSelectionState(true);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The music page's player is stopped before the activity is left.
		if (musicFragment != null
				&& musicFragment instanceof TaSharedFileMusicFragment) {
			TaSharedFileMusicFragment frag = (TaSharedFileMusicFragment) musicFragment;
			frag.stopPlayer(true, false);
		}

		// This also empties selectedFiles, because both names refer to the map held by crashApp.
		crashApp.selectedFiles.clear();
		userInfos.clear();

		super.onBackPressed();
	}

}
