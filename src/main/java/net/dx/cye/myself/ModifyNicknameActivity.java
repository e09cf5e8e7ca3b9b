/*
 * Edits a nickname in a screen that a tap outside does not close. onCreate loads the
 * "key_nickname" extra into the field and puts the cursor at its end. The right button returns the
 * trimmed text under the same key with RESULT_OK, and the left button closes without setting a
 * result.
 */
package net.dx.cye.myself;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;

/**
 * Dialog-like screen that edits the nickname given as "key_nickname" and returns it under the
 * same key. The confirm button is enabled only for a nickname of 1 to 8.
 */
public class ModifyNicknameActivity extends BaseActivity implements View.OnClickListener {
	private EditText nicknameEdit;
	private Button bottomLeftButton;
	Button bottomRightButton;
	TextView hintText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_nickname);
		// A tap outside the window does not close it, so only the buttons end the edit.
		setFinishOnTouchOutside(false);

		nicknameEdit = (EditText) findViewById(R.id.ay_modify_nickname_et_nickname);
		hintText = (TextView) findViewById(R.id.ay_modify_nickname_tv_hint);
		bottomLeftButton = (Button) findViewById(R.id.ay_modify_nickname_btn_left);
		bottomRightButton = (Button) findViewById(R.id.ay_modify_nickname_btn_right);
		bottomLeftButton.setOnClickListener(this);
		bottomRightButton.setOnClickListener(this);

		// The watcher is added before the text is set, so it also sees the starting nickname.
		nicknameEdit.addTextChangedListener(new ModifyNicknameWatcher(this));
		String nickname = getIntent().getStringExtra("key_nickname");
		nicknameEdit.setText(nickname);
		// Skipped for an empty or missing nickname, since null has no length to move the cursor
		// to.
		if (!TextUtils.isEmpty(nickname)) {
			nicknameEdit.setSelection(nickname.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ay_modify_nickname_btn_right:
			// The launching intent is reused as the result, so its other extras go back to the
			// caller as well.
			Intent intent = getIntent();
			// Leading and trailing spaces are dropped; "  Tom " comes back as "Tom".
			intent.putExtra("key_nickname", nicknameEdit.getText().toString().trim());
			setResult(Activity.RESULT_OK, intent);
			onBackPressed();
			break;
		case R.id.ay_modify_nickname_btn_left:
			// No setResult here, so the caller receives Android's default RESULT_CANCELED.
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
