/*
 * List adapter for shared files that are neither photos, videos, music nor APKs. Each row shows
 * the name, the size, the sharer's nickname, a check box taken from the shared selection map and a
 * fixed icon chosen from the file's mime type. Rows use the view-holder pattern: views are cached
 * in the row's tag.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

/**
 * TaShared - 其他文件适配器
 */
public class TaSharedFileOtherAdapter extends TaSharedFileAdapter {
    public TaSharedFileOtherAdapter(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_file_other, null);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_file_tv_time);
            holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfoBean fileInfo = getItem(position);
        if (fileInfo != null) {
            holder.titleView.setText(fileInfo.getName());
            holder.subtitleView.setText(formatSize(fileInfo.getSize()));
            // Despite its name, timeView shows the sharer's nickname.
            holder.timeView.setText(getUserNickname(fileInfo.getRemoteId()));
            // Set on every bind, so a recycled row reflects only this item's selection.
            holder.checkBox.setChecked(isSelected(fileInfo));
            //设置图标
            switch (fileInfo.getMime()) {
                // The icon is set in every branch, so a recycled row never keeps the previous
                // item's icon.
                case TXT:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_txt);
                    break;
                case WORD:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_word);
                    break;
                case EXCEL:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_xls);
                    break;
                case PPT:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_ppt);
                    break;
                case PDF:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_pdf);
                    break;
                // Any mime type not listed above, such as an archive, gets the generic document
                // icon.
                default:
                    holder.iconView.setImageResource(R.drawable.file_thumb_document_other);
                    break;
            }
        }

        return convertView;
    }
}
