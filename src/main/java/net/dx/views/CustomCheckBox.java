/*
 * An ImageView that keeps a checked flag and shows one of two background resources for it. Only
 * the two-argument constructor reads the initial state and both resource ids from attributes. The
 * other constructors leave the ids at zero, so the background never changes. setChecked and
 * setCheckedNotify report a real state change to the listener, while toggle flips the state
 * silently.
 */
package net.dx.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import net.dx.groupshare.R;

/**
 * 自定义多功能控件
 * 支持选中或取消选中状态，并根据状态改变控件的背景图片
 */
public class CustomCheckBox extends ImageView {

    /**
     * An id of zero means no resource, and updateBackground then leaves the current background as
     * it is.
     */
    private int backgroundOnRes; //背景图片1
    private int backgroundOffRes; //背景图片2
    private boolean checked = false;
    private OnCheckedChangeListener listener;

    public CustomCheckBox(Context context) {
        super(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs){
        super(context, attrs);
        //读取自定义属性，设置为默认值
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.customCheckBoxAttributes);
        // Indexes 0 to 2 follow the attribute order in customCheckBoxAttributes. The state is
        // assigned before setCheckedNotify, so that call only sets the background.
        checked = array.getBoolean(0, false);
        backgroundOnRes = array.getResourceId(1, 0);
        backgroundOffRes = array.getResourceId(2, 0);
        //配置初始图片状态
        this.setCheckedNotify(checked, false);
        array.recycle();
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setChecked(Boolean check) {
        // The background is refreshed even when the state is unchanged. A null Boolean throws
        // NullPointerException when unboxed.
        updateBackground(check);
        if (this.checked != check) { //两次选择与之前不同
            this.checked = check;
            if (listener != null) {
                listener.onCheckedChanged(this, this.checked); //执行自定义选择方法
            }
        }
    }

    public void toggle() {
        // Flips the state and background but never calls the listener.
        checked = !checked;
        updateBackground(checked);
    }

    //根据选择状态更新背景图片
    private void updateBackground(Boolean checked) {
        if (checked == true) {
            if (this.backgroundOnRes !=0 ) {
                this.setBackgroundResource(this.backgroundOnRes);
            }
        } else {
            if (this.backgroundOffRes != 0) {
                this.setBackgroundResource(this.backgroundOffRes);
            }
        }
    }

    /**
     * 自由设置控件是否执行自定义选择操作
     */
    public void setCheckedNotify(Boolean checked, boolean notify) {
        // With notify false the state and background change, but the listener is not called.
        updateBackground(checked);
        if (this.checked != checked) {
            this.checked = checked;
            if (notify && listener != null)
                listener.onCheckedChanged(this, this.checked);
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    //自定义监听器
    public interface OnCheckedChangeListener{
        void onCheckedChanged(View v, boolean checked);
    }
}
