/*
 * Handler that applies events to PersonalShareActivity's views, keyed by message what. Case 0
 * refreshes the user list and case 1 recounts shared files. Case 2 marks a user's list entry with
 * a new direct message, and case 3 shows the group-chat counter and latest text;
 * ChatMessageListener posts both. Case 4 updates the download summary from a PageInfoBean. Each
 * case reads and writes the activity's fields directly.
 */
package net.dx.cye.homepage;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.cye.bean.ChatMSgBean;
import net.dx.cye.bean.PageInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.talrolor.utils.Logger;

class PersonalShareHandler extends Handler {
	
	final PersonalShareActivity activity;
	
	PersonalShareHandler(PersonalShareActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		
		case 0:
			/*刷新用户列表，没有用户时显示底部视图*/
			activity.adapter.setItems(activity.userList);
			// The adapter gets the list first either way, so an empty list clears the rows before
			// the footer appears.
			if(activity.userList.size() > 0) {
				activity.updateNearbyHint(activity.userList);
			}else {
				activity.showFooterView();
			}
			break;

		case 1:
			/*更新共享文件总数和各类型文件数目*/
			List<UserInfoBean> tempList = activity.manageCenter.getAllUsers();
			HomePageHelper.setSharedFilesHint(activity.context, "大家", HomePageHelper.countAllFiles(tempList), activity.totalFileNumText);
			HomePageHelper.updateTypeCounts(tempList, activity.shareItemList, activity.scrollHelper);
			break;
			
		case 2:
			/*收到一条单播信息，在用户列表上显示消息*/
			Date date = new Date();
			ChatMSgBean cMsg = (ChatMSgBean) msg.obj;
			String macAddress = cMsg.getUsrId();
			// The sender id carried in the message is matched against the user ids in the list.
			UserInfoBean userInfoBean = HomePageHelper.findUserById(macAddress, activity.userList);
			if (userInfoBean != null) {
				userInfoBean.time = date;
				userInfoBean.isSeen = false;
				userInfoBean.lastSequence = cMsg.getMsg();
				// The time stamp, unseen flag and last text are set before sorting, so the
				// comparator sees the new time. The adapter is then reset with the reordered list.
				Collections.sort(activity.userList, activity.timeComparator);
				activity.adapter.setItems(activity.userList);
			} else {
				Logger.debug(activity.tag, String.format("user[%s] has offline", macAddress));
			}
			break;
			
		case 3:
			/*收到群聊消息，动态显示*/
			activity.userShareNumText.setVisibility(View.VISIBLE);
			// arg1 is the running group-message count from ChatMessageListener. Anything above 99
			// shows as 99; for example, 150 shows 99.
			if (msg.arg1 > 99) {
				activity.userShareNumText.setText("99");
			} else {
				activity.userShareNumText.setText(msg.arg1 + "");
			}
			activity.dynamicContentText.setVisibility(View.VISIBLE);
			activity.dynamicContentText.setText(msg.obj.toString());
			break;
			
		case 4:
			/*文件传输总数和传输的文件数目*/
			PageInfoBean pageInfo = (PageInfoBean) msg.obj;
			int totalPageCount = pageInfo.getPageSize();
			boolean wipTaskExists = pageInfo.isHasMore();
			int downloadedPageCount = pageInfo.getPageIndex();
			int failedDownloadCount = pageInfo.getTotal();
			Logger.debug("Personal", "总共:" + totalPageCount + "个  已下载：" + downloadedPageCount + "个"+ "   失败：" + failedDownloadCount + "个");
			activity.transingFileNumText.setText(totalPageCount + "");
			// With no tasks, every summary view is hidden and the case ends early.
			if (totalPageCount == 0) {
				activity.taskDotImage.setVisibility(View.GONE);
				activity.currentTotalText.setVisibility(View.GONE);
				activity.leftText.setVisibility(View.GONE);
				activity.transmanagerTaskLayout.setVisibility(View.GONE);
				break;
			}
			
			activity.currentTotalText.setVisibility(View.VISIBLE);
			if (wipTaskExists) {
				activity.taskDotImage.setVisibility(View.VISIBLE);
			} else {
				activity.taskDotImage.setVisibility(View.GONE);
			}
			// Example: 5 total and 5 downloaded shows the all-done text and hides the
			// remaining-files and progress views.
			if (downloadedPageCount == totalPageCount) {
				activity.currentTotalText.setText(totalPageCount + "个任务已全部下载完成！");
				activity.transmanagerTaskLayout.setVisibility(View.GONE);
				activity.transImage.clearAnimation();
				activity.leftText.setVisibility(View.GONE);
			} else {
				if (failedDownloadCount == 0) {
					activity.leftText.setText("还剩下" + (totalPageCount - downloadedPageCount) + "文件未下载");
					activity.transmanagerTaskLayout.setVisibility(View.VISIBLE);
					activity.transImage.setAnimation(AnimationUtils.loadAnimation(activity.context, R.anim.anim_trans_progress));
				} else {
					if (failedDownloadCount + downloadedPageCount == totalPageCount) {
						activity.leftText.setText((totalPageCount - downloadedPageCount) + "个文件下载失败");
						activity.transmanagerTaskLayout.setVisibility(View.GONE);
						activity.transImage.clearAnimation();
					} else {
						activity.leftText.setText(failedDownloadCount + "个失败，" + (totalPageCount - downloadedPageCount - failedDownloadCount) + "个未下载");
						activity.transmanagerTaskLayout.setVisibility(View.VISIBLE);
						activity.transImage.setAnimation(AnimationUtils.loadAnimation(activity.context, R.anim.anim_trans_progress));
					}
				}

				// Example: 6 downloaded of 10 reads 已下载6个/总共10个. leftText is then made visible
				// with the text chosen above.
				activity.currentTotalText.setText("已下载" + downloadedPageCount + "个/总共" + totalPageCount + "个");
				activity.leftText.setVisibility(View.VISIBLE);
				// This check runs after the branch above, so its text and visibility are what
				// remain unless some failed and some are still pending. Example: 10 total, 6 done,
				// 1 failed shows "1个失败，3个未下载", while 4 failed shows "4个文件下载失败".
				if (failedDownloadCount != 0 && failedDownloadCount + downloadedPageCount == totalPageCount) {
					activity.leftText.setText((totalPageCount - downloadedPageCount) + "个文件下载失败");
					activity.transmanagerTaskLayout.setVisibility(View.GONE);
					activity.transImage.clearAnimation();
				} else if (failedDownloadCount == 0) {
					activity.leftText.setText("还剩下" + (totalPageCount - downloadedPageCount) + "文件未下载");
					activity.transmanagerTaskLayout.setVisibility(View.VISIBLE);
					activity.transImage.setAnimation(AnimationUtils.loadAnimation(activity.context, R.anim.anim_trans_progress));
				}
			}
			break;
			
		default:
			break;
		}
	}
}
