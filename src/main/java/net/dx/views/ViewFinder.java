/*
 * Builds one vertical item per file-type bean inside a given parent: an icon from getSequence, a
 * name from getFilePath and a count in brackets from getProgress. Each count view gets a generated
 * id that is written back into its bean, so the caller can find it later through getTextView and
 * update the number. Each item's tag is an ItemHolder for the shared click listener.
 */
package net.dx.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.FileDescriptorBean;

/**
 * 共享文件类型条：每个类型一项（图标、名称、数量），点击项的tag为ItemHolder；
 * 数量文本框按类型的getTextViewId()查找
 */
public class ViewFinder {
    private Context context;
    private List<FileDescriptorBean> items = new ArrayList<>();
    private View.OnClickListener onClickListener;
    private ViewGroup container;

    public ViewFinder(Context context) {
        this.context = context;
    }

    /**
     * The list is kept as given. Call this and setOnClickListener before attachTo, or the items
     * will not use them.
     */
    public void setItems(List<FileDescriptorBean> items) {
        this.items = items;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * 为每个类型生成一项加入parent；params为空时各项按内容宽度
     */
    public void attachTo(ViewGroup parent, ViewGroup.LayoutParams params) {
        container = parent;
        for (FileDescriptorBean item : items) {
            LinearLayout itemView = new LinearLayout(context);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);
            // This is 12 dp of side padding in pixels; at density 2 it is 24.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            itemView.setPadding(padding, 0, padding, 0);

            ImageView iconView = new ImageView(context);
            iconView.setImageResource(item.getSequence());
            iconView.setDuplicateParentStateEnabled(true);
            itemView.addView(iconView);

            ItemHolder holder = new ItemHolder();
            holder.nameText = new TextView(context);
            holder.nameText.setText(item.getFilePath());
            itemView.addView(holder.nameText);

            holder.countText = new TextView(context);
            holder.countText.setText("(" + item.getProgress() + ")");
            holder.countText.setId(View.generateViewId());
            // Storing the id on the bean is what lets a later getTextView call find this count
            // view.
            item.setTextViewId(holder.countText.getId());
            itemView.addView(holder.countText);

            itemView.setTag(holder);
            itemView.setOnClickListener(onClickListener);
            // When params is given, every item gets the same params object.
            parent.addView(itemView, params != null ? params
                    : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public TextView getTextView(int id) {
        // This searches the parent from the last attachTo, so it must follow attachTo; container
        // is null before that.
        return (TextView) container.findViewById(id);
    }

    public static class ItemHolder {
        public TextView nameText;
        public TextView countText;
    }
}
