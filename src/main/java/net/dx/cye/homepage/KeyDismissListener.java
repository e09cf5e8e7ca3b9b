/*
 * Key listener for a popup's content view. It closes the popup on the back key and consumes that
 * key; every other key returns false and is passed on.
 */
package net.dx.cye.homepage;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 
 *	该实现类目的在于处理PopupWindow中的键盘事件；
 */
class KeyDismissListener implements View.OnKeyListener {

	private final PopupWindow popup;

	KeyDismissListener(PopupWindow popup) {
		this.popup = popup;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// 按返回键消失
		boolean dealed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popup.dismiss();
			dealed = true;
		}
		return dealed;
	}
}
