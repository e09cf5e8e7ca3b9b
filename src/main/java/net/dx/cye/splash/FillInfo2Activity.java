/*
 * Second profile step or signature editor, chosen by the key_flag_resid extra. With
 * R.string.finish, which is also the default, it titles itself as step 2 of 2, and the right
 * button opens a share prompt whose listeners call finishFilling. With R.string.save, the right
 * button returns the trimmed signature to the caller through setResult and goes back.
 * finishFilling stores the signature in the user info, starts the intent it is given, closes the
 * first step through FillInfo1Activity.closeInstance and finishes this screen.
 */
package net.dx.cye.splash;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.bean.UserInfoBean;
import net.dx.views.dialog.AlertDialogBuilder;

public class FillInfo2Activity extends BaseActivity implements View.OnClickListener {
	private EditText signatureEdit;
	private Intent intent;
	private String signature;
	private int flagResId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fill_info2);

		// 初始化逻辑
		this.intent = getIntent();
		// A missing extra defaults to finish, so a plain launch behaves as the profile step.
		this.flagResId = this.intent.getIntExtra("key_flag_resid", R.string.finish);
		this.signature = this.intent.getStringExtra("key_signature");

		if (flagResId == R.string.finish) {
			setTopBar(R.string.prev, R.string.myself, R.string.finish);
			centerText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			centerText.setBackgroundColor(0x00000000);
			centerText.setText("填写资料 (2/2)");
		} else if (flagResId == R.string.save) {
			setTopBar(R.string.signature, 0, R.string.save);
		}

		signatureEdit = (EditText) findViewById(R.id.ay_fill_info_et_signature);
		signatureEdit.setText(signature); // 设置初始值
		if (!TextUtils.isEmpty(signature)) {
			// Moves the cursor to the end of the prefilled text; skipped when there is none.
			signatureEdit.setSelection(signature.length());
		}
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.comm_top_btn_right /* finish or save */:
			// Kept in the field so that saveSignatureAndFinish, reached later from the dialog,
			// saves this value.
			signature = signatureEdit.getText().toString().trim();
			if (flagResId == R.string.finish) {
				updateNotificationBar();
			} else if (flagResId == R.string.save) {
				// The launching intent is reused as the result, so any extras it already carried
				// go back with the signature.
				intent.putExtra("key_signature", this.signature);
				setResult(RESULT_OK, intent);
				onBackPressed();
			}
			break;

		}
	}

	/**
	 * 填写完个性签名后，提供分享
	 */
	public void updateNotificationBar() {
		AlertDialogBuilder builder = new AlertDialogBuilder(this);
		builder.setTitle("添加共享");
		builder.setMessage("独乐乐不如众乐乐，您手机中好的应用、音乐、视频、图片、文档要和大家一起分享吗？");
		builder.setNegativeButton("稍后再说", new Fill2MainListener(this));
		builder.setPositiveButton("这就去", new Fill2ChoiceListener(this));
		builder.create().show();
	}

	// 供对话框监听器调用
	static void finishFilling(FillInfo2Activity activity, Intent intent) {
		activity.saveSignatureAndFinish(intent);
	}

	/**
	 * 完成填写
	 */
	private void saveSignatureAndFinish(Intent intent) {
		UserInfoBean userInfo = crashApp.getUserInfo();

		userInfo.signature = signature;
		crashApp.saveUserInfo(userInfo);

		// The flag is set on whatever intent the listener passes in before it is started.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent(intent);
		FillInfo1Activity.closeInstance();
		// 关闭当前Activity
		finish();
	}

}
