/*
 * Base screen class. In onCreate it joins CrashApplication's activity stack, which onDestroy
 * leaves again, and it starts the push agent and sets the notification-bar preference, rewritten
 * again in onRestart. Created with saved state, it shows a toast, finishes and starts ExitThread,
 * which ends the process about a second later. The setTopBar overloads fill the shared top bar
 * views: a zero resource id or a null string hides a part, and the click listeners they attach
 * call back into this class. Toast helpers reuse Toast instances, and version info and status bar
 * height are cached in CrashApplication statics and in prefs.
 */
package net.dx.widget.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.MainActivity;
import net.dx.groupshare.R;
import net.dx.cye.config.AppConfig;
import net.dx.cye.helper.WifiHomeHelper;
import net.dx.cye.transmission.view.ActivityBaseChart;
import net.talrolor.utils.AppPreferences;
import net.talrolor.utils.Logger;

/**
 * 封装界面跳转、Fragment、Toast、全局变量、Activity栈管理（退出）
 * 
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Package-private so TopLayoutListener can measure it. Only the resource-id setTopBar variants
	 * set it.
	 */
	RelativeLayout topLayout;
	public Button leftButton;
	public TextView centerText;
	public Button rightButton;
	public ImageView iconImage;
	/**
	 * Null until a setTopBar call finds it, which onStart checks before refreshing the image.
	 */
	public ImageView pictureImage;

	public CrashApplication crashApp;
	/** 全局类，保存读取设置的配置文件 **/
	public AppPreferences prefs;
	/**
	 * Set to this in onCreate. The MySelf click listeners use it as the Intent's context.
	 */
	public Activity currentActivity;
	/**
	 * Shared by the short and long helpers, so both reuse the same Toast instance.
	 */
	private Toast toast;
	/**
	 * Built lazily by showHtmlToast together with customToastText.
	 */
	private Toast customToast;
	private TextView customToastText;
	public WifiHomeHelper appHelper;
	/**
	 * Simple class name of the runtime subclass, used as the log tag.
	 */
	public String tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Execution goes on after finish(), so the rest of onCreate still runs and the activity
		// still joins the stack. ExitThread then ends the process after about one second.
		if (savedInstanceState != null) {// 非正常结束，重新启动
			Logger.debug(tag, "应用非正常结束，请重新启动！");
			showLongToast("应用非正常结束，请重新启动！");
			this.finish();
			new ExitThread(this).start();
		}
		currentActivity = this;
		crashApp = CrashApplication.getInstance();
		prefs = AppPreferences.getInstance(this);
		// Removed again in onDestroy.
		crashApp.addActivity(this);// add the activity in the stack
		appHelper = WifiHomeHelper.getInstance();
		PushAgent mPush = PushAgent.getInstance(currentActivity);
		mPush.onAppStart();
		//设置状态栏通知状态
		updateNotificationBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The config's picture value indexes AppConfig.DEFAULT_PICTURES, so it must lie within
		// that array.
		if (pictureImage != null && pictureImage.getVisibility() == View.VISIBLE)
			pictureImage.setImageResource(AppConfig.DEFAULT_PICTURES[crashApp.getConfig().picture]);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		//设置状态栏通知
		updateNotificationBar();
	}

	/**
	 * 是否需要状态栏通信通知
	 */
	private void updateNotificationBar() {
		// instanceof also matches subclasses of MainActivity and ActivityBaseChart, which store
		// false. Any other screen stores true, so opening it after MainActivity turns the
		// preference back on.
		if (this instanceof MainActivity || this instanceof ActivityBaseChart)
			// 主界面、及图表页取消状态栏通信
			prefs.putBoolean2("sp_communication_notification_bar", false);
		else
			prefs.putBoolean2("sp_communication_notification_bar", true);
	}
	
	/** 供子类调用：用于设置是否需要状态栏通知 **/
	protected void setNotificationBarEnabled(boolean enabled) {
		// The next onRestart rewrites this value through updateNotificationBar, so a subclass
		// wanting a different value must set it again afterwards.
		prefs.putBoolean2("sp_communication_notification_bar", enabled);
	}

	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}

	/**
	 * 获取当前版本信息（版本号、版本名称）
	 */
	public void loadVersionInfo() {
		// The lookup runs only if the cache is incomplete: a non-zero code with an empty name
		// still triggers it.
		if (CrashApplication.versionCode != 0
				&& !TextUtils.isEmpty(CrashApplication.versionName))
			return;
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			CrashApplication.versionCode = info.versionCode;
			CrashApplication.versionName = info.versionName;
			Logger.info(tag, "versionCode is " + CrashApplication.versionCode
					+ ", versionName is " + CrashApplication.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Resetting to 0 and empty makes the early-return check fail, so the next call tries
			// again.
			CrashApplication.versionCode = 0;
			CrashApplication.versionName = "";
			Logger.logException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		crashApp.removeActivity(this);
	}

	/**
	 * 设置标题栏上的效果，如果参数为0，则取消相应按钮
	 */
	public void setTopBar(int center_text, boolean boolBack, boolean pictureMySelf) {
		// Shows only the title: both buttons are hidden, boolBack shows the icon image and
		// pictureMySelf shows the clickable picture.
		setTopBarInternal(0, center_text, 0, boolBack, pictureMySelf);
	}

	public void setTopBar(int back_text, int rebuild_text) {
		setTopBarInternal(back_text, 0, rebuild_text, false, false);
	}

	public void setTopBar(int back_text, boolean pictureMySelf) {
		setTopBarInternal(back_text, 0, 0, false, pictureMySelf);
	}

	/**
	 * Zero hides a part: setTopBar(0, R.string.title, 0) hides both buttons and shows only the
	 * title.
	 */
	public void setTopBar(int back_text, int center_text, int rebuild_text) {
		setTopBarInternal(back_text, center_text, rebuild_text, false, false);
	}

	public void setTopBar(String center_text, boolean boolBack, boolean pictureMySelf) {
		// String variants follow the same layout rules, with null hiding a part instead of 0.
		setTopBarInternal(null, center_text, null, boolBack, pictureMySelf);
	}

	public void setTopBar(String backText, boolean click) {
		// click decides whether the picture is shown and opens MySelfActivity when tapped.
		setTopBarInternal(backText, null, null, false, click);
	}

	public void setTopBar(String back_text, String rebuild_text) {
		setTopBarInternal(back_text, null, rebuild_text, false, false);
	}

	@SuppressWarnings("deprecation")
	private void setTopBarInternal(int back_text, int center_text,
			int rebuild_text, boolean boolBack, boolean pictureMySelf) {
		try {
			// The try means a layout without ay_main_top skips the height listener. Each call adds
			// one more TopLayoutListener.
			topLayout = (RelativeLayout) findViewById(R.id.ay_main_top);
			// 当View绘制完毕的时候会收到通知
			topLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new TopLayoutListener(this));
		} catch (Exception e) {
		}
		leftButton = (Button) findViewById(R.id.comm_top_btn_left);
		centerText = (TextView) findViewById(R.id.comm_top_tv_center);
		centerText
				.setMaxWidth((int) (prefs.getScreenWidth() * 0.5));
		rightButton = (Button) findViewById(R.id.comm_top_btn_right);
		iconImage = (ImageView) findViewById(R.id.comm_top_iv_icon);
		pictureImage = (ImageView) findViewById(R.id.comm_top_iv_picture);

		// GONE removes the button from the layout, so it takes no space.
		if (back_text == 0)
			leftButton.setVisibility(View.GONE);
		else {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(back_text);
			leftButton.setOnClickListener(new BackClickListener(this));
		}

		// INVISIBLE rather than GONE keeps the title's space in the bar.
		if (center_text == 0)
			centerText.setVisibility(View.INVISIBLE);
		else {
			centerText.setText(center_text);
			centerText.setVisibility(View.VISIBLE);
		}

		if (rebuild_text == 0)
			rightButton.setVisibility(View.GONE);
		else {
			rightButton.setText(rebuild_text);
			rightButton.setVisibility(View.VISIBLE);
		}

		iconImage.setVisibility(boolBack ? View.VISIBLE : View.GONE);

		if (pictureMySelf) {
			pictureImage.setVisibility(View.VISIBLE);
			// A tap on the picture opens MySelfActivity through PictureMySelfListener.
			pictureImage.setOnClickListener(new PictureMySelfListener(this));
		} else
			pictureImage.setVisibility(View.GONE);
	}

	/**
	 * Same rules with null instead of 0. Unlike the resource-id variant, it neither caps the title
	 * width nor registers TopLayoutListener. It attaches LeftButtonListener and
	 * MySelfClickListener, which act like BackClickListener and PictureMySelfListener.
	 */
	private void setTopBarInternal(String back_text, String center_text,
			String rebuild_text, boolean boolBack, boolean pictureMySelf) {
		leftButton = (Button) findViewById(R.id.comm_top_btn_left);
		centerText = (TextView) findViewById(R.id.comm_top_tv_center);
		rightButton = (Button) findViewById(R.id.comm_top_btn_right);
		iconImage = (ImageView) findViewById(R.id.comm_top_iv_icon);
		pictureImage = (ImageView) findViewById(R.id.comm_top_iv_picture);

		if (back_text == null)
			leftButton.setVisibility(View.GONE);
		else {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(back_text);
			leftButton.setOnClickListener(new LeftButtonListener(this));
		}

		if (center_text == null)
			centerText.setVisibility(View.INVISIBLE);
		else {
			centerText.setText(center_text);
			centerText.setVisibility(View.VISIBLE);
		}

		if (rebuild_text == null)
			rightButton.setVisibility(View.GONE);
		else {
			rightButton.setText(rebuild_text);
			rightButton.setVisibility(View.VISIBLE);
		}

		iconImage.setVisibility(boolBack ? View.VISIBLE : View.GONE);

		if (pictureMySelf) {
			pictureImage.setVisibility(View.VISIBLE);
			pictureImage.setOnClickListener(new MySelfClickListener(this));
		} else
			pictureImage.setVisibility(View.GONE);
	}

	public void showShortToast(String text) {
		// Null, empty or whitespace-only text is ignored and nothing shows.
		if (text == null || text.trim().equals(""))
			return;
		// The Toast is created once with the trimmed text. Later calls change only its text and
		// duration.
		if (toast == null) {
			toast = Toast
					.makeText(getApplicationContext(), text.trim(),
							Toast.LENGTH_SHORT);
		} else
			toast.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public void showShortToast(int resId) {
		// The resource id is resolved to a string first, so the same blank-text rule applies.
		showShortToast(getResources().getString(resId));
	}

	public void showLongToast(String text) {
		if (text == null || text.trim().equals(""))
			return;
		if (toast == null) {
			toast = Toast.makeText(this, text.trim(), Toast.LENGTH_LONG);
		} else
			toast.setText(text);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	public void showLongToast(int resId) {
		showLongToast(getResources().getString(resId));
	}

	@SuppressLint("InflateParams")
	public void showHtmlToast(String text, int duration) {
		// The custom view is inflated once, stretched to at least the full display width and
		// pinned to the top edge.
		if (customToast == null || customToastText == null) {
			customToast = new Toast(this);
			LayoutInflater inflate = LayoutInflater.from(this);
			View toastView = inflate.inflate(R.layout.comm_top_toast, null);
			DisplayMetrics dm = crashApp.getDisplayMetrics();
			toastView.setMinimumWidth((int) dm.widthPixels);
			customToastText = (TextView) toastView
					.findViewById(R.id.comm_top_toast_tv_hint);
			customToast.setView(toastView);
			customToast.setDuration(duration);
			// 相对于父容器的最顶部位置
			customToast.setGravity(Gravity.TOP, 0, 0);
		}
		// The text is parsed as HTML, so markup such as <b> renders bold.
		customToastText.setText(Html.fromHtml(text));
		// Duration is set again on each call because the same Toast serves every duration.
		customToast.setDuration(duration);
		customToast.show();
	}

	public void showHtmlToast(int resId, int duration) {
		showHtmlToast(getString(resId), duration);
	}

	public void startIntent(Intent intent) {
		startActivity(intent);
	}

	public void startIntentForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	public int getStatusBarHeight() {
		// The height is cached in prefs under sp_statusbar_height, where 0 means not yet known.
		int statusBarHeight = prefs.getInt("sp_statusbar_height", 0);
		if (statusBarHeight == 0) {
			try {
				// Reflection on the platform's internal dimen class yields the status_bar_height
				// resource id, which is then resolved to pixels for this device.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(x);
				prefs.putInt("sp_statusbar_height", statusBarHeight);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		Logger.error(tag, "getStatusBarHeight() " + statusBarHeight);
		return statusBarHeight;
	}

	@Override
	public boolean equals(Object object) {
		// Equal only to the very same instance.
		if (object instanceof BaseActivity && (BaseActivity) object == this)
			return true;
		return false;
	}
}
