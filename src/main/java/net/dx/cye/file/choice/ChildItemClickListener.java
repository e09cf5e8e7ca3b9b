/*
 * Routes a tap on a photo in one grid row to ChoiceGroupAdapter with that row's fixed group and
 * row indexes. In share mode it first enforces a 400-photo selection limit.
 */
package net.dx.cye.file.choice;

import android.view.View;
import android.widget.AdapterView;

import net.dx.cye.file.ViewHolder;

class ChildItemClickListener implements AdapterView.OnItemClickListener {
	final ChoiceGroupAdapter owner;
	
	private final int groupIndex; //The index within the group array
	private final int childIndex;

	ChildItemClickListener(ChoiceGroupAdapter owner, int groupIndex, int childIndex) {
		this.owner = owner;
		this.groupIndex = groupIndex;
		this.childIndex = childIndex;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ViewHolder holder = (ViewHolder)view.getTag();
		if(owner.activity.shareMode) {
			// Works out the count after the toggle: a checked box will be unchecked (-1) and an
			// unchecked one checked (+1). For example, photoCount 400 plus an unchecked item gives
			// 401, so the toast shows and nothing toggles.
			int count = (holder.checkBox.isChecked() ? -1 : 1) + owner.activity.photoCount;
			if(count <= 400) {
				owner.onChildItemClicked(holder, groupIndex, childIndex, position);
			} else {
				owner.activity.showLimitToast("图片", 400);
			}
		} else {
			owner.onChildItemClicked(holder, groupIndex, childIndex, position);
		}
		
	}
}
