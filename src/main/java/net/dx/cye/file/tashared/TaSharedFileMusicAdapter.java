/*
 * List adapter for shared music files. Each row shows a play icon tagged with its position, the
 * name, the size, the sharer's nickname and a plain CheckBox. Selection works through a touch
 * flag: MusicTouchListener marks the box when the user touches it, and MusicCheckedListener acts
 * only on marked boxes. Because of that, binding a row with setChecked never changes the
 * selection.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;

/**
 * TaShared - 音乐文件适配器
 */
public class TaSharedFileMusicAdapter extends TaSharedFileAdapter {
    public TaSharedFileMusicAdapter(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_file_tashared_music, null);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            holder.selectBox = (CheckBox) convertView.findViewById(R.id.item_file_cb_select2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfoBean fileInfo = getItem(position);
        if (fileInfo != null) {
            //利用tag记录当前图标所在行的index
            holder.iconView.setImageResource(R.drawable.file_thumb_music_play);
            holder.iconView.setTag(position);

            holder.titleView.setText(fileInfo.getName());
            holder.subtitleView.setText(formatSize(fileInfo.getSize()));
            // The timeView shows the sharer's nickname, not a time.
            holder.timeView.setText(getUserNickname(fileInfo.getRemoteId()));

            //tag默认为false,只有用户触摸后的状态变化才会触发选择
            holder.selectBox.setTag(false);
            // New listeners are attached on every bind. This replaces the ones left on a recycled
            // row, so the item and holder they hold always match this position.
            holder.selectBox.setOnTouchListener(new MusicTouchListener(this));
            holder.selectBox.setOnCheckedChangeListener(new MusicCheckedListener(this, fileInfo, holder));
            // This runs after the listener is attached while the tag is false, so the listener
            // fires but does nothing. If setChecked came after a touched tag, it would select the
            // file a second time.
            holder.selectBox.setChecked(isSelected(fileInfo));
        }

        return convertView;
    }
}
