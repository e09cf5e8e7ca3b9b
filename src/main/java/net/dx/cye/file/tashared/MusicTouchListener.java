/*
 * Marks a check box as touched by the user, so that MusicCheckedListener tells real taps apart
 * from programmatic setChecked calls.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸事件监听器
 */
class MusicTouchListener implements View.OnTouchListener {

    final TaSharedFileMusicAdapter adapter;

    MusicTouchListener(TaSharedFileMusicAdapter pAdapter) {
        this.adapter = pAdapter;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.setTag(true);//标记为用户触摸
        // The tag stays true until the adapter binds this row again and sets it back to false.
        return false;//false(继续执行默认点击动作)
    }
}
