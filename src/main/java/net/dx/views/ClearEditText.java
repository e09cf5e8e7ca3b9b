/*
 * Extends EditText with a clear button drawn as the right compound drawable. The constructors call
 * initClearIcon, which takes the icon from the right drawable set in XML or from a default
 * resource, hides it, and registers the view as its own focus and text listener. The icon then
 * shows only while there is text, and for focus changes only while focused. Lifting a finger over
 * the icon empties the field.
 */
package net.dx.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import net.dx.groupshare.R;

/**
 * 带删除功能的自定义EditText控件
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
    /**
     * Kept even while hidden, because setClearIconVisible swaps this same object in and out of the
     * right slot.
     */
    private Drawable clearIcon; // 删除按钮的Drawable对象

    public ClearEditText(Context paramContext) {
        this(paramContext, null);
    }

    public ClearEditText(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        initClearIcon();
    }

    /**
     * 初始化删除按钮Drawable对象，设置事件
     */
    private void initClearIcon() {
        // Index 2 is the right drawable, and it must be read before setClearIconVisible(false)
        // empties that slot.
        clearIcon = getCompoundDrawables()[2];
        // 如果在xml中没有配置删除图标，那么将读取默认配置，如下
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.edittext_btn_close);
        }
        // 设置删除按钮的矩形区域
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
                clearIcon.getIntrinsicHeight());
        // The bounds are set just above because setCompoundDrawables draws with the drawable's own
        // bounds. The icon starts hidden until focus or text shows it.
        setClearIconVisible(false); // 默认不显示删除按钮
        // A view holds only one focus listener, so a later setOnFocusChangeListener call by a
        // caller replaces this one and the icon stops reacting to focus.
        setOnFocusChangeListener(this); // 设置焦点更改事件
        addTextChangedListener(this); // 设置输入框内容改变监听事件
    }

    /**
     * 当手指抬起的位置在删除按钮的区域内时，设置编辑框内容为空.
     * MotionEvent.ACTION_UP：手指抬起的动作值
     */
    @Override
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        boolean bool = false;
        // A null right drawable means the icon is hidden, so taps there clear nothing.
        if (getCompoundDrawables()[2] != null) {
            if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The hit zone is the icon's width just left of the right padding. For example,
                // width 400, padding 10 and icon 40 clear for x strictly between 350 and 390.
                bool =
                        ((paramMotionEvent.getX() > (getWidth()
                                - getPaddingRight() - clearIcon.getIntrinsicWidth())) && (paramMotionEvent
                                .getX() < (getWidth() - getPaddingRight())));
                if (bool)
                    setText(""); // 设置为空
            }
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    /**
     * 当EditView获得焦点时，输入框内容不为空则显示删除按钮，反之隐藏
     * hasFocus：是否获得焦点
     */
    @Override
    public void onFocusChange(View paramView, boolean paramBoolean) {
        if (paramBoolean)
            setClearIconVisible((getText().length() > 0) ? true : false);
        else
            setClearIconVisible(false);
    }

    /**
     * 设置删除按钮的是否可见.
     */
    protected void setClearIconVisible(boolean paramBoolean) {
        Drawable drawable = paramBoolean ? clearIcon : null;
        // 设置该组件的TextView（EditText是TextView的子类）四周可以显示Drawable对象
        // Drawable是 Android平台对图形的上层抽象，用来封装图形的绘制细节，基类Drawable的裸类应用是一堆纯色的像素点或者Path轨迹如ShapeDrawable。
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], drawable,
                getCompoundDrawables()[3]
        );
    }

    @Override
    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2,
            int paramInt3) {
    }

    /**
     * 当输入框内容改变时回调
     */
    @Override
    public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2,
            int paramInt3) {
        // Runs on every edit, including setText("") from onTouchEvent, so the icon hides itself
        // after clearing. It does not check focus.
        setClearIconVisible(paramCharSequence.length() > 0 ? true : false);
    }

    @Override
    public void afterTextChanged(Editable paramEditable) {
    }

    /**
     * 设置晃动动画
     *
     */
    public void shake() {
        this.setAnimation(createShakeAnimation(5));
    }

    /**
     * 晃动动画
     * 第一个参数 开始x位置的偏移量
     * 第二个参数 结束x位置的偏移量
     * 第三个参数 开始y位置的偏移量
     * 第四个参数 结束y位置的偏移量
     */
    public static Animation createShakeAnimation(int counts) {
        // Moves along x only. CycleInterpolator's sine output spans -1 to 1, so the view swings
        // between -10 and +10 px, five times per second when called from shake.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        //对移动数据进行一次插值 (数学函数 决定物体变化的快慢)
        //CycleInterpolator为周期 counts为周期数量
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        //动画时长
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }
}
