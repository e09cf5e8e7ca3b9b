/*
 * List adapter for shared APK files. Each row shows a thumbnail that the image loader loads from
 * the remote display path, along with the name, the formatted size and a check box that mirrors
 * the shared selection map. Rows use the view-holder pattern: views are looked up once and cached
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
import net.talrolor.utils.StringUtil;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

/**
 * TaShared - APK适配器
 */
public class TaSharedFileAppAdapter extends TaSharedFileAdapter {
    public TaSharedFileAppAdapter(Context context) {
        super(context);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The layout is inflated without a parent, which is why InflateParams is suppressed.
            // The holder saves repeated findViewById calls when ListView hands a recycled row
            // back.
            convertView = inflater.inflate(R.layout.listitem_file_app, null);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_file_tv_name);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.item_file_tv_size);
            holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfoBean fileInfo = getItem(position);
        if (fileInfo != null) {
            // The display path points at the sharer's device when the user is known; otherwise it
            // stays the local path given in the item.
            String displayPath = getDisplayPath(fileInfo, 2);
            imageLoader.displayImageInto(displayPath, holder.iconView, 0, 0, R.drawable.default_image);

            holder.titleView.setText(fileInfo.getName());
            holder.subtitleView.setText(StringUtil.formatFileSize(fileInfo.getSize()));
            // Set on every bind, so a recycled row never keeps the check state of the item it
            // showed before.
            holder.checkBox.setChecked(isSelected(fileInfo));
        }

        return convertView;
    }
}
