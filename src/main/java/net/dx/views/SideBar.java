/*
 * A vertical strip of 27 index letters, '#' then A to Z, drawn in equal rows. Touching or dragging
 * picks the row under the finger, highlights it, shows it in the optional toast view and tells the
 * listener. Lifting or cancelling clears the choice, hides the toast and reports the touch-up.
 */
package net.dx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.dx.groupshare.R;

/**
 * 联系人列表右侧的字母索引条，按住或滑过时报告所在字母
 */
public class SideBar extends View {
    public static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private OnLetterChangedListener listener;
    private TextView toastView;
    private Paint paint = new Paint();
    /**
     * Index into LETTERS of the highlighted row, or -1 when no row is touched.
     */
    private int choose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setTextSize(getResources().getDimension(R.dimen.alphabet_size));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 显示当前字母的提示框
     */
    public void setToastView(TextView toastView) {
        this.toastView = toastView;
    }

    public void setOnLetterSelectedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0, 186, 255) : Color.GRAY);
            // The baseline sits a quarter row above the bottom of row i. Example: a 540 pixel tall
            // bar has rows of 20, so row 0's baseline is at 15.
            canvas.drawText(LETTERS[i], getWidth() / 2f, itemHeight * (i + 1) - itemHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch height to a row: with height 540, y 105 gives 105 / 540 * 27 = 5.25, so
        // row 5, letter E. Touches at or below the bottom give 27 or more and are ignored below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (toastView != null) {
                    toastView.setVisibility(View.INVISIBLE);
                }
                if (listener != null) {
                    listener.onTouchUp();
                }
                invalidate();
                break;
            default:
                // Only a change of row is reported, so dragging within one letter calls the
                // listener once.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    if (toastView != null) {
                        toastView.setText(LETTERS[index]);
                        toastView.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true claims the whole gesture, so later moves and the final up keep arriving
        // here.
        return true;
    }

    public interface OnLetterChangedListener {
        void onTouchUp();

        void onLetterChanged(String letter);
    }
}
