/*
 * A horizontal row that holds the content and, to its right, an action area. The list forwards
 * touch events, and a mostly horizontal drag scrolls the row left by up to the action area's
 * width. On release the row animates open or closed through a Scroller that computeScroll steps
 * each frame. The listener hears the status when dragging starts and again when it settles.
 */
package net.dx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import net.dx.groupshare.R;

/**
 * 可向左滑动露出删除区域的列表项
 * 内容放在slide_view_content中，删除区域slide_view_holder在内容右侧，滑动时整体左移
 */
public class SlideView extends LinearLayout {
    /** 关闭 */
    public static final int SLIDE_STATUS_OFF = 0;
    /** 开始滑动 */
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    /** 展开 */
    public static final int SLIDE_STATUS_ON = 2;

    private ViewGroup contentView;
    private View holderView;
    private Scroller scroller;
    private OnSlideListener onSlideListener;
    /**
     * Holds one of the three SLIDE_STATUS values; shrink sets it to off at once, before the
     * closing animation finishes.
     */
    private int status = SLIDE_STATUS_OFF;
    private int lastX;
    private int lastY;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        scroller = new Scroller(context);
        View.inflate(context, R.layout.slide_view_merge, this);
        contentView = (ViewGroup) findViewById(R.id.slide_view_content);
        holderView = findViewById(R.id.slide_view_holder);
    }

    public void setContentView(View view) {
        contentView.addView(view);
    }

    /**
     * 删除区域上的文字
     */
    public void setActionText(String text) {
        ((TextView) findViewById(R.id.slide_view_delete)).setText(text);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 收起删除区域
     */
    public void shrink() {
        status = SLIDE_STATUS_OFF;
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    /**
     * 同shrink()
     */
    public void close() {
        shrink();
    }

    /**
     * 由列表转交的触摸事件：横向拖动跟随手指，抬起时停在展开或关闭的位置
     */
    public void handleTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int scrollX = getScrollX();
        int holderWidth = holderView.getWidth();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any open or close animation still running, so the new drag starts from
                // where the row is now.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - lastX;
                int deltaY = y - lastY;
                // 以横向为主的移动才算滑动
                if (Math.abs(deltaX) < Math.abs(deltaY) * 2) {
                    break;
                }
                if (status != SLIDE_STATUS_START_SCROLL) {
                    status = SLIDE_STATUS_START_SCROLL;
                    notifySlide();
                }
                // Dragging left gives a negative deltaX and raises scrollX; the result is clamped
                // between 0 and the action area's width.
                int newScrollX = Math.max(0, Math.min(holderWidth, scrollX - deltaX));
                scrollTo(newScrollX, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (status == SLIDE_STATUS_START_SCROLL) {
                    // 拉出超过一半则展开
                    boolean open = scrollX > holderWidth / 2;
                    smoothScrollTo(open ? holderWidth : 0);
                    status = open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF;
                    notifySlide();
                }
                break;
            default:
                break;
        }
        // These are recorded on every event, including down, so the first move is measured from
        // the touch-down point.
        lastX = x;
        lastY = y;
    }

    private void notifySlide() {
        if (onSlideListener != null) {
            onSlideListener.onSlide(this, status);
        }
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        // The duration is 3 ms per pixel, so closing from 160 pixels takes 480 ms.
        scroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // Requests another frame until the Scroller reports that it has finished.
            postInvalidate();
        }
    }

    public interface OnSlideListener {
        /**
         * @param status 0 关闭，1 开始滑动，2 展开
         */
        void onSlide(View view, int status);
    }
}
