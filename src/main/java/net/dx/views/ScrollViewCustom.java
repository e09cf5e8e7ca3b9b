/*
 * A horizontal scroll view that tells one listener which of four states it is in: no room to
 * scroll, at the left end, at the right end, or in between. The check runs on every scroll change,
 * including fling scrolling after the finger lifts, and whenever a caller asks for it.
 */
package net.dx.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动条，滚到左端、右端、中间或无法滚动时通知监听器，用来显示或隐藏两侧的箭头
 */
public class ScrollViewCustom extends HorizontalScrollView {
    private OnScrollListener onScrollListener;

    public ScrollViewCustom(Context context) {
        super(context);
    }

    public ScrollViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * 检查当前滚动位置并通知监听器
     */
    public void checkScrollPosition() {
        if (onScrollListener == null) {
            return;
        }
        View child = getChildAt(0);
        // Range is how much wider the first child is than this view; with no child, or a child no
        // wider, it is 0 or less. Example: a 500 wide child in a 300 wide view gives 200, and
        // scrollX 200 reports the right end.
        int range = child == null ? 0 : child.getWidth() - getWidth();
        if (range <= 0) {
            onScrollListener.onNoScroll();
        } else if (getScrollX() <= 0) {
            onScrollListener.onReachLeft();
        } else if (getScrollX() >= range) {
            onScrollListener.onReachRight();
        } else {
            onScrollListener.onScrolling();
        }
    }

    /**
     * 同checkScrollPosition()
     */
    public void onTouchUpdate() {
        checkScrollPosition();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 手指离开后的惯性滚动也要报告
        checkScrollPosition();
    }

    /**
     * 滚动位置的回调：到左端、到右端、内容不需滚动、滚动中
     */
    public interface OnScrollListener {
        void onReachLeft();

        void onReachRight();

        void onNoScroll();

        void onScrolling();
    }
}
