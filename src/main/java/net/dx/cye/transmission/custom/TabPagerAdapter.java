/*
 * Feeds a ViewPager its pages and tab titles from two lists set after construction; with no
 * fragments it reports zero pages.
 */
package net.dx.cye.transmission.custom;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * FragmentPagerAdapter 实现（也就是 ViewPager）的适配器
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;
	private List<CharSequence> titles;

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	// 设置要显示的 fragments
	public void setFragments(List<Fragment> value) {
		fragments = value;
		this.notifyDataSetChanged();
	}

	// 设置 tab 标题栏上显示的文字内容
	public void setTitles(List<CharSequence> value) {
		// No refresh is triggered here, unlike setFragments.
		titles = value;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments == null ? null : fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments == null ? 0 : fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are looked up by the same position as fragments, so a title list shorter than the
		// fragment list fails for the later pages.
		return titles != null ? titles.get(position) : super.getPageTitle(position);
	}
}
