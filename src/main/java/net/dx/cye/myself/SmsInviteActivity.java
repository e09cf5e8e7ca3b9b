/*
 * Screen for inviting phone contacts by SMS. onCreate looks up the views, wires the adapter and
 * listeners, registers a receiver for "action_sms_sent", and starts ContactLoadTask, which loads
 * contacts off the UI thread and hands them to the adapter. Search text and side-bar letters go
 * through helper listener classes, and filterContacts narrows the shown list. Tapping a row
 * toggles the contact in selectedContacts, and the send button opens a confirm dialog built with
 * SmsDismissListener and SmsConfirmListener. sendInvites sends one SMS per selected contact.
 */
package net.dx.cye.myself;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.talrolor.utils.ContactComparator;
import net.talrolor.utils.ContactsLoader;
import net.talrolor.utils.Logger;
import net.talrolor.utils.PinyinHelper;
import net.dx.views.ClearEditText;
import net.dx.views.SideBar;
import net.dx.views.dialog.AlertDialogBuilder;

public class SmsInviteActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private View contentLayout;
	private ProgressBar progressBar;
	private ClearEditText searchBox;
	private SideBar sideBar;
	ListView contactList;
	private Button sendButton;
	private TextView sideBarToast;
	private TextView emptyView;

	ContactAdapter contactAdapter;
	private ContactsLoader contactManager;
	private List<ContactModel> contacts;
	private PinyinHelper pinyinHelper;
	private ContactComparator contactComparator;
	List<ContactModel> selectedContacts;
	String searchKey = "";

	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy, so the two
	 * calls stay paired.
	 */
	private BroadcastReceiver smsSentReceiver = new SmsSentReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_invite);
		setTopBar(R.string.invite_sms, false);

		// Must run first: initViews and ContactLoadTask use the views this call looks up.
		updateNotificationBar();
		initViews();
		registerSmsReceiver();

		new ContactLoadTask().execute();
	}

	private void updateNotificationBar() {
		contentLayout = findViewById(R.id.ay_sms_real_layout);
		progressBar = (ProgressBar) findViewById(R.id.ay_sms_pb);
		searchBox = (ClearEditText) findViewById(R.id.ay_sms_search);
		sideBar = (SideBar) findViewById(R.id.ay_sms_sidebar);
		contactList = (ListView) findViewById(R.id.ay_sms_list);
		sendButton = (Button) findViewById(R.id.ay_sms_send_btn);

		sideBarToast = (TextView) findViewById(R.id.ay_sms_sidebar_toast);
		emptyView = (TextView) findViewById(R.id.ay_sms_empty);
	}

	private void initViews() {
		// The content stays hidden behind the progress bar until ContactLoadTask.onPostExecute.
		contentLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		selectedContacts = new ArrayList<ContactModel>();
		contactComparator = new ContactComparator();
		pinyinHelper = PinyinHelper.getInstance();
		contactManager = ContactsLoader.getInstance(this);

		contactAdapter = new ContactAdapter(this);
		contactAdapter.setAllContacts(selectedContacts);
		contactList.setAdapter(contactAdapter);

		sideBar.setToastView(sideBarToast);
		sideBar.setOnLetterSelectedListener(new SmsSideBarListener(this));
		searchBox.addTextChangedListener(new SmsSearchWatcher(this));
		contactList.setOnItemClickListener(this);
		sendButton.setOnClickListener(this);
	}

	private void registerSmsReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_sms_sent");
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app, such
		// as the sent intents built in sendInvites.
		registerReceiver(smsSentReceiver, filter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 取消短信发送广播
		unregisterReceiver(smsSentReceiver);
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr	要过滤的字符序列
	 */
	void filterContacts(String filterStr) {
		List<ContactModel> filteredContacts = new ArrayList<ContactModel>();
		// An empty filter shows the full list, and the sort below then reorders the contacts list
		// itself.
		if (TextUtils.isEmpty(filterStr)) {
			filteredContacts = contacts;
		} else {
			filteredContacts.clear();
			if (contacts != null && contacts.size() > 0) {
				for (ContactModel contact : contacts) {
					String name = contact.getName();
					// A contact matches if its name contains the filter as typed, or if the pinyin
					// of the name starts with the filter upper-cased in the default locale. For
					// example, "zh" matches a name whose pinyin begins "ZH".
					if (name.indexOf(filterStr.toString()) != -1
							|| pinyinHelper.toPinyin(name).startsWith(
									filterStr.toString().toUpperCase(Locale.getDefault()))) {
						filteredContacts.add(contact);
					}
				}
			}
		}
		Collections.sort(filteredContacts, contactComparator);
		contactAdapter.updateFilteredContacts(filteredContacts);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's checkbox and selectedContacts are flipped together; the contains checks keep
		// one entry per contact as decided by equals.
		ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) view.getTag();
		ContactModel contact = (ContactModel) contactAdapter.getItem(position);
		if (holder.checkBox.isChecked()) {							// 点击之前是选中状态
			holder.checkBox.setChecked(false);
			if (selectedContacts.contains(contact)) {
				selectedContacts.remove(contact);
			}
		} else {											// 点击之前是取消选中状态
			holder.checkBox.setChecked(true);
			if (!selectedContacts.contains(contact)) {
				selectedContacts.add(contact);
			}
		}
		// INVISIBLE keeps the button's space in the layout. The label is formatted with the count,
		// e.g. 3 selected fills invite_share_btn with 3.
		if (selectedContacts.size() == 0) {
			sendButton.setVisibility(View.INVISIBLE);
		} else {
			sendButton.setVisibility(View.VISIBLE);
		}
		sendButton.setText(String.format(getResources().getString(R.string.invite_share_btn), selectedContacts.size()));
	}

	/**
	 * For each contact, spaces are stripped from getDesc to form the number, and the same invite
	 * text is sent with a sent-status broadcast carrying the contact's name.
	 */
	void sendInvites(List<ContactModel> selectedContacts) {
		for (ContactModel contact : selectedContacts) {
			String selectedContactName = contact.getName();					// 联系人名
			String selectedContactNum = contact.getDesc().replace(" ", "");	// 联系人号码
			Logger.e(tag, "invite4Sms()" + selectedContactName
					+ " , " + selectedContactNum);
			String sms = getString(R.string.invite_sms_msg);
			SmsManager manager = SmsManager.getDefault();
			Intent it = new Intent("action_sms_sent");
			it.putExtra("name", selectedContactName);
			// Using the contact's list index as the request code gives each contact its own
			// PendingIntent; intents that differ only in extras would otherwise share one.
			PendingIntent pi = PendingIntent.getBroadcast(this, selectedContacts.indexOf(contact), it, PendingIntent.FLAG_IMMUTABLE);
			// Text longer than 67 characters is split by divideMessage and each part is sent with
			// the same PendingIntent, so one contact may trigger several sent broadcasts.
			if (sms.length() > 67) {
				List<String> smsList = manager.divideMessage(sms);
				for (String s : smsList) {
					manager.sendTextMessage(selectedContactNum, null, s, pi, null);
				}
			} else {
				manager.sendTextMessage(selectedContactNum, null, sms, pi,
						null);
			}
			// The toast follows the hand-off to SmsManager; the send result arrives later through
			// smsSentReceiver.
			showShortToast("已向 " + selectedContactName + " 发出邀请！");
		}
	}

	@Override
	public void onClick(View v) {
		// Only the send button is registered with this listener, so every click here is a send
		// request.
		if (selectedContacts.size() == 0) {
			showShortToast("未选中联系人");
		} else {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle("邀请");
			builder.setMessage(R.string.invite_sms_msg);
			builder.setNegativeButton("取消", new SmsDismissListener(this));
			builder.setPositiveButton("确定", new SmsConfirmListener(this));
			builder.create().show();
		}
	}

	/**
	 * 异步读取联系人数据的任务
	 */
	class ContactLoadTask extends AsyncTask<Void, Void, List<ContactModel>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ContactModel> doInBackground(Void... params) {
			// Runs on a background thread and fills the contacts field, which filterContacts later
			// reads. If getContacts returns nothing, getSortedContacts is tried instead.
			contacts = contactManager.getContacts();
			if (contacts.size() == 0) {
				contacts = contactManager.getSortedContacts();
			}

			return contacts;
		}

		@Override
		protected void onPostExecute(List<ContactModel> result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);
			// An empty result shows emptyView and keeps the content layout hidden.
			if (result.size() != 0) {
				contentLayout.setVisibility(View.VISIBLE);
				contactAdapter.updateFilteredContacts(result);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
}
