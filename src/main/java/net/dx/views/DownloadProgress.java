/*
 * A ProgressBar that draws a text label centred over the bar in white, anti-aliased paint. The
 * two-argument constructor reads the label and a size string such as "14sp" from attributes before
 * building the paint. The other constructors have no size, so the paint uses 16 px. setText
 * replaces the label and posts a redraw, which may be requested from any thread.
 */
package net.dx.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import net.dx.groupshare.R;

/** 自定义下载进度条 */
public class DownloadProgress extends ProgressBar {

    //进度条文字
    private String text = "";
    //文字画笔
    private Paint paint;
    //进度条文字大小
    private String textSize;
    private Context context;

    public DownloadProgress(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }

    public DownloadProgress(Context context, AttributeSet attrs){
        super(context,attrs);
        this.context = context;
        //读取自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.downloadProgressAttributes);
        // getString returns null when the attribute is absent, and onDraw skips drawing in that
        // case.
        text = array.getString(0);
        textSize = array.getString(1);
        array.recycle();
        this.initPaint();
    }

    public DownloadProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initPaint();
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        //设置进度条文字居中
        if (text != null) {
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Subtracting the bounds' centre corrects for glyph offsets. For example, width 200
            // with bounds 0..60 gives x 70, and height 40 with bounds -20..4 gives a baseline y of
            // 28.
            int x = getWidth() / 2 - bounds.centerX();
            int y = getHeight() / 2 - bounds.centerY();
            canvas.drawText(text, x, y, paint);
        }

    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(spToPx(this.context, this.textSize));
        paint.setColor(Color.WHITE);
    }

    public void setText(String text){
        this.text = text;
        postInvalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public static int spToPx(Context context, String sp) {
        // Strips "sp", scales, then rounds: "14sp" with scaledDensity 2 gives 28.5, cast to 28.
        // Null gives an unscaled 16, and a non-numeric string throws NumberFormatException.
        return sp == null ? 16 : (int)(Float.valueOf(sp.replace("sp","")) * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int dpToPx(Context context, String dp) {
        // "dp" is removed before "dip", and "dip" contains no "dp", so both suffixes parse. Null
        // gives 0.
        return dp == null ? 0 : (int)(Float.valueOf(dp.replace("dp","").replace("dip","")) * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
