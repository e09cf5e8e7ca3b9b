/*
 * Forwards a tap in the phiz grid to the chat activity: the last cell calls onRemoved and any
 * other cell calls onSelected, each with the cell's Integer item, not its position.
 */
package net.dx.cye.transmission.view;

import android.view.View;
import android.widget.AdapterView;

import net.talrolor.utils.Logger;

class PhizItemClickListener implements AdapterView.OnItemClickListener {
	private final FragmentPhiz phiz;

	PhizItemClickListener(FragmentPhiz phiz) {
		this.phiz = phiz;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The fragment must be attached to an ActivityBaseChart, or this cast throws.
		ActivityBaseChart activityBaseChart = (ActivityBaseChart) phiz.getActivity();
		if (position == parent.getCount() - 1) {
			Logger.log(FragmentPhiz.TAG, "------------remove phiz");
			activityBaseChart.onRemoved((Integer) parent.getItemAtPosition(position));
		} else {
			activityBaseChart.onSelected((Integer) parent.getItemAtPosition(position));
		}
	}
}
