/*
 * Hosts six swipeable pages of shared files, one per file category, and owns the selection those
 * pages build up. Pages report check-box changes through onFileChecked or setFileSelected. Both
 * keep selectedFiles and selectedCount in step and fix actionType from the first file picked.
 * updateBottomBar then redraws the bottom bar from those fields. The bottom right button either
 * asks to cancel sharing or queues the selection for download, depending on actionType, and
 * resetSelection clears the shared state and can tell every page to refresh. The top right button
 * opens ChoiceFileActivity, and a successful result from it reloads every page.
 */
package net.dx.cye.file.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import net.dx.cye.transmission.view.ActivityFileReceiver;
import net.dx.cye.transmission.view.ShareDataManager;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.IconFlyAnimator;
import net.talrolor.utils.Logger;
import net.dx.views.dialog.AlertDialogBuilder;

public class SharedFileActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Index of the page on screen. It starts from the key_current_page extra (0 by default),
     * onPageSelected updates it, and openChoiceFile passes it to ChoiceFileActivity so the chooser
     * opens on the same category.
     */
    private int currentPage;
    private ViewPager viewPager;//左右滑动
    private IconFlyAnimator flyHelper;//动画类
    private Intent intent;

    /**
     * 用户选择的文件
     */
    private Map<String, FileInfoBean> selectedFiles;

    /**
     * 底部右侧按钮的动作：0 未选择，R.string.cancel_shared 取消共享，R.string.download_shared 下载共享
     */
    public int actionType = 0;

    //所有列表
    private List<Fragment> fragments = null;
    //分类6种不同的fragment对象
    private Fragment photoFragment, musicFragment, videoFragment, docFragment,
            appFragment, otherFragment;

    /**
     * 底部布局
     */
    private View bottomBar;

    /**
     * 已选择文件数的显示
     */
    private TextView folderText;

    /**
     * 左右按钮
     */
    private Button bottomLeftButton, bottomRightButton;

    /**
     * 已选择文件数
     */
    private int selectedCount;
    /**
     * 图片加载类
     */
    public ImageLoader imageLoader;
    /**
     * Singleton shared with the pages: the app page reads online users from it while loading, and
     * cancelShare sends file-change notices through its commManager.
     */
    public ManageCenter manageCenter;

    /**
     * 用户ID与远程IP的对应表
     */
    private Map<String, String> userIps;

    /**
     * Views must be bound before initViewPager and updateBottomBar run, since both use viewPager,
     * folderText and the bottom buttons. With selectedCount still 0, updateBottomBar(false) puts
     * the bar in its empty state without refreshing any page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_choice_or_shared);
        setTopBar(R.string.shared_file_title, R.string.share);

        flyHelper = new IconFlyAnimator(this);
        imageLoader = ImageLoader.getInstance(this);
        /**
         * 类管理
         */
        manageCenter = ManageCenter.getInstance();

        intent = getIntent();
        currentPage = intent.getIntExtra("key_current_page", 0);
        selectedFiles = new HashMap<String, FileInfoBean>();
        userIps = new HashMap<String, String>();

        viewPager = (ViewPager) findViewById(R.id.ay_file_vp);

        bottomBar = findViewById(R.id.ay_file_bottom);
        folderText = (TextView) findViewById(R.id.ay_file_bottom_tv_folder);

        bottomLeftButton = (Button) findViewById(R.id.ay_file_bottom_btn_left);
        bottomRightButton = (Button) findViewById(R.id.ay_file_bottom_btn_right);

        // rightButton comes from BaseActivity. All three buttons share this activity's onClick,
        // which tells them apart by view id.
        rightButton.setOnClickListener(this);
        bottomLeftButton.setOnClickListener(this);
        bottomRightButton.setOnClickListener(this);

        initViewPager(savedInstanceState, currentPage);
        updateBottomBar(false);

    }

    /**
     * Returns the local user held by crashApp. getShareInfo, and through it every page's list
     * loading, depends on this.
     */
    public UserInfoBean updateNotificationBar(){
        return crashApp.getLocalUser();
    }

    /**
     * The local user must exist before this is called. The share info it returns may be null, and
     * loadFileList checks for that.
     */
    public ShareInfoBean getShareInfo(){
        UserInfoBean localUser = updateNotificationBar();
        return localUser.getShareInfoBean();
    }



    /**
     * 初始化viewPager
     *
     * @param savedInstanceState
     * @param position
     */
    private void initViewPager(Bundle savedInstanceState, int position) {
        // After a restart the fragment manager has already recreated the pages, so they are found
        // by type and put back into the six fields instead of being built again. This keeps the
        // fields pointing at the pages the pager actually shows.
        if (savedInstanceState != null) {
            // 从saveInstance恢复时用户下面的代码取代传递的参数，保证屏幕转转正确
            fragments = getSupportFragmentManager().getFragments();
            // With no recreated fragments the method returns here, before any adapter or page
            // listener is set.
            if (fragments == null) return;
            // A fragment matching none of the six types is assigned to no field but stays in
            // fragments.
            for (Fragment fragment : fragments) {
                if (fragment instanceof SharedFileAppFragment) {
                    appFragment = (SharedFileAppFragment) fragment;
                } else if (fragment instanceof SharedFileMusicFragment) {
                    musicFragment = (SharedFileMusicFragment) fragment;
                } else if (fragment instanceof SharedFileVideoFragment) {
                    videoFragment = (SharedFileVideoFragment) fragment;
                } else if (fragment instanceof SharedFilePhotoFragment) {
                    photoFragment = (SharedFilePhotoFragment) fragment;
                } else if (fragment instanceof SharedFileDocFragment) {
                    docFragment = (SharedFileDocFragment) fragment;
                } else if (fragment instanceof SharedFileOtherFragment) {
                    otherFragment = (SharedFileOtherFragment) fragment;
                }
            }
            Logger.e(tag, "initViewPager(savedInstanceState != null) fragments.size()=" + fragments.size());
            for (int i = 0; i < fragments.size(); i++) {
                Logger.e(tag, i + " " + fragments.get(i).getClass().getSimpleName());
            }

        } else {
            // 第一次启动时使用全新的参数
            fragments = new ArrayList<Fragment>();
            appFragment = new SharedFileAppFragment();
            photoFragment = new SharedFilePhotoFragment();
            musicFragment = new SharedFileMusicFragment();
            videoFragment = new SharedFileVideoFragment();
            docFragment = new SharedFileDocFragment();
            otherFragment = new SharedFileOtherFragment();

            // The add order app, music, video, photo, doc, other fixes page indices 0 to 5.
            // onPageSelected switches on these indices, and the AppConfig.FILE_TYPE_NAMES titles
            // are matched to them by position.
            fragments.add(appFragment);
            fragments.add(musicFragment);
            fragments.add(videoFragment);
            fragments.add(photoFragment);
            fragments.add(docFragment);
            fragments.add(otherFragment);
        }


        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        pagerAdapter.setTitles(AppConfig.FILE_TYPE_NAMES[0],
                AppConfig.FILE_TYPE_NAMES[1],
                AppConfig.FILE_TYPE_NAMES[2],
                AppConfig.FILE_TYPE_NAMES[3],
                AppConfig.FILE_TYPE_NAMES[4],
                AppConfig.FILE_TYPE_NAMES[5]);

        // A limit of 6 keeps up to six pages on each side of the current one alive. All six pages
        // therefore stay created, so setFragmentsChecked and onPageSelected can reach any of them.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * 刷新所有Fragment中的文件列表
     *
     * @param isChecked 是否重新加载数据
     */
    private void setFragmentsChecked(boolean isChecked) {
        // The argument is passed to each page as its reload flag. The app, video and photo pages
        // also get true as a second flag, which for the app page unchecks the check boxes of its
        // current group.
        for (Fragment fragment : fragments) {
            if (fragment instanceof SharedFileAppFragment) {
                ((SharedFileAppFragment) fragment).refresh(isChecked, true);
            } else if (fragment instanceof SharedFileMusicFragment) {
                ((SharedFileMusicFragment) fragment).refresh(isChecked);
            } else if (fragment instanceof SharedFileVideoFragment) {
                ((SharedFileVideoFragment) fragment).refresh(isChecked, true);
            } else if (fragment instanceof SharedFilePhotoFragment) {
                ((SharedFilePhotoFragment) fragment).refresh(isChecked, true);
            } else if (fragment instanceof SharedFileDocFragment) {
                ((SharedFileDocFragment) fragment).refresh(isChecked);
            } else if (fragment instanceof SharedFileOtherFragment) {
                ((SharedFileOtherFragment) fragment).refresh(isChecked);
            }
        }
    }

    /**
     * 打开选择要共享的文件列表
     */
    public void openChoiceFile() {
        // Request code 104 must match the case in onActivityResult that reloads the pages.
        Intent newIntent = new Intent(this, ChoiceFileActivity.class);

        newIntent.putExtra("key_bottom_right_button_resid",
                R.string.add_shared);
        newIntent.putExtra("key_current_page", currentPage);
        startIntentForResult(newIntent,
                104);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comm_top_btn_right:
                openChoiceFile();
                break;

            case R.id.ay_file_bottom_btn_left:
                // Clears the selection and refreshes every page without reloading data, which also
                // unchecks the app page's current group.
                resetSelection(false, true);
                break;
            case R.id.ay_file_bottom_btn_right:
                // actionType was fixed when the first file was picked. At 0 nothing is selected
                // and neither case runs.
                switch (actionType) {
                    case R.string.cancel_shared:
                        showCancelShareDialog();
                        break;
                    case R.string.download_shared:
                        // The count is read, and sendFileInfos gets selectedFiles, before
                        // resetSelection clears that map on the next line.
                        showHtmlToast(selectedFiles.size() + "个文件" + "已添加到下载队列",
                                3000);
                        ShareDataManager.getInstance(this).sendFileInfos(selectedFiles);
                        resetSelection(false, true);
                        startIntent(new Intent(SharedFileActivity.this, ActivityFileReceiver.class));
                        break;
                }
                break;
        }
    }

    /**
     * 取消 共享
     */
    final void cancelShare() {
        // removeShareFilesDB returns the number removed, with -1 treated as failure. The change
        // notice goes out through commManager before that result is checked.
        int c = getShareInfo().removeShareFilesDB(selectedFiles);
        manageCenter.commManager.sendFileChange(false, selectedFiles);
        if (c == -1) {
            showHtmlToast("文件取消共享失败，请重试！", 5000);
        } else {
            showHtmlToast(c + " 个文件已取消共享！", 5000);
            // On success the selection is cleared and every page reloads its data, so the removed
            // files drop out of the lists.
            resetSelection(true, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the pages untouched.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 104:// 重新选择新增共享文件
                // Reloads every page so newly added shares appear; the app page also unchecks its
                // current group.
                setFragmentsChecked(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // 0, 1 and 2 are ViewPager's idle, dragging and settling scroll states. The states are
        // only logged here.
        switch (arg0) {
            case 0:
                Logger.e(tag, "onPageScrollStateChanged( " + arg0 + " ) nothing");
                break;
            case 1:
                Logger.e(tag, "onPageScrollStateChanged( " + arg0 + " ) scrolling");
                break;
            case 2:
                Logger.e(tag, "onPageScrollStateChanged( " + arg0 + " ) scrolled");
                break;
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Each case redraws the newly shown page from its existing data, with reload and reset
        // off. The null checks cover a field that a restore left unassigned.
        currentPage = arg0;
        switch (arg0) {
            case 0:
                if (appFragment != null)
                    if (appFragment instanceof SharedFileAppFragment)
                        ((SharedFileAppFragment) appFragment).refresh(false, false);
                break;
            case 1:
                if (musicFragment != null)
                    if (musicFragment instanceof SharedFileMusicFragment)
                        ((SharedFileMusicFragment) musicFragment).refresh(false);
                break;
            case 2:
                if (videoFragment != null)
                    if (videoFragment instanceof SharedFileVideoFragment)
                        ((SharedFileVideoFragment) videoFragment).refresh(false, false);
                break;
            case 3:
                if (photoFragment != null)
                    if (photoFragment instanceof SharedFilePhotoFragment)
                        ((SharedFilePhotoFragment) photoFragment).refresh(false, false);
                break;
            case 4:
                if (docFragment != null)
                    if (docFragment instanceof SharedFileDocFragment)
                        ((SharedFileDocFragment) docFragment).refresh(false);
                break;
            case 5:
                if (otherFragment != null)
                    if (otherFragment instanceof SharedFileOtherFragment)
                        ((SharedFileOtherFragment) otherFragment).refresh(false);
        }
    }

    /**
     * 获取已选择的文件
     *
     * @return
     */
    public Map<String, FileInfoBean> getSelectedFiles() {
        // Returns the map itself, not a copy. The app page reads it to mirror selection state onto
        // its check boxes.
        return selectedFiles;
    }

    /**
     * 获取用户ID与远程IP的对应表
     *
     * @return
     */
    public Map<String, String> getUserIps() {
        return userIps;
    }

    /**
     * 保存用户的远程IP
     *
     * @param ip
     */
    public void putUserIp(String userId, String ip) {
        // Filled by the app page while it loads, one entry per online user. A repeated user id
        // overwrites the earlier IP.
        userIps.put(userId, ip);
    }

    /**
     * 播放图标飞入动画效果，飞入目标View
     *
     * @param itemIcon  原点View
     * @param targetVew 目标View
     */
    public void startFlyAnimation(final ImageView itemIcon, View targetVew) {
        flyHelper.startFly(itemIcon, targetVew);
    }

    /**
     * 重新选择，如果用户没有做任何操作，或者已经取消、下载了之后，则重置底部按钮
     *
     * @param isChecked       传给Fragment的刷新参数（是否重新加载数据）
     * @param refreshFragment 是否刷新Fragment的状态
     */
    private void resetSelection(boolean isChecked, boolean refreshFragment) {
        // The count and the map are cleared together so they stay equal. actionType goes back to 0
        // so that the next first pick chooses the action again.
        selectedCount = 0;
        selectedFiles.clear();
        folderText.setText("已选" + 0 + "个");
        folderText
                .setBackgroundResource(R.drawable.folder_null_bg);

        actionType = 0;
        bottomLeftButton.setEnabled(false);
        bottomRightButton.setEnabled(false);
        // A right button still labelled add_shared is relabelled download_shared. Other labels
        // stay until updateBottomBar replaces them.
        if (bottomRightButton.getText().toString().equals(
                getString(R.string.add_shared))) {
            bottomRightButton.setText(R.string.download_shared);
        }
        // updateBottomBar(false) with nothing selected arrives here with refreshFragment false, so
        // the bar resets without any page refresh.
        if (refreshFragment) setFragmentsChecked(isChecked);
    }

    /**
     * 控制底部菜单的显示状态
     *
     * @param visible 状态
     */
    public void setBottomVisibility(int visible) {
        bottomBar.setVisibility(visible);
    }

    /**
     * 每选择或去选择Fragment中的某个文件后更新底部按钮的状态
     */
    public void updateBottomBar(boolean resetFragment) {
        // A count of zero goes to resetSelection, forwarding resetFragment as its refreshFragment
        // flag.
        if (selectedCount == 0) {
            resetSelection(false, resetFragment);
        } else {
            // Counts above 999 drop the trailing unit character: 5 shows as 已选5个, 1000 as 已选1000.
            folderText.setText("已选"
                    + selectedCount
                    + (selectedCount > 999 ? "" : "个"));
            folderText
                    .setBackgroundResource(R.drawable.folder_fill_bg);

            bottomLeftButton.setEnabled(true);
            bottomRightButton.setEnabled(true);
            // actionType holds a string resource id, so it doubles as the button label. The cancel
            // action gets the red background and the download action the blue one.
            bottomRightButton.setText(actionType);

            bottomRightButton.setBackgroundResource(actionType == R.string.cancel_shared ? R.drawable.btn_semicircle_red_bg : R.drawable.btn_semicircle_blue_bg);
        }
    }

    /**
     * Fragment中文件checkBox选定时调用的方法
     *
     * @param fileInfo 文件信息
     * @param holder   视图holder视图保存类
     */
    public void onFileChecked(FileInfoBean fileInfo, ViewHolder holder) {
        // Any check shows the bottom bar again if a page had hidden it through
        // setBottomVisibility.
        if (View.GONE == bottomBar.getVisibility())
            setBottomVisibility(View.VISIBLE); // 底部菜单的显示状态
        // The check box's current state decides between adding and removing. When adding, the
        // lookup by file id skips a file already held, so a repeated check neither doubles the
        // count nor replays the fly animation.
        if (holder.checkBox.isChecked()) {
            if (selectedFiles.get(fileInfo.getId()) == null) {
                // 选定时飞入动画
                startFlyAnimation(holder.iconView, folderText);
                ++selectedCount;
                selectedFiles.put(fileInfo.getId(), fileInfo);
                // Only the first file picked sets actionType. A remote id equal to
                // AppConfig.APP_PACKAGE_NAME gives cancel_shared and any other gives
                // download_shared; the app page's onTouch then refuses files of the other kind.
                if (selectedCount == 1)// 重新设置底部执行动作
                    actionType = AppConfig.APP_PACKAGE_NAME.equals(fileInfo
                            .getRemoteId()) ? R.string.cancel_shared
                            : R.string.download_shared;
            }
        } else {
            // Unchecking a file that is not in the map changes nothing.
            if (selectedFiles.get(fileInfo.getId()) != null) {
                --selectedCount;
                selectedFiles.remove(fileInfo.getId());
            }
        }
        // Redraws the bar from the new count. At zero this resets the selection without refreshing
        // any page.
        updateBottomBar(false);

    }

    /**
     * 选择文件
     *
     * @param fileInfo
     * @param isChecked
     */
    public void setFileSelected(FileInfoBean fileInfo, boolean isChecked) {
        if (View.GONE == bottomBar.getVisibility())
            setBottomVisibility(View.VISIBLE); // 底部菜单的显示状态
        // Same bookkeeping as onFileChecked, but with no fly animation and no bar update. A caller
        // selecting many files must call updateBottomBar once afterwards, as the app page's
        // onCheckedChanged does.
        if (isChecked) {
            if (!selectedFiles.containsKey(fileInfo.getId())) {
                ++selectedCount;
                selectedFiles.put(fileInfo.getId(), fileInfo);
                if (selectedCount == 1)// 重新设置底部执行动作
                    actionType = AppConfig.APP_PACKAGE_NAME.equals(fileInfo
                            .getRemoteId()) ? R.string.cancel_shared
                            : R.string.download_shared;
            }
        } else {
            if (selectedFiles.containsKey(fileInfo.getId())) {
                --selectedCount;
                selectedFiles.remove(fileInfo.getId());
            }
        }
    }

    /**
     * 显示取消共享的警告对话框
     */
    private void showCancelShareDialog() {
        // The message uses the size of selectedFiles at the moment the dialog is shown. Both
        // listeners receive this activity to act on the user's choice.
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle("取消共享");
        builder.setMessage("您正在将" + selectedFiles.size() + "个文件" + "从“我的共享”中移除，移除后其他人将无法下载这些文件，是否确定？");
        builder.setNegativeButton(R.string.cancel, new DismissListener(this));
        builder.setPositiveButton(R.string.ok, new OkClickListener(this));
        builder.create().show();
    }
}
