/*
 * Applies one photo checkbox's changes to the detail adapter's shared selection map and count,
 * then refreshes the summary.
 */
package net.dx.cye.file.tashared;

import android.widget.CompoundButton;

import net.dx.cye.bean.FileInfoBean;

class PhotoDetailCheckListener implements CompoundButton.OnCheckedChangeListener{

	final TaSharedPhotoDetailAdapter adapter;
	private final FileInfoBean bean;
	
	PhotoDetailCheckListener(TaSharedPhotoDetailAdapter adapter, FileInfoBean bean){
		this.adapter = adapter;
		this.bean = bean;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			// Adding only when the id is absent keeps selectedCount equal to the matching map
			// entries, so a repeated check changes nothing, as when a rebind sets a box that is
			// already selected.
			if(adapter.selectedFiles.get(bean.getId()) == null){
				adapter.selectedFiles.put(bean.getId(), bean);
				adapter.selectedCount ++;
			}
		}else{
			if(adapter.selectedFiles.get(bean.getId()) != null){
				adapter.selectedFiles.remove(bean.getId());
				adapter.selectedCount --;
			}
		}
		
		adapter.updateSummary();
	}

}
