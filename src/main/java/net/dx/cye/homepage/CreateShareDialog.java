/*
 * Dialog that shows progress while a share is being created. onCreate inflates the layout, sets
 * the first hint text and starts a rotating image. Callers then push status codes through
 * updateStatus, which swaps the hint text and the check drawable. Status 99 or 100 stops the
 * rotation and shows the finished images. Size and gravity come from setSize and are applied each
 * time the window focus changes, so setSize must be called before the dialog gains focus.
 */
package net.dx.cye.homepage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.talrolor.utils.Logger;

public class CreateShareDialog extends Dialog {
	
	/**
	 * Must be an Activity, because onWindowFocusChanged casts it to read the display size.
	 */
	private Context context;
	private View layout;
	private TextView toastView;
	private ImageView imageUp;
	private ImageView imageDown;
	
	private String text;
	/**
	 * Only read by updateStatus, for status 67.
	 */
	private boolean selected = false;
	private double widthRatio;
	private double heightRatio;
	private int gravity;
	
	
	public CreateShareDialog(Context context) {
		super(context,R.style.comm_dialog_style);
		this.context = context;
	}
	
	public CreateShareDialog(Context context,int style){
		super(context,style);
		this.context = context;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_share);
        layout = findViewById(R.id.dg_cs_layout);
        toastView = (TextView) findViewById(R.id.dg_cs_toast);
        imageUp = (ImageView) findViewById(R.id.dg_cs_inimg_up);
        imageDown = (ImageView) findViewById(R.id.dg_cs_inimg);
        
        
        // The resource is a format string filled with a number, then parsed as HTML so its markup
        // renders.
        text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_1), 1);
        toastView.setText(Html.fromHtml(text));
        toastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dialog_gou_null, 0);
        startRotate();//开启加载动画
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * The views exist only after onCreate; before that toastView is null and the call does
	 * nothing. Codes not listed in the switch leave the dialog unchanged.
	 */
	public void updateStatus(int status) {
		if(toastView != null) {
			switch (status) {
			case 0:
			case 10:
				toastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dialog_gou_null, 0);
				text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_1), 1);
				toastView.setText(Html.fromHtml(text));
				break;
			case 67:
				toastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dialog_create_share_gou, 0);
				if(selected) {
					text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_1), 1);
				}else {
					text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_1), 1);
				}
				toastView.setText(Html.fromHtml(text));
				break;
			case 68:
			case 69:
			case 70:
				toastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dialog_gou_null, 0);
				text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_3), 2);
				toastView.setText(Html.fromHtml(text));
				break;
			// These two codes also end the loading animation and swap in the finished images
			// through finishAnimation.
			case 99:
			case 100:
				toastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dialog_create_share_gou, 0);
				text = String.format(context.getResources().getString(R.string.dialog_create_share_toast_3), 2);
				toastView.setText(Html.fromHtml(text));
				finishAnimation();
				break;
			default:
				break;
			}
		}
	}
	
	public void setSize(int gravity,double widthRatio,double heightRatio) {
		this.gravity = gravity;
		this.widthRatio = widthRatio;
		this.heightRatio = heightRatio;
	}
	
	/**
	 * Recomputes the window size on every focus change from the values given to setSize. Example:
	 * a 1080-pixel-wide display with widthRatio 0.8 gives a width of 864.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.log("TT", "onWindowFocusChanged");
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams param = dialogWindow.getAttributes();
	    dialogWindow.setGravity(gravity);
	    Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
	    // 高度比例为-1时使用布局自身的高度
	    if(heightRatio == -1.0) {
	    	param.height = layout.getHeight();
	    }else {
	    	param.height = (int) (display.getHeight() * heightRatio);
	    }
	    // Width is always a share of the display width; there is no -1 case for it.
	    param.width = (int) (display.getWidth() * widthRatio);
	    dialogWindow.setAttributes(param);
	}
	
	/**
	 * 开启加载动画
	 */
	public void startRotate() {
		// Loads the rotation from resources and forces a linear interpolator so it turns at a
		// steady speed. Only the upper image rotates.
		Animation rotate = AnimationUtils.loadAnimation(context, R.anim.create_share_rotate);
		LinearInterpolator lir = new LinearInterpolator();
		rotate.setInterpolator(lir);
		if(rotate != null) {
			imageUp.startAnimation(rotate);
		}
	}
	
	/**
	 * 结束加载动画
	 */
	public void finishAnimation() {
		// Clearing the animation first stops the rotation before the finished images replace the
		// pictures.
		imageUp.clearAnimation();
		showFinishImages();
	}
	
	/**
	 * 显示加载完成后的图片
	 */
	public void showFinishImages() {
		imageUp.setImageResource(R.drawable.dg_cs_inimg_up_finish);
		imageDown.setImageResource(R.drawable.dg_cs_inimg_down_finish);
	}

}
