/*
 * Hosts a six-tab pager of file pickers (app, music, video, photo, doc, other) and keeps one
 * selection map, keyed by file id, for all of them. Fragments report checkbox changes through
 * onFileChecked or setFileSelected. These update selectedFiles, selectedCount and, in share mode,
 * the per-type counters, and onFileChecked also redraws the bottom bar. The bottom-right button
 * either writes the selection into the local user's share info and broadcasts it, or hands it to
 * ShareDataManager and leaves. The per-type counters restart from baseline values that fragments
 * fill in when they load, and resetSelection restores them.
 */
package net.dx.cye.file.choice;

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

import net.talrolor.utils.IconFlyAnimator;
import net.talrolor.utils.Logger;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.TabPagerAdapter;
import net.dx.cye.file.ViewHolder;
import net.dx.groupshare.MainActivity;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.helper.ManageCenter;
import net.dx.cye.transmission.view.ShareDataManager;
import net.daltarix.utils.ImageLoader;
import net.dx.views.ClearEditText;
import net.dx.widget.base.BaseActivity;

public class ChoiceFileActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    /**
     * currentPage is the starting tab read from the intent. currentPageIndex is the last selected
     * tab, so onPageSelected can tell which tab the user is leaving.
     */
    private int currentPage, currentPageIndex;
    public ImageLoader imageCache;
    private List<Fragment> fragments = null;
    private Intent intent;
    private Fragment appFragment, photoFragment, musicFragment, videoFragment, docFragment, otherFragment;
    /**
     * When true, finishing starts MainActivity in a new task instead of doing a plain back
     * navigation.
     */
    private boolean fromFillInfo;// fillInfoActivity --> choiceFileActivity --> MainActivity
    /**
     * On restore, the fragments the FragmentManager already holds are reused and bound back to the
     * typed fields by class. Otherwise six new ones are created. The list order sets the tab
     * index: 0 app, 1 music, 2 video, 3 photo, 4 doc, 5 other.
     */
    private void initPager(Bundle savedInstanceState, int initItem) {
        if (savedInstanceState != null) {
            fragments = getSupportFragmentManager().getFragments();
            // If the manager has no fragments, this returns before an adapter or page listener is
            // set on the pager.
            if (fragments == null) {
                return;
            }

            for (Fragment fragment : fragments) {
                if (fragment instanceof ChoiceFileAppFragment) {
                    appFragment = (ChoiceFileAppFragment) fragment;
                } else if (fragment instanceof ChoiceFileMusicFragment) {
                    musicFragment = (ChoiceFileMusicFragment) fragment;
                } else if (fragment instanceof ChoiceFileVideoFragment) {
                    videoFragment = (ChoiceFileVideoFragment) fragment;
                } else if (fragment instanceof ChoiceFilePhotoFragment) {
                    photoFragment = (ChoiceFilePhotoFragment) fragment;
                } else if (fragment instanceof ChoiceFileDocFragment) {
                    docFragment = (ChoiceFileDocFragment) fragment;
                } else if (fragment instanceof ChoiceFileOtherFragment) {
                    otherFragment = (ChoiceFileOtherFragment) fragment;
                }
            }
            Logger.e(tag, "savedInstanceState != null " + fragments.size());
            for (int i = 0; i < fragments.size(); i++) {
                Fragment fragment = fragments.get(i);
                Logger.e(tag, i + " " + fragment.getClass().getSimpleName());
            }
        } else {
            fragments = new ArrayList<Fragment>();
            appFragment = new ChoiceFileAppFragment();
            photoFragment = new ChoiceFilePhotoFragment();
            musicFragment = new ChoiceFileMusicFragment();
            videoFragment = new ChoiceFileVideoFragment();
            docFragment = new ChoiceFileDocFragment();
            otherFragment = new ChoiceFileOtherFragment();

            // Tab indices follow this order. onPageSelected's switch and onBackPressed's check for
            // index 5 (other) depend on it, and so do the titles, which are taken by position from
            // FILE_TYPE_NAMES[0..5].
            fragments.add(appFragment);
            fragments.add(musicFragment);
            fragments.add(videoFragment);
            fragments.add(photoFragment);
            fragments.add(docFragment);
            fragments.add(otherFragment);
        }

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitles(AppConfig.FILE_TYPE_NAMES[0], AppConfig.FILE_TYPE_NAMES[1], AppConfig.FILE_TYPE_NAMES[2],
                AppConfig.FILE_TYPE_NAMES[3], AppConfig.FILE_TYPE_NAMES[4], AppConfig.FILE_TYPE_NAMES[5]);
        // A limit of 6 with six pages keeps every tab's fragment alive while swiping, so their
        // loaded lists and checkbox state are not rebuilt.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initItem);
        // The listener is attached after setCurrentItem, so the initial tab does not trigger
        // onPageSelected's refresh.
        currentPageIndex = initItem;
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 在fragment中执行, checkbox的改变操作.
     * @param isChecked --- checkbox.isChecked()
     */
    private void setAllChecked(boolean isChecked) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChoiceFileAppFragment) {
                ChoiceFileAppFragment app = (ChoiceFileAppFragment) fragment;
                app.refresh(isChecked);
            } else if (fragment instanceof ChoiceFileMusicFragment) {
                ChoiceFileMusicFragment music = (ChoiceFileMusicFragment) fragment;
                music.refresh(isChecked);
            } else if (fragment instanceof ChoiceFileVideoFragment) {
                ChoiceFileVideoFragment video = (ChoiceFileVideoFragment) fragment;
                video.refresh(isChecked);
            } else if (fragment instanceof ChoiceFilePhotoFragment) {
                ChoiceFilePhotoFragment photo = (ChoiceFilePhotoFragment) fragment;
                photo.refresh(isChecked, true);
            } else if (fragment instanceof ChoiceFileDocFragment) {
                ChoiceFileDocFragment doc = (ChoiceFileDocFragment) fragment;
                doc.refresh(isChecked);
            } else if (fragment instanceof ChoiceFileOtherFragment) {
                ChoiceFileOtherFragment other = (ChoiceFileOtherFragment) fragment;
                other.refresh(isChecked);
            }
        }
    }

    /**
     * 顶部返回, 底部清空选择, 以及将选中的文件添加共享或发送.
     */
    @Override
    public void onClick(View v) {
        // Dispatches the top-left back button and the two bottom-bar buttons.
        switch (v.getId()) {
            case R.id.comm_top_btn_left:
                // forceExit makes onBackPressed finish at once instead of letting the other tab
                // step back through its folders first.
                forceExit = true;
                onBackPressed();
                break;
            case R.id.ay_file_bottom_btn_left:
                // Clears the selection and redraws every tab without reloading data.
                resetSelection(false, true);
                break;
            case R.id.ay_file_bottom_btn_right:
                // The mode comes from the resource id passed in the intent. That same id set
                // shareMode in onCreate.
                switch (bottomRightButtonResId) {
                    case R.string.add_shared:
                        ShareInfoBean shareInfoBean = getShareInfo();
                        // A result of -1 means the database write failed. Any other value is the
                        // number of files added.
                        int result = shareInfoBean.addShareFilesDB(selectedFiles);
                        String msg = null;
                        if (result == -1) {
                            msg = "文件添加共享失败，请重试！";
                        } else {
                            msg = result + " 个文件添加共享成功！";
                            // Must run before resetSelection, because that call clears this same
                            // selectedFiles map.
                            manageCenter.commManager.sendFileChange(true, selectedFiles);
                            // Passing true refreshes every fragment with loadData true. The app
                            // fragment then reloads, and apps that are now shared drop out of its
                            // list.
                            resetSelection(true, true);
                            setResult(RESULT_OK, intent);
                        }
                        // The toast is shown for 5000 in both outcomes.
                        showHtmlToast(msg, 5000);
                        break;
                    case R.string.send:
                        // In send mode, the map is handed over and the activity exits without
                        // clearing selectedFiles.
                        ShareDataManager.getInstance(this).setFileInfoMap(selectedFiles);
                        setResult(RESULT_OK, intent);
                        forceExit = true;
                        onBackPressed();
                        break;
                }
                break;
        }
    }

    /**
     * Only returns the local user held by crashApp. No notification or UI is touched here.
     */
    public UserInfoBean updateNotificationBar() {
        return crashApp.getLocalUser();
    }

    /**
     * In share mode this returns the local user's ShareInfoBean, so already-shared files are
     * known. Otherwise it returns a new ShareInfoBean.
     */
    public ShareInfoBean getShareInfo() {
        if (shareMode) {
            UserInfoBean userInfoBean = updateNotificationBar();
            return userInfoBean.getShareInfoBean();
        } else {
            return new ShareInfoBean();
        }
    }

    /**
     * Per-type counts of shared plus selected files, used in share mode for limits (the app
     * fragment allows at most 100 apps). The base* fields hold the counts at load time, and
     * resetSelection restores them.
     */
    public int appCount, musicCount, videoCount, photoCount, docCount, otherCount;
    public int baseAppCount, baseMusicCount, baseVideoCount, basePhotoCount, baseDocCount, baseOtherCount;
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Moving from the music tab (index 1) to a neighbouring tab hides the keyboard opened by
        // its search box. Any exception here is only printed, so a page change never fails on it.
        if ((position == 0 || position == 2) && currentPageIndex == 1) {
            try {
                // 隐藏软键盘
                ClearEditText editText = ((ChoiceFileMusicFragment) musicFragment).getSearchEdit();
                InputMethodManager imm = (InputMethodManager) currentActivity
                                .getSystemService(INPUT_METHOD_SERVICE);

                Logger.e(tag, "onPageSelected(hide softInput) from " + currentPageIndex
                                + " to " + position);

                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each newly selected tab is redrawn so its checkboxes match selection changes made from
        // other tabs or from the clear button.
        currentPageIndex = position;
        switch (position) {
            case 0:
                if (appFragment != null && appFragment instanceof ChoiceFileAppFragment) {
                    ChoiceFileAppFragment app = (ChoiceFileAppFragment) appFragment;
                    app.refresh(false);
                }
                break;
            case 1:
                if (musicFragment != null && musicFragment instanceof ChoiceFileMusicFragment) {
                    ChoiceFileMusicFragment audio = (ChoiceFileMusicFragment) musicFragment;
                    audio.refresh(false);
                }
                break;
            case 2:
                if (videoFragment != null && videoFragment instanceof ChoiceFileVideoFragment) {
                    ChoiceFileVideoFragment video = (ChoiceFileVideoFragment) videoFragment;
                    video.refresh(false);
                }
                break;
            case 3:
                if (photoFragment != null && photoFragment instanceof ChoiceFilePhotoFragment) {
                    ChoiceFilePhotoFragment photo = (ChoiceFilePhotoFragment) photoFragment;
                    // The second argument is false here, unlike setAllChecked, which passes true.
                    photo.refresh(false, false);
                }
                break;
            case 4:
                if (docFragment != null && docFragment instanceof ChoiceFileDocFragment) {
                    ChoiceFileDocFragment doc = (ChoiceFileDocFragment) docFragment;
                    doc.refresh(false);
                }
                break;
            case 5:
                if (otherFragment != null && otherFragment instanceof ChoiceFileOtherFragment) {
                    ChoiceFileOtherFragment other = (ChoiceFileOtherFragment) otherFragment;
                    other.refresh(false);
                }
                break;
        }
    }

    /**
     * Fills the format resource with the type name and limit, for example ("应用", 100) from the app
     * fragment, then shows it for 5000.
     */
    public void showLimitToast(String type, int limit) {
        String text = getString(R.string.choice_file_limit_format);
        text = String.format(text, type, limit);
        showHtmlToast((text), 5000);
    }

    /**
     * The selection is keyed by FileInfoBean id. Adding an id that is already present is ignored,
     * and removing an absent one does nothing.
     */
    private Map<String, FileInfoBean> selectedFiles;
    public Map<String, FileInfoBean> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * True when the bottom-right button is add_shared, which is also the default when the intent
     * carries no button extra.
     */
    public boolean shareMode = false;
    private int bottomRightButtonResId;

    public IconFlyAnimator imageAnimHelper;

    /**
     * In onFileChecked, the file's icon is animated toward the bottom count text.
     */
    public void flyToTarget(ImageView iconView, View targetView) {
        imageAnimHelper.startFly(iconView, targetView);
    }

    private View bottomBar;
    private TextView bottomFolderText;
    private Button bottomLeftButton;
    private Button bottomRightButton;

    /**
     * Matches selectedFiles.size() as long as every change goes through onFileChecked,
     * setFileSelected or resetSelection.
     */
    private int selectedCount;

    /**
     * Reads the checkbox state the caller has already toggled. A check adds the file only if its
     * id is absent, with the fly animation and a type counter increment. An uncheck removes it
     * only if present. The bottom bar is updated in both cases.
     */
    public void onFileChecked(FileInfoBean fileHolder, ViewHolder holder) {
        if (holder.checkBox.isChecked()) {
            FileInfoBean fileInfoBean = selectedFiles.get(fileHolder.getId());
            if (fileInfoBean == null) {
                flyToTarget(holder.iconView, bottomFolderText);
                selectedCount++;
                selectedFiles.put(fileHolder.getId(), fileHolder);
                if (shareMode) {
                    switch (fileHolder.getType()) {
                        case APP:
                            appCount++;
                            break;
                        case MUSIC:
                            musicCount++;
                            break;
                        case VIDEO:
                            videoCount++;
                            break;
                        case PHOTO:
                            photoCount++;
                            break;
                        case DOC:
                            docCount++;
                            break;
                        case OTHER:
                            otherCount++;
                            break;
                    }
                }
            }
        } else {
            FileInfoBean fileInfoBean = selectedFiles.get(fileHolder.getId());
            if (fileInfoBean != null) {
                selectedCount--;
                selectedFiles.remove(fileHolder.getId());
                if (shareMode) {
                    switch (fileHolder.getType()) {
                        case APP:
                            appCount--;
                            break;
                        case MUSIC:
                            musicCount--;
                            break;
                        case VIDEO:
                            videoCount--;
                            break;
                        case PHOTO:
                            photoCount--;
                            break;
                        case DOC:
                            docCount--;
                            break;
                        case OTHER:
                            otherCount--;
                            break;
                    }
                }
            }
        }
        updateBottomBar(false);
    }

    /**
     * Same bookkeeping as onFileChecked but without the animation or bottom-bar update, so callers
     * must call updateBottomBar themselves. In share mode it always adjusts photoCount, whatever
     * the file's type.
     */
    public void setFileSelected(FileInfoBean fileHolder, boolean selected) {
        if (selected) {
            if (!selectedFiles.containsKey(fileHolder.getId())) {
                selectedCount++;
                selectedFiles.put(fileHolder.getId(), fileHolder);
                if (shareMode) {
                    ++photoCount;
                }
            }
        } else {
            if (selectedFiles.containsKey(fileHolder.getId())) {
                selectedCount--;
                selectedFiles.remove(fileHolder.getId());
                if (shareMode) {
                    --photoCount;
                }
            }
        }
    }

    public void setBottomVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
    }

    /**
     * When the count is 0, this delegates to resetSelection, which also restores the baseline
     * counters. showCount is passed through, so tabs are refreshed only when requested.
     */
    public void updateBottomBar(boolean showCount) {
        if (selectedCount == 0) {
            resetSelection(false, showCount);
        } else {
            // Above 999 the "个" suffix is dropped. For example, 1000 shows "已选1000" and 5 shows
            // "已选5个".
            bottomFolderText.setText("已选" + selectedCount + (selectedCount > 999 ? "" : "个"));
            bottomFolderText.setBackgroundResource(R.drawable.folder_fill_bg);
            bottomLeftButton.setEnabled(true);
            bottomRightButton.setEnabled(true);
        }
    }

    /**
     * 清空 selectedCount, selectedFiles, fileType count;
     * @param isAllChecked true -- 执行已分享数据的更新
     */
    private void resetSelection(boolean isAllChecked, boolean showCount) {
        // Sets the count to zero and empties the map. In share mode it also restores the per-type
        // counters to their baselines, then puts the bar in its empty, disabled state.
        selectedCount = 0;
        selectedFiles.clear();
        if (shareMode) {
            appCount = baseAppCount;
            musicCount = baseMusicCount;
            videoCount = baseVideoCount;
            photoCount = basePhotoCount;
            docCount = baseDocCount;
            otherCount = baseOtherCount;
        }

        bottomFolderText.setText("已选0个");
        bottomFolderText.setBackgroundResource(R.drawable.folder_null_bg);
        bottomLeftButton.setEnabled(false);
        bottomRightButton.setEnabled(false);

        // isAllChecked is passed to setAllChecked as the fragments' refresh flag, so only true
        // makes them reload data.
        if (showCount) {
            setAllChecked(isAllChecked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // selectedFiles and the bottom views must exist before initPager and updateBottomBar,
        // because with a count of 0 the latter calls resetSelection, which uses them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_choice_or_shared);
        setTopBar(R.string.choice_file_title, 0);
        imageAnimHelper = new IconFlyAnimator(ChoiceFileActivity.this);
        imageCache = ImageLoader.getInstance(this);
        manageCenter = ManageCenter.getInstance();
        intent = getIntent();
        // With no extra, this defaults to add_shared, which means share mode.
        bottomRightButtonResId = intent.getIntExtra("key_bottom_right_button_resid", R.string.add_shared);
        currentPage = intent.getIntExtra("key_current_page", 0);
        fromFillInfo = intent.getBooleanExtra("key_from_fillinfo", false);
        selectedFiles = new HashMap<>();

        shareMode = bottomRightButtonResId == R.string.add_shared;

        if (!shareMode) {
            leftButton.setText("传文件");
        }

        viewPager = (ViewPager) findViewById(R.id.ay_file_vp);
        bottomBar = findViewById(R.id.ay_file_bottom);
        bottomFolderText = (TextView) findViewById(R.id.ay_file_bottom_tv_folder);
        bottomLeftButton = (Button) findViewById(R.id.ay_file_bottom_btn_left);
        bottomRightButton = (Button) findViewById(R.id.ay_file_bottom_btn_right);

        bottomRightButton.setText(bottomRightButtonResId);

        leftButton.setOnClickListener(this);
        bottomLeftButton.setOnClickListener(this);
        bottomRightButton.setOnClickListener(this);
        initPager(savedInstanceState, currentPage);

        // With nothing selected, this runs resetSelection(false, false), setting the empty bar
        // state without refreshing any fragment.
        updateBottomBar(false);
    }

    boolean forceExit; // 强制退出
    @Override
    public void onBackPressed() {
        if (forceExit) {
            finishChoosing();
        } else if (viewPager.getCurrentItem() == 5) {
            if (otherFragment != null && otherFragment instanceof ChoiceFileOtherFragment) {
                ChoiceFileOtherFragment other = (ChoiceFileOtherFragment) otherFragment;
                forceExit = other.goBack();
            }
            if (forceExit) {
                finishChoosing();
            }
        } else {
            finishChoosing();
        }
    }

    private void finishChoosing() {
        // The new task flag is set on the MainActivity intent before this activity finishes.
        if (fromFillInfo) { // 由 FillInfo -> ChoiceFile -> MainActivity
            Intent mainIntent = new Intent(currentActivity, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent(mainIntent);
            this.finish();
        } else {
            // Normal back handling through the base activity.
            super.onBackPressed();
        }
    }

    public ManageCenter manageCenter;
}
