/*
 * Lets the user pick online users from a list and send each one a chat message asking them to
 * share files of the category from the "category" extra. Taps on rows toggle users in
 * selectedUsers, which both the send button's label and the adapter's checkboxes read. The send
 * button opens a confirm dialog, and sendInvites builds one message per chosen user, then shows a
 * toast and closes the screen.
 */
package net.dx.cye.myself;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.widget.base.ItemListAdapter;
import net.dx.cye.bean.ChatData;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.ManageCenter;
import net.dorrovo.net.MessageManager;
import net.dx.views.dialog.AlertDialogBuilder;

/**
 * Asks chosen online users, by a chat message, to share files of the category given as
 * "category".
 */
public class Invite4ShareActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView userList;
	private Button sendButton;
	private UserListAdapter adapter;
	/**
	 * Users in the order they were tapped; UserListAdapter reads it to tick each row's checkbox.
	 */
	List<UserInfoBean> selectedUsers = new ArrayList<UserInfoBean>();
	String inviteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_share);
		setTopBar(R.string.invite_share, 0);

		// The category extra is placed into the invite_to_share format to make the message text.
		inviteText = String.format(getString(R.string.invite_to_share), getIntent().getStringExtra("category"));
		userList = (ListView) findViewById(R.id.ay_share_list);
		sendButton = (Button) findViewById(R.id.ay_share_send_btn);
		// The list holds the online users as returned when the screen is created; it is not
		// refreshed here.
		adapter = new UserListAdapter(this, ManageCenter.getInstance().getOnlineUsers());
		userList.setAdapter(adapter);
		userList.setOnItemClickListener(this);
		sendButton.setOnClickListener(this);
		// Called at start so the button is hidden and shows a count of 0 until a user is picked.
		updateSendButton();
	}

	private void updateSendButton() {
		// While nothing is selected the button is INVISIBLE, so it takes no clicks and the dialog
		// needs at least one user.
		sendButton.setVisibility(selectedUsers.isEmpty() ? View.INVISIBLE : View.VISIBLE);
		sendButton.setText(String.format(getString(R.string.invite_share_btn), selectedUsers.size()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserInfoBean user = adapter.getItem(position);
		// A second tap removes the user; membership uses List.contains, so it follows
		// UserInfoBean's equality.
		if (selectedUsers.contains(user)) {
			selectedUsers.remove(user);
		} else {
			selectedUsers.add(user);
		}
		// Redraws the rows so each checkbox matches selectedUsers again.
		adapter.notifyDataSetChanged();
		updateSendButton();
	}

	@Override
	public void onClick(View v) {
		// Only the send button is registered, so every click opens the confirm dialog with the
		// invite text.
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("邀请");
		builder.setMessage(inviteText);
		builder.setNegativeButton("取消", new DismissDialogListener(this));
		builder.setPositiveButton("确定", new ShareConfirmListener(this));
		builder.create().show();
	}

	/**
	 * Sends the text to each user as a one-to-one chat message from this user.
	 */
	void sendInvites(List<UserInfoBean> users, String text) {
		UserInfoBean localUser = crashApp.getUserInfo();
		MessageManager messageManager = MessageManager.getInstance(this);
		for (UserInfoBean user : users) {
			// A new ChatData is made for each user, with this user's nickname and picture, the app
			// package name as remoteId, and the user's id as target.
			ChatData chat = new ChatData();
			chat.msgType = ChatData.Type.TextAndPhizMsg;
			chat.setChartMsg(false, this, text);
			chat.remoteId = AppConfig.APP_PACKAGE_NAME;
			chat.remoteName = localUser.getNickname();
			chat.userIconIndex = localUser.picture;
			chat.targetId = user.id;
			// Handed to the message manager under the receiving user's id.
			messageManager.removeMessage(user.id, chat);
		}
		// The toast and finish come after the loop whatever each call returned.
		showShortToast("邀请已发出！");
		finish();
	}

	private class UserListAdapter extends ItemListAdapter<UserInfoBean> {
		UserListAdapter(Context context, List<UserInfoBean> users) {
			super(context, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, the checkbox included, is set again on each call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lv_item_invite_share, parent, false);
			}
			UserInfoBean user = getItem(position);
			((ImageView) convertView.findViewById(R.id.lv_item_icon)).setImageResource(AppConfig.DEFAULT_PICTURES[user.picture]);
			((TextView) convertView.findViewById(R.id.lv_item_name)).setText(user.getNickname());
			((ImageView) convertView.findViewById(R.id.lv_item_sex)).setImageResource(user.gender == 1 ? R.drawable.gender_male
					: R.drawable.gender_female);
			((TextView) convertView.findViewById(R.id.lv_item_sign)).setText(user.signature);
			((CheckBox) convertView.findViewById(R.id.lv_item_check_box)).setChecked(selectedUsers.contains(user));
			return convertView;
		}
	}
}
