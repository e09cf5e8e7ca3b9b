/*
 * A Button that centres its left icon and its text together as one block. Before drawing, it
 * shifts the canvas right by half the width left over after the icon, padding and text. Without a
 * left drawable it draws as a plain Button.
 */
package net.dx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 支持实现 设置按钮文字相对居中效果
 */
public class DrawableLeftButton extends Button {
    public DrawableLeftButton(Context context) {
        super(context);
    }

    public DrawableLeftButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableLeftButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            Drawable drawableLeft = drawables[0];
            if (drawableLeft != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                float drawableWidth = drawableLeft.getIntrinsicWidth();
                // bodyWidth is icon, padding and text. For example, width 300, icon 40, text 60
                // and padding 10 give a body of 110 and a shift of 95.
                float bodyWidth = drawableWidth + textWidth + drawablePadding;
                // Translating before super.onDraw moves the icon and text together, while the
                // vertical position stays unchanged.
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
