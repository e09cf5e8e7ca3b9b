/*
 * Static helpers for the sharing home page. They build the list of file-type entries, show
 * dialogs, toggle password visibility, place a popup below a view, count files per type and in
 * total across users, send handler messages, and sort or look up users. updateTypeCounts calls
 * countFilesOfType once per type entry and writes each result to that entry's text view. None of
 * the methods keep state; all input comes from the arguments or the application instance.
 */
package net.dx.cye.homepage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileDescriptorBean;
import net.dx.cye.bean.HomeScanResultBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ResourceUtil;
import net.talrolor.utils.UserInfoComparator;
import net.dx.views.ViewFinder;
import net.dx.views.dialog.AlertDialogBuilder;

public class HomePageHelper {

	/**
	 * 添加各类共享文件的类型项
	 */
	public static void addShareTypeItems(Context context,List<FileDescriptorBean> shareTypeList){
		// Six entries are appended in a fixed order: app, music, video, photo, document, other.
		// The path field carries the label text and the sequence field carries the selector
		// drawable id. The list is not cleared first, so calling this twice gives twelve entries.
		FileDescriptorBean fileDescriptor1 = new FileDescriptorBean();
		fileDescriptor1.setFileType(FileUtil.FILE_TYPE.APP);
		fileDescriptor1.setFilePath(ResourceUtil.getString(context, R.string.file_app));
		fileDescriptor1.setProgress(0);
		fileDescriptor1.setSequence(R.drawable.user_share_app_selector);
		shareTypeList.add(fileDescriptor1);
		
		FileDescriptorBean fileDescriptor2 = new FileDescriptorBean();
		fileDescriptor2.setFilePath(ResourceUtil.getString(context, R.string.file_music));
		fileDescriptor2.setFileType(FileUtil.FILE_TYPE.MUSIC);
		fileDescriptor2.setProgress(0);
		fileDescriptor2.setSequence(R.drawable.user_share_music_selector);
		shareTypeList.add(fileDescriptor2);
		
		FileDescriptorBean fileDescriptor3 = new FileDescriptorBean();
		fileDescriptor3.setFilePath(ResourceUtil.getString(context, R.string.file_video));
		fileDescriptor3.setFileType(FileUtil.FILE_TYPE.VIDEO);
		fileDescriptor3.setProgress(0);
		fileDescriptor3.setSequence(R.drawable.user_share_radio_selector);
		shareTypeList.add(fileDescriptor3);
		
		FileDescriptorBean fileDescriptor4 = new FileDescriptorBean();
		fileDescriptor4.setFilePath(ResourceUtil.getString(context, R.string.file_photo));
		fileDescriptor4.setFileType(FileUtil.FILE_TYPE.PHOTO);
		fileDescriptor4.setProgress(0);
		fileDescriptor4.setSequence(R.drawable.user_share_pictrue_selector);
		shareTypeList.add(fileDescriptor4);
		
		FileDescriptorBean fileDescriptor5 = new FileDescriptorBean();
		fileDescriptor5.setFilePath(ResourceUtil.getString(context, R.string.file_document));
		fileDescriptor5.setFileType(FileUtil.FILE_TYPE.DOC);
		fileDescriptor5.setProgress(0);
		fileDescriptor5.setSequence(R.drawable.user_share_document_selector);
		shareTypeList.add(fileDescriptor5);
		
		FileDescriptorBean fileDescriptor6 = new FileDescriptorBean();
		fileDescriptor6.setFilePath(ResourceUtil.getString(context, R.string.file_other));
		fileDescriptor6.setFileType(FileUtil.FILE_TYPE.OTHER);
		fileDescriptor6.setProgress(0);
		fileDescriptor6.setSequence(R.drawable.user_share_other_selector);
		shareTypeList.add(fileDescriptor6);
	}
	
	/**
	 * 显示退出共享的提示框
	 * 
	 * @param activity
	 */
	public static void showExitDialog(final Activity activity) {
		AlertDialogBuilder builder = new AlertDialogBuilder(activity);
		builder.setTitle("提示");
		builder.setMessage("您正在退出共享，退出后将中断正在传输的文件。");
		// Confirming finishes the activity through ExitClickListener; cancelling only closes the
		// dialog.
		builder.setPositiveButton("确定", new ExitClickListener(activity));
		builder.setNegativeButton("取消", new DismissClickListener2());
		builder.create().show();
	}

	/**
	 * 以明文显示密码
	 * 
	 * @param pwText
	 *            密码输入框；
	 */
	public static void showPassword(EditText pwText) {
		pwText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		Editable etable = pwText.getText();
		// Puts the cursor back at the end of the text after the input type changes.
		Selection.setSelection(etable, etable.length());
	}

	/**
	 * 隐藏密码明文
	 * 
	 * @param pwText
	 *            密码输入框；
	 */
	public static void hidePassword(EditText pwText) {
		pwText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Editable etable = pwText.getText();
		// Same cursor handling as showPassword.
		Selection.setSelection(etable, etable.length());
	}
	
	/**
	 * 创建PopupWindow
	 * 
	 * @param view
	 * @param list
	 * @return
	 */
	public final static PopupWindow createPopupWindow(View view,List<HomeScanResultBean> list) {
		// The popup takes 60% of the screen width. Its height wraps the content unless the list
		// has more than six entries, in which case it is set to 60% of the screen height. Example:
		// a 1080x1920 screen with eight entries gives 648 by 1152.
		int width = (int) (CrashApplication.getInstance().getDisplayMetrics().widthPixels * 0.6);
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (list.size() > 6) {
			height = (int) (CrashApplication.getInstance().getDisplayMetrics().heightPixels * 0.6);

		}
		// Focusable is true, so key events reach the view and the back key can close the popup
		// through KeyDismissListener.
		PopupWindow popupWindow = new PopupWindow(view, width, height, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		view.setOnKeyListener(new KeyDismissListener(popupWindow));
		return popupWindow;
	}
	
	/**
	 * 显示PopupWindow
	 * 
	 * @param view
	 * @param popupWindow
	 */
	public static void showPopupBelow(TextView view,PopupWindow popupWindow) {
		// A null popup, or one already on screen, is left alone.
		if (popupWindow == null || popupWindow.isShowing()) {
			return;
		} else {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			int leftDistance = 0;
			// The y offset is the view's top in its window plus its height, so the popup starts at
			// the view's bottom edge, centred horizontally. Example: a view at y 200 that is 48
			// high puts the popup at 248.
			popupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, leftDistance, location[1] + view.getHeight());
			// The pressed background stays on the view after this returns; nothing here restores
			// it.
			view.setBackgroundResource(R.drawable.shape_top_btn_center_bg_pressed);
		}
	}
	
	/**
	 * 统计所有用户共享的文件总数
	 * 
	 * @return
	 */
	public static int countAllFiles(List<UserInfoBean> userInfoList) {
		int count = 0;
		// Users without share info add nothing; an empty list gives 0.
		for (int i = 0; i < userInfoList.size(); i++) {
			ShareInfoBean shareInfoBean = userInfoList.get(i).getShareInfoBean();
			if (shareInfoBean != null) {
				count += shareInfoBean.getFileAllCount();
			}
		}
		return count;
	}
	
	/**
	 * Same walk as countAllFiles, but each user adds only its count for the given file type.
	 */
	public static int countFilesOfType(List<UserInfoBean> userInfoList,FileUtil.FILE_TYPE fileType) {
		int count = 0;
		for (int i = 0; i < userInfoList.size(); i++) {
			ShareInfoBean shareInfoBean = userInfoList.get(i).getShareInfoBean();
			if (shareInfoBean != null) {
				count += shareInfoBean.getShareFilesCount(fileType);
			}
		}
		return count;
	}
	
	public static void updateTypeCounts(List<UserInfoBean> userInfoList,List<FileDescriptorBean> descriptorList,ViewFinder vf) {
		int typeCount = 0;
		for (int i = 0; i < descriptorList.size(); i++) {
			FileDescriptorBean fileType = descriptorList.get(i);
			typeCount = countFilesOfType(userInfoList,fileType.getFileType());
			// Each entry's count goes to the text view whose id the entry holds, written in
			// parentheses, for example (3).
			vf.getTextView(fileType.getTextViewId()).setText("(" + typeCount + ")");
		}
	}
	
	public static void sendFlagMessage(Handler handler,int whatFlag,boolean flag) {
		Message msg = new Message();
		msg.what = whatFlag;
		// The flag is sent inverted and boxed as the message object: passing true delivers false.
		msg.obj = !flag;
		handler.sendMessage(msg);
	}
	
	public static void sleepQuietly(int mills) {
		try {
			// An interrupt ends the sleep early; the stack trace is printed and the method returns
			// normally.
			Thread.sleep(mills);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void playProgressAnimation(Context context,ImageView imageView) {
		Logger.debug("HomePageHelper", "执行动画");
		// setAnimation attaches the animation to the view rather than starting it at once.
		imageView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_trans_progress));
	}
	
	public static void setSharedFilesHint(Context context,String userName,int count,TextView textView) {
		// The format string takes the user name and then the count, and the result is parsed as
		// HTML.
		String string = String.format(context.getString(R.string.main_shared_files_hint),userName,count);
		textView.setText(Html.fromHtml(string));
	}
	
	public static void sortUsers(List<UserInfoBean> userList) {
		// Sorts in place, in the order defined by UserInfoComparator.
		Collections.sort(userList,new UserInfoComparator());
	}
	
	
	public static UserInfoBean findUserById(String id,List<UserInfoBean> userList) {
		UserInfoBean user = null;
		for (int i = 0; i < userList.size(); i++) {
			// Every element is checked, so if several users share the id the last one wins; no
			// match returns null.
			user = userList.get(i).id.equals(id) ? userList.get(i) : user;
		}
		return user;
	}

}
