/*
 * Marks a checkbox as touched by the user before the touch is handled.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

class PhotoItemTouchListener implements View.OnTouchListener{
	
	final TaSharedFilePhotoAdapter adapter;
	
	PhotoItemTouchListener(TaSharedFilePhotoAdapter adapter){
		this.adapter = adapter;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.setTag(true);
		// Returning false lets the checkbox still handle the touch and toggle as usual.
		return false;
	}

}
