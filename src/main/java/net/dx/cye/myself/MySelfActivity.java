/*
 * Shows the user's own profile and counts of downloaded files, and links to the other personal
 * screens. onResume reloads the user info and counts files in each inbox folder. Its dot appears
 * when a folder holds more files than its stored read count. Picture, nickname and signature edits
 * go to other screens for a result, and onActivityResult saves the returned value and redraws. The
 * share entry opens a grid dialog whose item tap dismisses it and posts the invite text to the
 * chosen platform.
 */
package net.dx.cye.myself;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.app.AppArrangeActivity;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.myshared.MySharedFileActivity;
import net.dx.cye.splash.FillInfo2Activity;
import net.talrolor.utils.AppPreferences;

/**
 * The user's own page: picture, nickname and signature, the downloaded files by kind, and the
 * way to the other "myself" screens.
 */
public class MySelfActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request codes for the three edit screens; onActivityResult branches on the same values.
	 */
	private static final int REQ_PICTURE = 101;
	private static final int REQ_NICKNAME = 102;
	private static final int REQ_SIGNATURE = 103;

	/** The downloaded rows: row, count, dot, title, empty icon, directory, filter, read-count key. */
	private static final int[] DOWNLOADED_ROWS = { R.id.ay_myself_ll_downloaded_apps, R.id.ay_myself_ll_downloaded_musics,
			R.id.ay_myself_ll_downloaded_videos, R.id.ay_myself_ll_downloaded_photos, R.id.ay_myself_ll_downloaded_docs,
			R.id.ay_myself_ll_downloaded_other };
	/**
	 * Every DOWNLOADED_ array has six entries in the same kind order, so index i describes one
	 * kind in all of them.
	 */
	private static final int[] DOWNLOADED_COUNTS = { R.id.ay_myself_tv_downloaded_apps_count,
			R.id.ay_myself_tv_downloaded_musics_count, R.id.ay_myself_tv_downloaded_videos_count,
			R.id.ay_myself_tv_downloaded_photos_count, R.id.ay_myself_tv_downloaded_docs_count,
			R.id.ay_myself_tv_downloaded_other_count };
	private static final int[] DOWNLOADED_DOTS = { R.id.ay_myself_iv_downloaded_apps_dot,
			R.id.ay_myself_iv_downloaded_musics_dot, R.id.ay_myself_iv_downloaded_videos_dot,
			R.id.ay_myself_iv_downloaded_photos_dot, R.id.ay_myself_iv_downloaded_docs_dot,
			R.id.ay_myself_iv_downloaded_other_dot };
	private static final int[] DOWNLOADED_TITLES = { R.string.file_app, R.string.file_music, R.string.file_video,
			R.string.file_photo, R.string.file_document, R.string.file_other };
	private static final int[] DOWNLOADED_EMPTY_ICONS = { R.drawable.listview_empty_app, R.drawable.listview_empty_music,
			R.drawable.listview_empty_video, R.drawable.listview_empty_photo, R.drawable.listview_empty_doc,
			R.drawable.listview_empty_other };
	private static final String[] DOWNLOADED_DIRS = { AppConfig.INBOX_APP_DIR, AppConfig.INBOX_MUSIC_DIR,
			AppConfig.INBOX_VIDEO_DIR, AppConfig.INBOX_PHOTO_DIR, AppConfig.INBOX_DOCUMENT_DIR, AppConfig.INBOX_OTHER_DIR };
	/**
	 * The "other" kind passes 0 as its filter resource id.
	 */
	private static final int[] DOWNLOADED_FILTERS = { R.array.app_filter, R.array.audio_filter, R.array.video_filter,
			R.array.photo_filter, R.array.document_filter, 0 };
	/**
	 * Preference keys read here for the dot and passed to DownloadedFileActivity as
	 * key_downloaded_file_spkey.
	 */
	private static final String[] DOWNLOADED_SPKEYS = { AppPreferences.KEY_READ_COUNT_APP,
			AppPreferences.KEY_READ_COUNT_MUSIC, AppPreferences.KEY_READ_COUNT_VIDEO, AppPreferences.KEY_READ_COUNT_PHOTO,
			AppPreferences.KEY_READ_COUNT_DOC, AppPreferences.KEY_READ_COUNT_OTHER };

	/** The share dialog's platforms, with their icon and name. */
	private static final SHARE_MEDIA[] SHARE_PLATFORMS = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
			SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.RENREN,
			SHARE_MEDIA.DOUBAN, SHARE_MEDIA.YIXIN, SHARE_MEDIA.YIXIN_CIRCLE, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL };
	/**
	 * SHARE_ICONS and SHARE_NAMES each have twelve entries in SHARE_PLATFORMS order, so one grid
	 * position picks matching entries.
	 */
	private static final int[] SHARE_ICONS = { R.drawable.share_weixin, R.drawable.share_weixin_circle,
			R.drawable.share_qq, R.drawable.share_qq_zone, R.drawable.share_sina_weibo, R.drawable.share_tenxu_weibo,
			R.drawable.share_renren, R.drawable.share_douban, R.drawable.share_yixin, R.drawable.share_yixin_circle,
			R.drawable.share_sms, R.drawable.share_email };
	private static final int[] SHARE_NAMES = { R.string.share_wenxin, R.string.share_wenxin_circle, R.string.share_qq,
			R.string.share_qq_zone, R.string.share_sina, R.string.share_tencent, R.string.share_renren,
			R.string.share_douban, R.string.share_yixin, R.string.share_yixin_circle, R.string.share_sms,
			R.string.share_email };

	private ImageView pictureView;
	private TextView nicknameText;
	private TextView genderText;
	private TextView signatureText;
	/**
	 * Reloaded from crashApp in onResume and again before each edit result is applied.
	 */
	private UserInfoBean userInfo;
	/**
	 * The most recent share dialog; onItemClick dismisses it.
	 */
	private AlertDialog shareDialog;
	private UMSocialService shareService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself);
		setTopBar(R.string.myself, 0);

		pictureView = (ImageView) findViewById(R.id.ay_myself_iv_picture);
		nicknameText = (TextView) findViewById(R.id.ay_myself_tv_nickname);
		genderText = (TextView) findViewById(R.id.ay_myself_tv_gender);
		signatureText = (TextView) findViewById(R.id.ay_myself_tv_signature);
		((TextView) findViewById(R.id.ay_myself_tv_version)).setText(" V" + CrashApplication.versionName);

		// These ids and the DOWNLOADED_ROWS ids all go to onClick; the rows are matched in its
		// default branch.
		int[] clickable = { R.id.ay_myself_ll_picture, R.id.ay_myself_ll_nickname, R.id.ay_myself_ll_signature,
				R.id.ay_myself_tv_manager_myshared, R.id.ay_myself_tv_apps, R.id.ay_myself_tv_invite,
				R.id.ay_myself_tv_share, R.id.ay_myself_tv_feedback, R.id.ay_myself_tv_help, R.id.ay_myself_tv_about,
				R.id.ay_myself_tv_setting };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : DOWNLOADED_ROWS) {
			findViewById(id).setOnClickListener(this);
		}
		// The share text is set once and used by every platform picked in the grid.
		shareService = UMServiceFactory.getUMSocialService("com.umeng.share");
		shareService.setShareContent(getString(R.string.invite_sms_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		userInfo = crashApp.getUserInfo();
		showUserInfo();
		showDownloadedCounts();
	}

	private void showUserInfo() {
		// The picture number indexes AppConfig.DEFAULT_PICTURES; gender 1 shows male and any other
		// value female.
		pictureView.setImageResource(AppConfig.DEFAULT_PICTURES[userInfo.picture]);
		nicknameText.setText(userInfo.getNickname());
		genderText.setText(userInfo.gender == 1 ? R.string.gender_male : R.string.gender_female);
		genderText.setCompoundDrawablesWithIntrinsicBounds(userInfo.gender == 1 ? R.drawable.drawleft_myself_gender_male
				: R.drawable.drawleft_myself_gender_female, 0, 0, 0);
		signatureText.setText(userInfo.signature);
	}

	/**
	 * Each kind shows the number of files in its inbox folder, and a dot while there are more
	 * than when the list was last opened.
	 */
	private void showDownloadedCounts() {
		for (int i = 0; i < DOWNLOADED_DIRS.length; i++) {
			// listFiles gives null for a missing folder, counted as 0; every entry in the folder
			// is counted, subfolders too.
			File[] files = new File(DOWNLOADED_DIRS[i]).listFiles();
			int count = files == null ? 0 : files.length;
			((TextView) findViewById(DOWNLOADED_COUNTS[i])).setText(String.valueOf(count));
			// A folder with 5 files and a stored count of 3 shows the dot; with a stored count of
			// 5 or more it hides.
			findViewById(DOWNLOADED_DOTS[i]).setVisibility(
					count > prefs.getInt(DOWNLOADED_SPKEYS[i], 0) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.ay_myself_ll_picture:
			intent = new Intent(currentActivity, ModifyPictureActivity.class);
			// The current picture and the remaining change count go along so the picture screen
			// can limit changes.
			intent.putExtra("key_picture", userInfo.picture);
			intent.putExtra("key_picture_chance_count", userInfo.pictureChanceCount);
			startIntentForResult(intent, REQ_PICTURE);
			break;
		case R.id.ay_myself_ll_nickname:
			intent = new Intent(currentActivity, ModifyNicknameActivity.class);
			intent.putExtra("key_nickname", userInfo.getNickname());
			startIntentForResult(intent, REQ_NICKNAME);
			break;
		case R.id.ay_myself_ll_signature:
			intent = new Intent(currentActivity, FillInfo2Activity.class);
			intent.putExtra("key_signature", userInfo.signature);
			// The signature screen gets the "save" string id as key_flag_resid.
			intent.putExtra("key_flag_resid", R.string.save);
			startIntentForResult(intent, REQ_SIGNATURE);
			break;
		case R.id.ay_myself_tv_manager_myshared:
			startIntent(new Intent(currentActivity, MySharedFileActivity.class));
			break;
		case R.id.ay_myself_tv_apps:
			startIntent(new Intent(currentActivity, AppArrangeActivity.class));
			break;
		case R.id.ay_myself_tv_invite:
			startIntent(new Intent(currentActivity, InviteActivity.class));
			break;
		case R.id.ay_myself_tv_share:
			showShareDialog();
			break;
		case R.id.ay_myself_tv_feedback:
			// A mailto intent addressed to the official email string, with the feedback string as
			// subject, opened through a chooser.
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.myself_official_email)));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.myself_feedback));
			startIntent(Intent.createChooser(intent, getString(R.string.myself_feedback)));
			break;
		case R.id.ay_myself_tv_help:
			intent = new Intent(currentActivity, HelpActivity.class);
			intent.putExtra("key_from_shortcut", false);
			startIntent(intent);
			break;
		case R.id.ay_myself_tv_about:
			startIntent(new Intent(currentActivity, AboutActivity.class));
			break;
		case R.id.ay_myself_tv_setting:
			startIntent(new Intent(currentActivity, SettingActivity.class));
			break;
		default:
			// Matches the clicked id against the download rows and opens the file list with that
			// kind's title, empty icon, folder, filter and read-count key.
			for (int i = 0; i < DOWNLOADED_ROWS.length; i++) {
				if (DOWNLOADED_ROWS[i] == v.getId()) {
					intent = new Intent(currentActivity, DownloadedFileActivity.class);
					intent.putExtra("key_downloaded_file_title_resid", DOWNLOADED_TITLES[i]);
					intent.putExtra("key_downloaded_file_empty_resid", DOWNLOADED_EMPTY_ICONS[i]);
					intent.putExtra("key_downloaded_file_directory", DOWNLOADED_DIRS[i]);
					intent.putExtra("key_downloaded_file_filter_resid", DOWNLOADED_FILTERS[i]);
					intent.putExtra("key_downloaded_file_spkey", DOWNLOADED_SPKEYS[i]);
					startIntent(intent);
				}
			}
			break;
		}
	}

	/**
	 * A grid of share platforms; the cancel button carries the dialog for MySelfDismissListener.
	 */
	private void showShareDialog() {
		// A new dialog is built on each call; grid taps go to this activity's onItemClick.
		View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
		GridView grid = (GridView) view.findViewById(R.id.dialog_share_gv);
		grid.setAdapter(new ShareAdapter());
		grid.setOnItemClickListener(this);
		shareDialog = new AlertDialog.Builder(this).setView(view).create();
		View cancel = view.findViewById(R.id.share_cancel_btn);
		cancel.setTag(shareDialog);
		cancel.setOnClickListener(new MySelfDismissListener(this));
		shareDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is closed first; the position indexes SHARE_PLATFORMS because the adapter
		// lists the platforms in that order.
		shareDialog.dismiss();
		shareService.postShare(this, SHARE_PLATFORMS[position], new MySelfShareListener(this));
	}

	private class ShareAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return SHARE_PLATFORMS.length;
		}

		@Override
		public Object getItem(int position) {
			return SHARE_PLATFORMS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused, so icon and name are set again every time.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.gv_item_share, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.img_icon)).setImageResource(SHARE_ICONS[position]);
			((TextView) convertView.findViewById(R.id.share_text)).setText(SHARE_NAMES[position]);
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit changes and saves nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// The stored user info is fetched again so the edit is applied to the current copy.
		userInfo = crashApp.getUserInfo();
		switch (requestCode) {
		case REQ_PICTURE:
			// If the extra is missing the current picture is kept.
			userInfo.picture = data.getIntExtra("key_picture", userInfo.picture);
			break;
		case REQ_NICKNAME:
			userInfo.setNickname(data.getStringExtra("key_nickname"));
			break;
		case REQ_SIGNATURE:
			userInfo.signature = data.getStringExtra("key_signature");
			break;
		default:
			// An unknown request code returns here, so nothing is saved.
			return;
		}
		// Saved before redrawing, so onResume later reloads the edited value.
		crashApp.saveUserInfo(userInfo);
		showUserInfo();
	}
}
