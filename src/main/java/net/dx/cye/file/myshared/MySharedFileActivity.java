/*
 * Hosts six file-type tabs of shared files and manages one selection across them for removal from
 * sharing. setupPager builds or recovers the fragments in a fixed tab order (app, music, video,
 * photo, doc, other), which onPageSelected and each fragment's currentPage check rely on.
 * Fragments report item clicks to onItemSelected, which keeps selectedFiles and selectedCount in
 * step and refreshes the bottom bar. resetSelection clears both and can make every fragment redraw
 * or reload. The bottom right button opens a confirmation dialog, removeShares deletes the
 * selection from the share info, and the top right button opens ChoiceFileActivity, whose OK
 * result reloads every tab.
 */
package net.dx.cye.file.myshared;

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
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.TabPagerAdapter;
import net.dx.cye.file.ViewHolder;
import net.dx.cye.file.choice.ChoiceFileActivity;
import net.dx.cye.helper.ManageCenter;
import net.talrolor.utils.IconFlyAnimator;
import net.talrolor.utils.Logger;
import net.dx.views.ClearEditText;
import net.dx.views.dialog.AlertDialogBuilder;
import net.daltarix.utils.ImageLoader;

/**
 * The Class MySharedFileActivity.
 */
public class MySharedFileActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    /** The intent. */
    private Intent intent;
    /** The view pager. */
    private ViewPager viewPager;

    /** The app fragment. */
    private Fragment appFragment;
    /** The music fragment. */
    private Fragment musicFragment;
    /** The video fragment. */
    private Fragment videoFragment;
    /** The photo fragment. */
    private Fragment photoFragment;
    /** The doc fragment. */
    private Fragment docFragment;
    /** The other fragment. */
    private Fragment otherFragment;
    /** The fragments. */
    private List<Fragment> fragments = null;

    /** The current page. */
    public int currentPage;
    /** The current position. */
    private int currentPosition;

    /** The bottom bar. */
    private View bottomBar;
    /** The folder text. */
    private TextView folderText;
    /** The left button2. */
    private Button bottomLeftButton;
    /** The right button2. */
    private Button bottomRightButton;
    /** The selected count. */
    private int selectedCount;

    /** The thumbnail helper. */
    private IconFlyAnimator thumbnailHelper;
    /** The selected files. */
    private Map<String, FileInfoBean> selectedFiles;
    /** The manage center. */
    public ManageCenter manageCenter;
    /** The image helper. */
    public ImageLoader imageHelper;

    /*
     * (non-Javadoc)
     * @see
     * net.dx.widget.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_choice_or_shared);
        setTopBar(R.string.myshared_file_title, R.string.myshared_file_add);
        thumbnailHelper = new IconFlyAnimator(this);
        imageHelper = ImageLoader.getInstance(this);
        manageCenter = ManageCenter.getInstance();
        intent = getIntent();
        // The opening tab comes from the caller's extra and defaults to 0, the app tab.
        currentPage = intent.getIntExtra("key_current_page", 0);
        selectedFiles = new HashMap<String, FileInfoBean>();
        viewPager = (ViewPager) findViewById(R.id.ay_file_vp);
        bottomBar = findViewById(R.id.ay_file_bottom);
        folderText = (TextView) findViewById(R.id.ay_file_bottom_tv_folder);
        bottomLeftButton = (Button) findViewById(R.id.ay_file_bottom_btn_left);
        bottomRightButton = (Button) findViewById(R.id.ay_file_bottom_btn_right);
        // The bottom bar layout is relabelled and recoloured here for cancelling shares.
        bottomRightButton.setText(R.string.cancel_shared);
        bottomRightButton.setBackgroundResource(R.drawable.btn_semicircle_red_bg);
        // rightButton is the top bar button from the base activity; onClick tells the three
        // buttons apart by view id.
        rightButton.setOnClickListener(this);
        bottomLeftButton.setOnClickListener(this);
        bottomRightButton.setOnClickListener(this);
        // The pager is set up before updateSelectionBar. With selectedCount still 0, that call
        // resets the bar to its empty, disabled state and, because deleted is false, leaves the
        // fragments alone.
        setupPager(savedInstanceState, currentPage);
        updateSelectionBar(false);
    }

    /**
     * Gets the user info.
     * 
     * @return the user info
     */
    public UserInfoBean getUserInfo() {
        return crashApp.getLocalUser();
    }

    /**
     * Gets the share info.
     * 
     * @return the share info
     */
    public ShareInfoBean getShareInfo() {
        // Reached through the application's local user; the fragments' load tasks check the
        // returned share info for null.
        return getUserInfo().getShareInfoBean();
    }

    /**
     * Sets the pager.
     * 
     * @param savedInstanceState the saved instance state
     * @param currentPage the page to show first
     */
    private void setupPager(Bundle savedInstanceState, int currentPage) {
        // After recreation the fragment manager already holds the restored fragments. They are
        // reused and sorted into the typed fields by class instead of a second set being created.
        if (savedInstanceState != null) {
            fragments = getSupportFragmentManager().getFragments();
            if (fragments == null) {
                // With no restored fragments the method returns before an adapter is set, leaving
                // the pager empty.
                return;
            }
            for (Fragment fragment : fragments) {
                if (fragment instanceof MySharedFileAppFragment) {
                    appFragment = (MySharedFileAppFragment) fragment;
                } else if (fragment instanceof MySharedFileMusicFragment) {
                    musicFragment = (MySharedFileMusicFragment) fragment;
                } else if (fragment instanceof MySharedFileVideoFragment) {
                    videoFragment = (MySharedFileVideoFragment) fragment;
                } else if (fragment instanceof MySharedFilePhotoFragment) {
                    photoFragment = (MySharedFilePhotoFragment) fragment;
                } else if (fragment instanceof MySharedFileDocFragment) {
                    docFragment = (MySharedFileDocFragment) fragment;
                } else if (fragment instanceof MySharedFileOtherFragment) {
                    otherFragment = (MySharedFileOtherFragment) fragment;
                }
            }
            // The count and class of each restored fragment are only logged.
            Logger.e(tag, "savedInstanceState != null " + fragments.size());
            for (int index = 0; index < fragments.size(); index++) {
                Logger.e(tag, index + " " + fragments.get(index).getClass().getSimpleName());
            }
        } else {
            // The add order fixes the tab positions 0 to 5 that onPageSelected switches on and
            // that each fragment compares with currentPage.
            fragments = new ArrayList<Fragment>();
            appFragment = new MySharedFileAppFragment();
            musicFragment = new MySharedFileMusicFragment();
            videoFragment = new MySharedFileVideoFragment();
            photoFragment = new MySharedFilePhotoFragment();
            docFragment = new MySharedFileDocFragment();
            otherFragment = new MySharedFileOtherFragment();
            fragments.add(appFragment);
            fragments.add(musicFragment);
            fragments.add(videoFragment);
            fragments.add(photoFragment);
            fragments.add(docFragment);
            fragments.add(otherFragment);
        }
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        // Titles are taken from FILE_TYPE_NAMES by the same indices 0 to 5, so they pair with the
        // fragments in list order.
        adapter.setTitles(AppConfig.FILE_TYPE_NAMES[0], AppConfig.FILE_TYPE_NAMES[1], AppConfig.FILE_TYPE_NAMES[2],
                AppConfig.FILE_TYPE_NAMES[3], AppConfig.FILE_TYPE_NAMES[4], AppConfig.FILE_TYPE_NAMES[5]);
        // A limit of 6 keeps all six pages alive, so updateFragments can call loadFiles on
        // fragments that are off screen.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(adapter);
        // currentPosition starts equal to the opening tab, so the first keyboard check in
        // onPageSelected compares against the real start page. The listener is attached after
        // setCurrentItem, so this opening selection does not call onPageSelected.
        viewPager.setCurrentItem(currentPage);
        currentPosition = currentPage;
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * Update fragments.
     */
    private void updateFragments(boolean deleted) {
        // Every fragment's loadFiles gets the same flag: true starts a background reload of its
        // share list, false only redraws its current list and updates the bottom bar.
        for (Fragment fragment : fragments) {
            if (fragment instanceof MySharedFileAppFragment) {
                ((MySharedFileAppFragment) fragment).loadFiles(deleted);
            } else if (fragment instanceof MySharedFileMusicFragment) {
                ((MySharedFileMusicFragment) fragment).loadFiles(deleted);
            } else if (fragment instanceof MySharedFileVideoFragment) {
                ((MySharedFileVideoFragment) fragment).loadFiles(deleted);
            } else if (fragment instanceof MySharedFilePhotoFragment) {
                ((MySharedFilePhotoFragment) fragment).loadFiles(deleted);
            } else if (fragment instanceof MySharedFileDocFragment) {
                ((MySharedFileDocFragment) fragment).loadFiles(deleted);
            } else if (fragment instanceof MySharedFileOtherFragment) {
                ((MySharedFileOtherFragment) fragment).loadFiles(deleted);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The bottom left button drops the whole selection, then has every fragment redraw without
        // reloading.
        switch (v.getId()) {
            case R.id.ay_file_bottom_btn_right:
                showCancelDialog();
                break;
            case R.id.ay_file_bottom_btn_left:
                resetSelection(false, true);
                break;
            case R.id.comm_top_btn_right:
                openFileChooser();
                break;
            default:
                break;
        }
    }

    /**
     * Open file chooser.
     */
    public void openFileChooser() {
        // The chooser gets a label for its bottom right button and the current tab, so it opens on
        // the same file type. Request code 104 is the one onActivityResult reacts to.
        Intent intent = new Intent(MySharedFileActivity.this, ChoiceFileActivity.class);
        intent.putExtra("key_bottom_right_button_resid", R.string.add_shared);
        intent.putExtra("key_current_page", currentPage);
        startIntentForResult(intent, 104);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged
     * (int)
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled
     * (int, float, int)
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /*
     * (non-Javadoc)
     * @see
     * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int position) {
        // currentPage is updated before the fragment below is refreshed, because each fragment's
        // updateEmptyState only changes the bottom bar when currentPage equals its own tab index.
        currentPage = position;
        // 切换音乐搜索页时，隐藏软键盘
        if ((position == 0 || position == 2) && 1 == currentPosition) {
            // The check covers only leaving the music tab (1) for a neighbour: e.g. 1 to 2 hides
            // the keyboard, while 1 to 4 does not. Any exception from the cast, the search view or
            // the input manager is printed and ignored.
            try {
                // 音乐搜索页
                ClearEditText searchView =
                        ((MySharedFileMusicFragment) musicFragment).getSearchView();
                InputMethodManager manager =
                        (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                Logger.e(tag, "onPageSelected(hide softInput) from " + currentPosition + " to "
                        + position);
                manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // currentPosition moves only after the keyboard check, which needs the page being left.
        currentPosition = position;
        // Only the newly shown tab is refreshed, with loadFiles(false): no reload, just a redraw
        // of its list and a bottom bar update for its contents.
        switch (position) {
            case 0:
                // 应用
                if (appFragment != null && appFragment instanceof MySharedFileAppFragment) {
                    ((MySharedFileAppFragment) appFragment).loadFiles(false);
                }
                break;
            case 1:
                // 音乐
                if (musicFragment != null && musicFragment instanceof MySharedFileMusicFragment) {
                    ((MySharedFileMusicFragment) musicFragment).loadFiles(false);
                }
                break;
            case 2:
                // 视频
                if (videoFragment != null && videoFragment instanceof MySharedFileVideoFragment) {
                    ((MySharedFileVideoFragment) videoFragment).loadFiles(false);
                }
                break;
            case 3:
                // 图片
                if (photoFragment != null && photoFragment instanceof MySharedFilePhotoFragment) {
                    ((MySharedFilePhotoFragment) photoFragment).loadFiles(false);
                }
                break;
            case 4:
                // 文档
                if (docFragment != null && docFragment instanceof MySharedFileDocFragment) {
                    ((MySharedFileDocFragment) docFragment).loadFiles(false);
                }
                break;
            case 5:
                // 其他
                if (otherFragment != null && otherFragment instanceof MySharedFileOtherFragment) {
                    ((MySharedFileOtherFragment) otherFragment).loadFiles(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gets the selected files.
     * 
     * @return the selected files
     */
    public Map<String, FileInfoBean> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Show thumbnail.
     * 
     * @param fromView the from view
     * @param toView the to view
     */
    public void showThumbnail(ImageView fromView, View toView) {
        thumbnailHelper.startFly(fromView, toView);
    }

    /**
     * Item checked.
     * 
     * @param fileItem the clicked file
     * @param holder the holder of the clicked item
     */
    public void onItemSelected(FileInfoBean fileItem, ViewHolder holder) {
        // 0 is View.VISIBLE, so the bar is shown as soon as any item is clicked.
        if (View.GONE == bottomBar.getVisibility()) {
            setBottomBarVisibility(0);
        }
        // The fragment toggles the check box before calling here, so its state is the wanted new
        // state for this item.
        boolean checked = holder.checkBox.isChecked();
        if (checked) {
            // selectedFiles is keyed by file id, and the count moves only when the map changes. A
            // repeated check or uncheck of the same id therefore leaves both unchanged; e.g.
            // checking A, checking A again and unchecking an unselected B keeps the count at 1.
            if (null == selectedFiles.get(fileItem.getId())) {
                // The fly animation runs from the item's icon to the folder text only when a file
                // is newly added.
                showThumbnail(holder.iconView, folderText);
                selectedCount++;
                selectedFiles.put(fileItem.getId(), fileItem);
            }
        } else {
            if (null != selectedFiles.get(fileItem.getId())) {
                selectedCount--;
                selectedFiles.remove(fileItem.getId());
            }
        }
        // When this brings the count back to 0, the bar is reset with deleted false, so no
        // fragment is refreshed.
        updateSelectionBar(false);
    }

    public void setBottomBarVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    /**
     * Update selection.
     */
    public void updateSelectionBar(boolean deleted) {
        if (0 == selectedCount) {
            resetSelection(false, deleted);
        } else {
            // The count is shown with a trailing unit character that is dropped past 999; e.g. 5
            // gives 已选5个 and 1000 gives 已选1000.
            folderText.setText("已选" + selectedCount + (selectedCount > 999 ? "" : "个"));
            folderText.setBackgroundResource(R.drawable.folder_fill_bg);
            bottomLeftButton.setEnabled(true);
            bottomRightButton.setEnabled(true);
        }
    }

    /**
     * Reset selection.
     * 
     * @param resetList the reset list
     */
    private void resetSelection(boolean resetList, boolean deleted) {
        // Count and map are cleared together so they stay equal; showCancelDialog reads the map
        // size.
        selectedCount = 0;
        selectedFiles.clear();
        folderText.setText("已选0个");
        folderText.setBackgroundResource(R.drawable.folder_null_bg);
        bottomLeftButton.setEnabled(false);
        bottomRightButton.setEnabled(false);
        // Fragments are touched only when deleted is true. resetList becomes their loadFiles flag:
        // true reloads their share lists in the background, false only redraws them.
        if (deleted) {
            updateFragments(resetList);
        }
    }

    /**
     * Removes the selected files from the share list.
     */
    final void removeShares() {
        // A return of -1 is treated as failure; any other value is the number of files reported as
        // removed.
        int count = getShareInfo().removeShareFilesDB(selectedFiles);
        // The change is sent with the selection before the count is checked, and before
        // resetSelection can clear the map.
        manageCenter.commManager.sendFileChange(false, selectedFiles);
        if (-1 == count) {
            // On failure the selection is kept, so the same files stay selected.
            showHtmlToast("文件取消共享失败，请重试！", 5000);
        } else {
            showHtmlToast(count + " 个文件已取消共享！", 5000);
            // On success the selection is cleared and every fragment reloads its share list in the
            // background, so removed files drop out of the tabs.
            resetSelection(true, true);
        }
    }

    /**
     * Shows the dialog that confirms cancelling the share.
     */
    private void showCancelDialog() {
        // 使用自定义AlertDialog
        AlertDialogBuilder builder = new AlertDialogBuilder(MySharedFileActivity.this);
        builder.setTitle("取消共享");
        // The file count is the map size, which matches selectedCount as long as changes go
        // through onItemSelected and resetSelection.
        int fileSize = selectedFiles.size();
        String htmlMessage =
                "您正在将" + fileSize + "个文件从“我的共享”中移除，移除后其他人将无法下载这些文件，是否确定？";
        builder.setMessage(htmlMessage);
        builder.setNegativeButton(R.string.cancel, new DismissDialogListener(MySharedFileActivity.this));
        builder.setPositiveButton(R.string.ok, new ConfirmDialogListener(MySharedFileActivity.this));
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with request code 104, the one openFileChooser uses, reloads every tab
        // in the background; the current selection is left unchanged.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 104:
                    updateFragments(true);
                    break;
                default:
                    break;
            }
        }
    }
}
