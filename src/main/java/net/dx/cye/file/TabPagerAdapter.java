/*
 * Serves fragments from a list, with optional titles, to a pager by position.
 */
package net.dx.cye.file;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter{

	public static final String TAG = TabPagerAdapter.class.getSimpleName();
	
	private List<Fragment> fragments;
	private String[] titles;

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public TabPagerAdapter(FragmentManager fm,List<Fragment> fragmentList){
		super(fm);
		this.fragments = fragmentList;
		notifyDataSetChanged();
	}
	@Override
	public Fragment getItem(int position){
		// With no list, the count is 0 and getItem returns null.
		return (fragments == null) ? null : fragments.get(position);
	}

	@Override
	public int getCount(){
		return (fragments == null) ? 0 : fragments.size();
	}
	
	public void setTitles(String... titles){
		this.titles = titles;
	}
	
	@Override
	public CharSequence getPageTitle(int position){
		// Titles are indexed by position, so the array needs an entry for every page; without
		// titles the base adapter's default is used.
		return (titles != null) ? titles[position] :  super.getPageTitle(position);
	}

}
