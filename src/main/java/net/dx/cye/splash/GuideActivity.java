/*
 * Full-screen three-page introduction. onCreate builds one dot and one full-size image per entry
 * of guideImages and binds the images to a ViewPager through PageAdapter. onPageSelected keeps
 * exactly one dot focused and shows the experience button only on the last page: it fades in there
 * and fades out only when moving from the last page back to the second. Tapping the button records
 * the app's version code in prefs under sp_version_code_guide. It then opens FillInfo1Activity if
 * the stored gender is still -1, otherwise MainActivity, and finishes the guide.
 */
package net.dx.cye.splash;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.MainActivity;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.talrolor.utils.ViewAnimations;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public static final String TAG = GuideActivity.class.getSimpleName();
	public static final int PAGE_FIRST = 0;
	public static final int PAGE_SECOND = 1;
	public static final int PAGE_THIRD = 2;

	private ViewPager pager;
	private LinearLayout dotsLayout;
	/**
	 * Its length sets both the dot count and the page count, but onPageSelected addresses dots
	 * through the three fixed PAGE_ constants, so the array and those constants have to agree.
	 */
	private int[] guideImages = null;
	private List<ImageView> dotViews;
	private List<View> pageViews;
	private PageAdapter pagerAdapter;
	/**
	 * Starts at PAGE_FIRST, so the first dot is drawn focused when the dots are built.
	 */
	private int currentPage = PAGE_FIRST;
	/**
	 * Checked against PAGE_THIRD when page two is selected, to choose fade-out over hiding. It
	 * holds the previously selected page after every selection.
	 */
	private int pageTransitionFlag = 0; // page切换依据
	private Button experienceButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen is reversed with FLAG_FORCE_NOT_FULLSCREEN just before the guide finishes.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_guide);

		// 初始化
		guideImages = new int[] { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 }; // 指引图片集合

		pager = (ViewPager) findViewById(R.id.ay_guide_pager);
		dotsLayout = (LinearLayout) findViewById(R.id.ay_guide_ll_dots);
		experienceButton = (Button) findViewById(R.id.ay_guide_btn_experience);
		experienceButton.setOnClickListener(this);

		// Must run after the views are looked up, since it adds to dotsLayout and sets the pager's
		// adapter.
		updateNotificationBar(); // 初始化界面

	}


	/**
	 * 初始化导航点与引导页
	 */
	private void updateNotificationBar() {
		// 初始化导航点
		dotViews = new ArrayList<ImageView>();
		for (int i = 0; i < guideImages.length; i++) {
			ImageView dotView = new ImageView(this);
			dotView.setImageResource(currentPage == i ? R.drawable.dot_guide_focused : R.drawable.dot_guide_normal);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			// Layout margins are in pixels, so the dot spacing does not scale with screen density.
			params.leftMargin = 10;
			params.rightMargin = 10;

			dotView.setLayoutParams(params);
			dotsLayout.addView(dotView);
			dotViews.add(dotView);
		}

		// 初始化引导页
		pageViews = new ArrayList<View>();
		for (int i = 0; i < guideImages.length; i++) {
			ImageView guideView = new ImageView(this);
			// FIT_XY stretches each guide image to the full page, ignoring its aspect ratio.
			guideView.setScaleType(ImageView.ScaleType.FIT_XY);
			guideView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			guideView.setImageResource(guideImages[i]);
			pageViews.add(guideView);
		}

		pagerAdapter = new PageAdapter(pageViews);
		pager.setAdapter(pagerAdapter);
		// Registered after the adapter so that page selection updates the dots and the button.
		pager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


	@Override
	public void onPageScrollStateChanged(int state) {}


	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		switch (currentPage) {
		case PAGE_FIRST:
			experienceButton.setVisibility(View.GONE);
			dotViews.get(PAGE_FIRST).setImageResource(R.drawable.dot_guide_focused);
			dotViews.get(PAGE_SECOND).setImageResource(R.drawable.dot_guide_normal);
			dotViews.get(PAGE_THIRD).setImageResource(R.drawable.dot_guide_normal);
			break;

		case PAGE_SECOND:
			dotViews.get(PAGE_FIRST).setImageResource(R.drawable.dot_guide_normal);
			dotViews.get(PAGE_SECOND).setImageResource(R.drawable.dot_guide_focused);
			dotViews.get(PAGE_THIRD).setImageResource(R.drawable.dot_guide_normal);
			// Example: going from page three to page two finds the flag at 2 and fades the visible
			// button out over 200 ms; arriving from page one, the button is already hidden, so it
			// is simply set GONE.
			if (pageTransitionFlag == PAGE_THIRD) {
				ViewAnimations.getInstance().fadeOut(experienceButton, 200L, 0L);
			} else
				experienceButton.setVisibility(View.GONE);
			break;

		case PAGE_THIRD:
			dotViews.get(PAGE_FIRST).setImageResource(R.drawable.dot_guide_normal);
			dotViews.get(PAGE_SECOND).setImageResource(R.drawable.dot_guide_normal);
			dotViews.get(PAGE_THIRD).setImageResource(R.drawable.dot_guide_focused);
			// Runs each time the last page is selected, so the button reappears after swiping back
			// and forth.
			ViewAnimations.getInstance().fadeIn(experienceButton, 500L, 0L); // 渐现体验按钮
			break;

		}
		// 记录当前页作为判断依据
		pageTransitionFlag = currentPage;
	}


	/**
	 * Each page is a prebuilt view: instantiateItem adds it to the container and returns the same
	 * view as the page key, and isViewFromObject matches keys by identity.
	 */
	class PageAdapter extends PagerAdapter {

		private List<View> views;

		public PageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// A null list counts as zero pages.
			return views == null ? 0 : views.size();
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added, so it can be added again when the
			// page is revisited. With three pages, positions are 0 to 2 and the modulo leaves them
			// unchanged.
			container.removeView(views.get(position % getCount()));
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position % getCount()), 0);
			// The returned key is the view just added, as isViewFromObject requires.
			return views.get(position);
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}


		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Null observers are ignored instead of being passed to the base class.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ay_guide_btn_experience:
			// 引导已看过：这个版本不再显示
			prefs.putInt("sp_version_code_guide", CrashApplication.versionCode);
			// 未填写性别时打开填写信息界面，否则进入主界面
			Intent intent;
			// Gender is written only when the first profile step completes, so -1 means that step
			// has not been finished.
			if (crashApp.getUserInfo().gender == -1) {
				intent = new Intent(this, FillInfo1Activity.class);
			} else {
				intent = new Intent(this, MainActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent(intent);
			// Full screen is dropped before finishing, so the status bar returns for the next
			// screen.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			finish();
			break;

		}

	}


}
