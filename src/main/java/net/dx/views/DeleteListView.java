/*
 * A ListView whose rows are SlideView instances and which remembers the row last pressed. On each
 * ACTION_DOWN it finds the row under the finger and stores it. Every touch event is then forwarded
 * to that row's handleTouchEvent before normal list handling. closeSlideView closes the remembered
 * row and reports whether there was one.
 */
package net.dx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import net.talrolor.utils.Logger;

/** 
 * 自定义listview，用于实现侧滑删除 
 */  
public class DeleteListView extends ListView {  
    public static final String TAG = "DeleteListView";

    private SlideView currentSlideView;
    
    public DeleteListView(Context context) {
        super(context);
    }  
    
    public DeleteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }  
    
    public DeleteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SlideView getCurrentSlideView() {
        return this.currentSlideView;
    }
    
    /** 
     * 关闭slideView
     */  
    public boolean closeSlideView() {
        if (this.currentSlideView != null) {
            this.currentSlideView.close();
            return true;
        } else {
            return false;
        }
    }

    /** 
     * 根据响应的motionevent来获取当前的slideView 
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                int y = (int) event.getY();
                int position = this.pointToPosition(x, y);
                if (position != AdapterView.INVALID_POSITION) {
                    // pointToPosition gives an adapter position, but getChildAt needs an index
                    // among the visible children, hence the subtraction. The cast requires each
                    // row view to be a SlideView.
                    int index = position - getFirstVisiblePosition();
                    Logger.e(TAG, "onTouchEvent() index " + index);
                    this.currentSlideView = (SlideView) this.getChildAt(index);
                }
                break;
        }

        // A down outside any row keeps the previous row, so later events still reach it.
        if (this.currentSlideView != null) {
            this.currentSlideView.handleTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
