/*
 * Checks the nickname after every edit and sets the activity's confirm button and hint text to
 * match. The length comes from StringUtil.getLength and is checked against a limit of 8.
 */
package net.dx.cye.myself;

import android.text.Editable;
import android.text.TextWatcher;

import net.dx.groupshare.R;
import net.talrolor.utils.StringUtil;

/*package private*/ class ModifyNicknameWatcher implements TextWatcher{
	final ModifyNicknameActivity modifyNicknameActivity;

	/*package private*/ ModifyNicknameWatcher(ModifyNicknameActivity modifyNicknameActivity) {
		this.modifyNicknameActivity = modifyNicknameActivity;
	}
	@Override
	public void onTextChanged(CharSequence text, int start, int before,
			int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String content=s.toString();
		int len = StringUtil.getLength(content);
		// Length 0 disables the button and shows the empty message in red. More than 8 (for
		// example 9) disables it and turns the normal hint red. Lengths 1 to 8 enable it and show
		// the hint in the hint color.
		if (len == 0) {
			modifyNicknameActivity.bottomRightButton.setEnabled(false);
			modifyNicknameActivity.hintText.setText(R.string.modify_nickname_enter_empty);
			modifyNicknameActivity.hintText.setTextColor(modifyNicknameActivity.getResources().getColor(
					R.color.color_text_red));
		}else if(len>8){
			modifyNicknameActivity.bottomRightButton.setEnabled(false);
			modifyNicknameActivity.hintText.setText(R.string.modify_nickname_enter_hint);
			modifyNicknameActivity.hintText.setTextColor(modifyNicknameActivity.getResources().getColor(R.color.color_text_red));
		} else {
			modifyNicknameActivity.bottomRightButton.setEnabled(true);
			modifyNicknameActivity.hintText.setText(R.string.modify_nickname_enter_hint);
			modifyNicknameActivity.hintText.setTextColor(modifyNicknameActivity.getResources().getColor(
					R.color.color_text_hint));
		}
		
	}

}
