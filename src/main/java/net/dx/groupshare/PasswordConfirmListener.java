/*
 * Checks the password typed for a share before entering it. The text is saved to
 * MainActivity.password first, then an empty value or one shorter than 8 characters only gets a
 * toast without dismissing the dialog. Otherwise checkPassword decides: a match dismisses the
 * dialog and calls enterShare, and a mismatch dismisses it, resets the title to the current share
 * name or defaultName and toasts a wrong-password message.
 */
package net.dx.groupshare;

import android.content.DialogInterface;

import net.dx.cye.bean.HomeScanResultBean;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
	private final HomeScanResultBean item;
    final MainActivity activity;

    PasswordConfirmListener(MainActivity activity, HomeScanResultBean item) {
        this.activity = activity;
		this.item = item;
    }

	@Override
	public void onClick(
			DialogInterface dialog, int which) {
		this.activity.password = this.activity.passwordEdit
				.getText().toString();
		if (StringUtil.isEmpty(this.activity.password)) {
			this.activity.showShortToast("请输入密码");
		} else if (this.activity.password.length() < 8) {
			this.activity.showShortToast("请输入八位或以上密码");
		} else {
			Logger.d(
					"密码",
					"it.name:" + this.item.name);
			if (this.activity
					.checkPassword(this.item)) {
				dialog.dismiss();
				MainActivity.enterShare(this.activity, true);
			} else {
				dialog.dismiss();
				this.activity.centerText
						.setText(StringUtil
								.isEmpty(this.activity
										.getCurrentShareName()) ? this.activity.defaultName
								: this.activity
										.getCurrentShareName());
				this.activity.showShortToast("密码错误");
			}
		}
	}
}
