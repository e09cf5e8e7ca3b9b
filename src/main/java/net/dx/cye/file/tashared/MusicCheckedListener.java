/*
 * Turns a user's tap on a music row's check box into a file selection on the hosting activity,
 * then redraws the list. It relies on the Boolean tag of the button: MusicTouchListener sets it
 * true on touch, and the music adapter resets it to false each time it binds the row.
 */
package net.dx.cye.file.tashared;

import android.widget.CompoundButton;

import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;

/**
 * 选择事件监听器
 */
class MusicCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final TaSharedFileMusicAdapter adapter;
    private final FileInfoBean item;
    private final ViewHolder holder;

    MusicCheckedListener(TaSharedFileMusicAdapter pAdapter, FileInfoBean pFileInfo, ViewHolder pHolder) {
        this.adapter = pAdapter;
        this.item = pFileInfo;
        this.holder = pHolder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only changes that follow a touch pass this test. While getView calls setChecked the tag
        // is false, so restoring a row's state never calls selectFile again. The tag must already
        // hold a Boolean, or this unboxing fails.
        if ((Boolean) buttonView.getTag()) {
            adapter.activity.selectFile(item, holder.iconView, isChecked);
            // Redrawing lets every visible row pick up the new selection state, read through
            // isSelected on the next getView.
            adapter.notifyDataSetChanged();
        }
    }

}
