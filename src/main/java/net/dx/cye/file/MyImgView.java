/*
 * Image view that lets the user pan and pinch-zoom its picture through the image matrix, snaps it
 * back to the fitted layout when it is no larger than that, and toggles a companion view on a tap.
 * On the first touch it records the FIT_CENTER matrix and fitted size as the baseline. Each
 * gesture then starts from a matrix snapshot taken at finger-down and applies the total drag
 * offset or pinch ratio to that snapshot. A static scaleState shared by all instances records
 * whether an image is zoomed, which decides whether a one-finger drag pans the image or is left to
 * the parent. On finger-up or cancel the displayed rectangle is recomputed, and the image is
 * centred or pushed against the screen edges.
 */
package net.dx.cye.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MyImgView extends ImageView {
    public static final String TAG = MyImgView.class.getSimpleName();
    private static final int STATE_NORMAL = 1;    // 正常
    private static final int STATE_ZOOM_START = 2;   // 开始放大
    private static final int STATE_ZOOMED = 3;       // 已经放大
    private static final int STATE_FIT = 4;          // 适应大小
    private static final int STATE_BOUNDS = 5;          // 适应大小


    private Context context;
    public TextView progressText;
    public FrameLayout progressLayout;
    private int touchMode = 0;    // 0无 1单点 2多点
    private PointF downPoint = new PointF();
    /**
     * currentMatrix is the working matrix applied to the view, startMatrix is the snapshot taken
     * when a gesture begins, and fitMatrix is the FIT_CENTER layout captured on the first touch
     * and restored whenever the image is not larger than that.
     */
    private Matrix currentMatrix = new Matrix();
    private Matrix startMatrix = new Matrix();
    private Matrix fitMatrix = new Matrix();
    private PointF midPoint;
    private float startDistance = 0;
    private Toast toast;
    private Rect drawableBounds;
    private ImageState imageState = new ImageState();
    /**
     * Size of the image as first fitted on screen; the zoom limits and the snap-back test are
     * measured against it.
     */
    private float fitWidth;
    private float fitHeight;
    /**
     * Stays true until the first touch with a drawable captures the fitted layout; nothing sets it
     * back, so the baseline is the layout at that first touch.
     */
    private boolean needInit = true;
    private float[] matrixValues = new float[9];
    private int screenWidth;
    private int screenHeight;
    private View toggleView;

    /**
     * Static, so one zoom state is shared by every instance; the gallery resets it on each page
     * change.
     */
    private static int scaleState = STATE_BOUNDS;

    /**
     * The inflation constructors leave the context, screen size, toggle view and progress views at
     * their defaults; only the four-argument constructor records the screen size.
     */
    public MyImgView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyImgView(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
    }

    public MyImgView(Context context, View togView, FrameLayout progressLay,
                     TextView progressText) {
        super(context);
        this.context = context;
        this.toggleView = togView;
        this.progressLayout = progressLay;
        this.progressText = progressText;
        // The context is cast to Activity to read the display size in pixels, which the release
        // logic uses to centre the image or align it to the edges.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @SuppressLint("FloatMath")
    private float spacing(MotionEvent event) {
        // Straight-line distance between the first two pointers; pointers at (0,0) and (30,40) are
        // 50 px apart.
        float h = event.getX(1) - event.getX(0);
        float w = event.getY(1) - event.getY(0);
        return FloatMath.sqrt(h * h + w * w);
    }

    private PointF getMidPoint(MotionEvent event) {
        float x = (event.getX(1) + event.getX(0)) / 2;
        float y = (event.getY(1) + event.getY(0)) / 2;
        return new PointF(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x, y;
        // With no drawable there is nothing to transform, but the event is still consumed.
        if (this.getDrawable() == null) {
            return true;
        }
        if (needInit) {
            // The first touch captures the layout FIT_CENTER produced; for a 1000x500 drawable
            // shown at scale 0.72, the fitted size is 720x360.
            this.drawableBounds = this.getDrawable().getBounds();
            fitMatrix.set(this.getImageMatrix());
            float[] matrixValues = new float[9];
            fitMatrix.getValues(matrixValues);
            this.imageState = this.getImageState(matrixValues);
            fitWidth = imageState.right - imageState.left;
            fitHeight = imageState.bottom - imageState.top;
            needInit = false;
        }
        // Masking keeps only the action, so second-finger down and up arrive as
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.touchMode = 1;
                // When zoomed, the parent is told not to intercept, so one finger pans the image
                // instead of changing the page.
                if (scaleState == STATE_ZOOMED) {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    this.setScaleType(ScaleType.MATRIX);
                }
                this.downPoint.set(event.getX(), event.getY());
                this.startMatrix.set(this.getImageMatrix());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                setScaleType(ScaleType.MATRIX);
                touchMode = 2;
                this.startDistance = spacing(event);
                // For fingers 10 px apart or closer, midPoint and startMatrix are not refreshed.
                if (startDistance > 10f) {
                    midPoint = getMidPoint(event);
                    startMatrix.set(this.getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_UP:
                // The matrix shown now becomes the start state for the next gesture.
                startMatrix.set(this.getImageMatrix());
                this.currentMatrix.set(startMatrix);
                this.currentMatrix.getValues(matrixValues);
                this.imageState = this.getImageState(matrixValues);
                x = event.getX();
                y = event.getY();
                // Lifting within 10 px of the down point on both axes counts as a tap and flips
                // the toggle view between visible and gone.
                if (Math.abs(downPoint.x - x) < 10
                        && Math.abs(downPoint.y - y) < 10) {
                    this.setToggleVisibility(this.toggleView != null && this.toggleView.getVisibility() == View.VISIBLE ? View.GONE
                            : View.VISIBLE);
                }
                touchMode = 0;
                // An image no larger than its fitted size on both axes snaps back to the fitted
                // matrix, and the zoom state ends.
                if (imageState.right - imageState.left <= fitWidth
                        && imageState.bottom - imageState.top <= fitHeight) {
                    this.setImageMatrix(fitMatrix);
                    scaleState = STATE_BOUNDS;
                } else {
                    float moveY = 0;
                    float moveX = 0;
                    // An axis no larger than the screen is centred: width 600 with left 200 on a
                    // 720 px screen moves by 360 - (300 + 200) = -140, so the image spans 60 to
                    // 660.
                    if (imageState.bottom - imageState.top <= screenHeight) {
                        moveY = screenHeight / 2f
                                - ((imageState.bottom - imageState.top) / 2 + imageState.top);
                    }
                    if (imageState.right - imageState.left <= screenWidth) {
                        moveX = screenWidth / 2f
                                - ((imageState.right - imageState.left) / 2 + imageState.left);
                    }
                    // An axis larger than the screen is pushed so no gap shows at an edge: on a
                    // 720 px screen, width 1440 with left 100 moves by -100, and with right 600 it
                    // moves by 120.
                    if (imageState.right - imageState.left > screenWidth) {
                        if (imageState.left > 0) {
                            moveX = -imageState.left;
                        }
                        if (imageState.right < screenWidth) {
                            moveX = screenWidth - imageState.right;
                        }
                    }
                    if (imageState.bottom - imageState.top > screenHeight) {
                        if (imageState.top > 0) {
                            moveY = -imageState.top;
                        }
                        if (imageState.bottom < screenHeight) {
                            moveY = screenHeight - imageState.bottom;
                        }
                    }
                    currentMatrix.postTranslate(moveX, moveY);
                    this.setImageMatrix(currentMatrix);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the down point and applied to startMatrix each time,
                // so the image follows the finger without the movements adding up.
                float absX = event.getX() - downPoint.x;
                float absY = event.getY() - downPoint.y;
                if (touchMode == 1
                        && (scaleState == STATE_ZOOMED)) {
                    currentMatrix.set(this.getImageMatrix());
                    currentMatrix.getValues(matrixValues);
                    this.imageState = this.getImageState(matrixValues);
                    currentMatrix.set(startMatrix);
                    currentMatrix.postTranslate(absX, absY);
                    this.setImageMatrix(currentMatrix);
                    // A horizontal drag of more than half the screen width hands the gesture back
                    // to the parent so it can change the page.
                    if (Math.abs(absX) > screenWidth / 2) {
                        this.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                    }
                } else if (touchMode == 2) {
                    float endDistance = spacing(event);
                    if (endDistance > 10f) {
                        this.getImageMatrix().getValues(matrixValues);
                        this.imageState.left = matrixValues[2];
                        this.imageState.top = matrixValues[5];
                        this.imageState.right = imageState.left
                                + drawableBounds.width() * matrixValues[0];
                        this.imageState.bottom = imageState.top
                                + drawableBounds.height() * matrixValues[0];
                        // The ratio is relative to the pinch start, since startDistance is fixed
                        // when the second finger goes down.
                        float finalScale = endDistance / startDistance;
                        // The size is measured from the current matrix, but the scale is applied
                        // to startMatrix.
                        if (imageState.right - imageState.left <= fitWidth
                                && imageState.bottom - imageState.top <= fitHeight) {
                            scaleState = STATE_FIT;
                            this.currentMatrix.set(startMatrix);
                        } else {
                            scaleState = STATE_ZOOMED;
                            this.currentMatrix.set(startMatrix);
                        }
                        // A midpoint outside the image is replaced by the image's centre on that
                        // axis.
                        if (midPoint.x < imageState.left
                                || midPoint.x > imageState.right) {
                            this.midPoint.x = imageState.left + (imageState.right - imageState.left) / 2;
                        }
                        if (midPoint.y < imageState.top
                                || midPoint.y > imageState.bottom) {
                            this.midPoint.y = imageState.top + (imageState.bottom - imageState.top) / 2;
                        }
                        // toScale estimates the resulting width; the zoom is applied only while
                        // that stays between a fifth and five times the fitted width, for example
                        // 144 to 3600 px when fitWidth is 720, and it scales around the pinch
                        // midpoint.
                        float toScale = (imageState.right - imageState.left)
                                * finalScale;
                        if (toScale <= fitWidth * 5
                                && toScale >= fitWidth / 5) {
                            currentMatrix
                                    .postScale(finalScale, finalScale,
                                            midPoint.x, midPoint.y);
                            this.setImageMatrix(currentMatrix);
                        } else {
                            // Going past the upper limit shows a toast, while going below the
                            // lower limit just leaves the image unchanged.
                            if (toScale >= fitWidth / 5) {
                                this.showToast("已经放大五倍啦！");
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Once a finger lifts, further moves neither pan nor pinch until a new gesture
                // starts.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is settled the same way as a finger lift, including the tap
                // check and the snap-back or edge alignment.
                startMatrix.set(this.getImageMatrix());
                this.currentMatrix.set(startMatrix);
                this.currentMatrix.getValues(matrixValues);
                this.imageState = this.getImageState(matrixValues);
                x = event.getX();
                y = event.getY();
                if (Math.abs(downPoint.x - x) < 10
                        && Math.abs(downPoint.y - y) < 10) {
                    this.setToggleVisibility(this.toggleView != null && this.toggleView.getVisibility() == View.VISIBLE ? View.GONE
                            : View.VISIBLE);
                }
                touchMode = 0;
                if (imageState.right - imageState.left <= fitWidth
                        && imageState.bottom - imageState.top <= fitHeight) {
                    this.setImageMatrix(fitMatrix);
                    scaleState = STATE_BOUNDS;
                } else {
                    float moveY = 0;
                    float moveX = 0;
                    if (imageState.bottom - imageState.top <= screenHeight) {
                        moveY = screenHeight / 2f
                                - ((imageState.bottom - imageState.top) / 2 + imageState.top);
                    }
                    if (imageState.right - imageState.left <= screenWidth) {
                        moveX = screenWidth / 2f
                                - ((imageState.right - imageState.left) / 2 + imageState.left);
                    }
                    if (imageState.right - imageState.left > screenWidth) {
                        if (imageState.left > 0) {
                            moveX = -imageState.left;
                        }
                        if (imageState.right < screenWidth) {
                            moveX = screenWidth - imageState.right;
                        }
                    }
                    if (imageState.bottom - imageState.top > screenHeight) {
                        if (imageState.top > 0) {
                            moveY = -imageState.top;
                        }
                        if (imageState.bottom < screenHeight) {
                            moveY = screenHeight - imageState.bottom;
                        }
                    }
                    currentMatrix.postTranslate(moveX, moveY);
                    this.setImageMatrix(currentMatrix);
                }
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    public static void resetScaleState() {
        scaleState = STATE_BOUNDS;
    }

    /**
     * Matrix entries 2 and 5 are the x and y translation, and entry 0 is the x scale, which is
     * used for both axes. With scale 0.72 and translation (0, 300), a 1000x500 drawable spans left
     * 0, top 300, right 720, bottom 660. The shared imageState object is filled and returned; no
     * new object is created.
     */
    private ImageState getImageState(float[] values) {
        this.imageState.left = values[2];
        this.imageState.top = values[5];
        this.imageState.right = imageState.left + drawableBounds.width()
                * values[0];
        this.imageState.bottom = imageState.top + drawableBounds.height()
                * values[0];
        return imageState;
    }

    /**
     * One Toast per view is reused, so a repeated message replaces the one shown instead of
     * queueing; null or blank text is ignored.
     */
    public void showToast(String text) {
        if (text != null && !text.trim().equals("")) {
            if (toast == null) {
                toast = Toast.makeText(getContext(), text.trim(), Toast.LENGTH_SHORT);
            } else {
                toast.setText(text);
            }
            toast.show();
        }
    }

    private void setToggleVisibility(int visibility) {
        if (this.toggleView != null) {
            this.toggleView.setVisibility(visibility);
        }
    }

    /**
     * Displayed rectangle of the image in view coordinates, filled from the image matrix.
     */
    public class ImageState {
        private float left;
        private float top;
        private float right;
        private float bottom;

        @Override
        public String toString() {
            return "ImageState [left=" + left + ", top=" + top + ", right="
                    + right + ", bottom=" + bottom + "]";
        }
    }
}
