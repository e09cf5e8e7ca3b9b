/*
 * First of two profile steps: it collects a nickname, a gender choice and consent to the
 * agreement, and shows the avatar from the shared user info. The top bar's right button validates
 * these inputs, saves them through crashApp and opens FillInfo2Activity with the stored signature
 * and R.string.finish as its mode flag. A picture change goes through ModifyPictureActivity under
 * request code 101 and is saved again in onActivityResult. The static activeInstance lets the
 * second step close this screen when filling ends, so onCreate registers it and onDestroy clears
 * it only while it still points here.
 */
package net.dx.cye.splash;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.myself.ModifyPictureActivity;
import net.talrolor.utils.StringUtil;
import net.dx.views.CircleImageView;
import net.dx.views.DrawableLeftButton;
import net.dx.views.dialog.AlertDialogBuilder;

public class FillInfo1Activity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private UserInfoBean userInfo;
	// views
	private CircleImageView fioi1_iv_pic;
	private Button fioi1_btn_modify_pic;
	private EditText fioi1_et_nickname;
	private DrawableLeftButton fioi1_btn_male;
	private DrawableLeftButton fioi1_btn_female;
	private TextView fioi1_tv_read_and_agree;
	private CheckBox fioi1_cb_agree; // 同意协议
	private String nickname;
	/**
	 * -1 means no gender chosen yet, 1 male and 0 female; the next button refuses to continue
	 * while it is -1, and the warning dialog appears only in that state.
	 */
	private int gender = -1;
	// 是否同意协议
	private boolean agree = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first so that closeInstance can finish this screen; a newer instance
		// overwrites an older one.
		activeInstance = this;

		setContentView(R.layout.activity_fill_info1);

		// The shared user record; this screen edits its fields and writes it back with
		// saveUserInfo.
		userInfo = crashApp.getUserInfo();

		setTopBar(0, R.string.myself, R.string.next);
		// The bar is built with the myself title, then its drawable and background are cleared and
		// its text is replaced with the step counter.
		centerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		centerText.setBackgroundColor(0x00000000);
		centerText.setText("填写资料 (1/2)");

		fioi1_iv_pic = (CircleImageView) findViewById(R.id.ay_fill_info_iv_picture);
		fioi1_btn_modify_pic = (Button) findViewById(R.id.ay_fill_info_btn_modify_picture);
		fioi1_et_nickname = (EditText) findViewById(R.id.ay_fill_info_et_nickname);
		fioi1_btn_male = (DrawableLeftButton) findViewById(R.id.ay_fill_info_btn_male);
		fioi1_btn_female = (DrawableLeftButton) findViewById(R.id.ay_fill_info_btn_female);
		fioi1_tv_read_and_agree = (TextView) findViewById(R.id.ay_fill_info_tv_agreement);
		fioi1_cb_agree = (CheckBox) findViewById(R.id.ay_fill_info_cb_accept);

		fioi1_tv_read_and_agree.setText(Html.fromHtml("<u>" + getString(R.string.agreement_title) + "</u>"));

		// 其他初始化工作
		rightButton.setOnClickListener(this);
		fioi1_btn_modify_pic.setOnClickListener(this);
		fioi1_btn_male.setOnClickListener(this);
		fioi1_btn_female.setOnClickListener(this);
		fioi1_tv_read_and_agree.setOnClickListener(this);
		fioi1_cb_agree.setOnCheckedChangeListener(this);

		// userInfo.picture is used as an index into AppConfig.DEFAULT_PICTURES, not as a resource
		// id.
		fioi1_iv_pic.setImageResource(AppConfig.DEFAULT_PICTURES[userInfo.picture]);
		// gender is still -1 here, so the default branch resets both buttons and the avatar border
		// to white.
		updateGenderStyle(gender);

		// Hiding the checkbox leaves agree at its initial true, so the agreement check on next
		// passes. INVISIBLE keeps the checkbox's layout space.
		if (!prefs.isAgreementEnabled()) {
			fioi1_cb_agree.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		// 0 means a plain start; a positive value starts for result with that code.
		int reqCode = 0;
		Intent it = null;

		switch (view.getId()) {
		case R.id.comm_top_btn_right /* next */:
			nickname = fioi1_et_nickname.getText().toString().trim();
			// StringUtil returns a message for an invalid nickname; null or empty means it is
			// valid. The checks run in order (nickname, gender, agreement), and the first one that
			// fails shows a toast and returns before anything is saved.
			String nicknameHint = StringUtil.getNicknameError(nickname);
			if (!TextUtils.isEmpty(nicknameHint)) {
				showShortToast(nicknameHint);
				return;
			}
			if (gender == -1) {
				showShortToast(R.string.gender_choose_hint);
				return;
			}
			if (!agree) {
				showShortToast("使用本软件前请先阅读并同意“" + getString(R.string.agreement_title) + "”");
				return;
			}
			// 保存数据
			userInfo.setNickname(nickname);
			// Gender and nickname are persisted before leaving, so the guide's gender check sees a
			// value other than -1 afterwards.
			userInfo.gender = gender;
			crashApp.saveUserInfo(userInfo);
			// 跳转至第2步
			it = new Intent(currentActivity, FillInfo2Activity.class);
			// The signature prefills step two, and R.string.finish makes FillInfo2Activity act as
			// step 2 of 2 rather than as a signature editor.
			it.putExtra("key_signature", userInfo.signature);
			it.putExtra("key_flag_resid", R.string.finish);
			break;

		case R.id.ay_fill_info_btn_modify_picture:
			it = new Intent(currentActivity, ModifyPictureActivity.class); // 选择头像
			it.putExtra("key_picture", userInfo.picture);
			it.putExtra("key_picture_chance_count", userInfo.pictureChanceCount);
			// Must match the case in onActivityResult.
			reqCode = 101;
			break;

		case R.id.ay_fill_info_btn_male:
		case R.id.ay_fill_info_btn_female:
			// Called before gender is assigned because the dialog shows only while gender is still
			// -1; reversing the two lines would suppress it.
			updateNotificationBar();

			// For example, tapping the female button sets 0, which updateGenderStyle turns into
			// the pink border and the checked female style.
			gender = view.getId() == R.id.ay_fill_info_btn_male ? 1 : 0;
			updateGenderStyle(gender);
			break;

		case R.id.ay_fill_info_tv_agreement:
			it = new Intent(currentActivity, AgreenmentActivity.class);
			break;

		}

		// The gender buttons leave it null, so nothing is started for them.
		if (it != null) {
			if (reqCode > 0)
				startIntentForResult(it, reqCode);
			else
				startIntent(it);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.ay_fill_info_cb_accept:
			// Only the agreement checkbox is handled; other buttons are ignored.
			agree = isChecked;
			break;

		}
	}

	// 1 为男性，0 为女性，其他为未选择
	private void updateGenderStyle(int gender) {
		// Each branch sets both buttons, so switching from one gender to the other never leaves
		// both looking checked; the avatar border colour follows the choice.
		switch (gender) {
		case 1:
			fioi1_iv_pic.setBorderColor(Color.rgb(0, 186, 255));
			fioi1_btn_male.setBackgroundResource(R.drawable.gender_male_bg_checked);
			fioi1_btn_male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_male_white, 0, 0, 0);
			fioi1_btn_male.setTextColor(getResources().getColor(R.color.color_text_white));
			// 置女性按钮为普通样式
			fioi1_btn_female.setBackgroundResource(R.drawable.gender_female_bg_normal);
			fioi1_btn_female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_female, 0, 0, 0);
			fioi1_btn_female.setTextColor(getResources().getColor(R.color.color_text_dark));
			break;

		case 0:
			fioi1_iv_pic.setBorderColor(Color.rgb(255, 102, 204));
			fioi1_btn_female.setBackgroundResource(R.drawable.gender_female_bg_checked);
			fioi1_btn_female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_female_white, 0, 0, 0);
			fioi1_btn_female.setTextColor(getResources().getColor(R.color.color_text_white));
			// 置男性按钮为普通样式
			fioi1_btn_male.setBackgroundResource(R.drawable.gender_male_bg_normal);
			fioi1_btn_male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_male, 0, 0, 0);
			fioi1_btn_male.setTextColor(getResources().getColor(R.color.color_text_dark));
			break;

		default:
			fioi1_iv_pic.setBorderColor(Color.rgb(255, 255, 255));
			fioi1_btn_male.setBackgroundResource(R.drawable.gender_male_bg_normal);
			fioi1_btn_female.setBackgroundResource(R.drawable.gender_female_bg_normal);
			// 复位按钮样式
			fioi1_btn_male.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_male, 0, 0, 0);
			fioi1_btn_female.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gender_female, 0, 0, 0);
			// 复位按钮文字颜色
			fioi1_btn_male.setTextColor(getResources().getColor(R.color.color_text_dark));
			fioi1_btn_female.setTextColor(getResources().getColor(R.color.color_text_dark));
			break;

		}
	}

	/**
	 * 选择性别以后，提示不能再更改性别
	 */
	public void updateNotificationBar() {
		// Shown only before the first choice.
		if (gender == -1) {
			AlertDialogBuilder builder = new AlertDialogBuilder(this);
			builder.setTitle("提示");
			builder.setMessage("性别选定后不能修改，请慎重选择！");
			builder.setNegativeButton("知道了", new Fill1DismissListener(this));
			builder.create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		super.onActivityResult(requestCode, resultCode, it);
		// 用户取消了操作
		if (RESULT_OK != resultCode)
			return;

		switch (requestCode) {
		case 101:
			// The returned index replaces userInfo.picture and is looked up in DEFAULT_PICTURES in
			// the same way as in onCreate.
			userInfo.picture = it.getIntExtra("key_picture", R.drawable.picture_default);
			fioi1_iv_pic.setImageResource(AppConfig.DEFAULT_PICTURES[userInfo.picture]);
			break;

		}

		// Runs for every OK result, whatever the request code.
		crashApp.saveUserInfo(userInfo);
	}

	@Override
	protected void onDestroy() {
		// If a newer instance has already replaced the reference, it is left alone so
		// closeInstance still reaches the live screen.
		if (activeInstance == this)
			activeInstance = null;
		super.onDestroy();
	}

	/**
	 * Holds the most recently created instance. It is cleared when that instance is destroyed.
	 */
	private static FillInfo1Activity activeInstance;

	/**
	 * 关闭此Activity实例（如果存在）
	 */
	public static void closeInstance() {
		// Does nothing when no instance is registered.
		if (activeInstance != null)
			activeInstance.finish();
	}

}
