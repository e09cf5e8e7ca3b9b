/*
 * Adapts a list of UserInfoBean to user rows in a ListView. getView inflates a row once, caches
 * its child views in a ViewHolder stored under a keyed tag, and tags the row itself with its bean.
 * refreshItem later finds an on-screen row by that bean tag, and both paths share bindItemViews
 * for the signature line, unread badge and gender icon. setItems replaces the list, attachTo must
 * run before refreshItem can work, and two helpers map between positions and the first character
 * of each user's letter field.
 */
package net.dx.cye.homepage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.dx.groupshare.R;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.Logger;

public class UserListAdapter extends BaseAdapter {

    private List<UserInfoBean> users;
    private LayoutInflater inflater;
    private View listView;
    /**
     * Scratch holder for the row being built in getView; each call overwrites it, and refreshItem
     * does not use it.
     */
    private ViewHolder holder;
    private Context context;

    class ViewHolder {
        ImageView avatarView;// 头像
        TextView topCharView;// 分组名
        TextView nameView;// 昵称
        TextView signatureView;
        ImageView newMsgView;// 提示有新消息
        ImageView sexView;// 性别
    }

    public UserListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The list is kept by reference, not copied, and notifyDataSetChanged makes the ListView
     * rebuild its visible rows through getView.
     */
    public void setItems(List<UserInfoBean> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public void attachTo(ListView listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is drawn before setItems supplies data.
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // 获得组件，实例化组件
            view = (LinearLayout) inflater.inflate(R.layout.activity_main_userlistview_item, null);
            holder = new ViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.user_img);
            holder.nameView = (TextView) view.findViewById(R.id.username);
            holder.signatureView = (TextView) view.findViewById(R.id.share_info);
            holder.topCharView = (TextView) view.findViewById(R.id.top_char);
            holder.newMsgView = (ImageView) view.findViewById(R.id.has_new_msg);
            holder.sexView = (ImageView) view.findViewById(R.id.user_sex_im);
            // The holder goes under a resource-id key because the plain tag is taken by the bean a
            // few lines below.
            view.setTag(R.id.activity_main_user_list, holder);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag(R.id.activity_main_user_list);
        }

        // 控制组件显示的内容
        UserInfoBean bean = users.get(position);
        // bean.picture indexes DEFAULT_PICTURES, so it must lie within that array's bounds.
        holder.avatarView.setImageResource(AppConfig.DEFAULT_PICTURES[bean.picture]);
        holder.nameView.setText(bean.getNickname());
        Logger.d("Adapter", bean.lastSequence.toString());
        holder.topCharView.setVisibility(View.GONE);

        // 以用户为标签，供 refreshItem 通过 findViewWithTag 查找条目
        view.setTag(bean);
        // 绑定数据，可以高复用
        view = bindItemViews(view, parent, bean, holder.signatureView, holder.newMsgView, holder.sexView);
        return view;
    }

    /**
     * 获取这个指定的索引在哪个字母段呢，返回它的ASCII值
     */
    public int getLetterAt(int position) {
        // Returns the raw first char of letter without case folding, so "bob" gives 98; an empty
        // letter throws StringIndexOutOfBoundsException.
        char firstChar = users.get(position).letter.charAt(0);
        return (int) firstChar;
    }

    /**
     * 根据传入的字母，获取它的索引
     *
     * @return 如果存在,则返回相应的索引,否则返回-1
     */
    public int positionForLetter(int letter) {
        for (int i = 0; i < getCount(); i++) {
            // Linear scan that returns the first match. The first char is uppercased in the
            // default locale before comparing, so the caller passes an uppercase code: 66 for 'B'
            // matches both "bob" and "Bob".
            char firstLetter = users.get(i).letter.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstLetter == letter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 刷新单个条目
     *
     * @param fromUser 需要刷新的用户
     */
    public void refreshItem(UserInfoBean fromUser) {
        View itemView;
        try {
            // findViewWithTag matches tags with equals, so only a row currently on screen is
            // found. Rows off screen are rebound by getView. If attachTo was never called, the
            // exception is logged and nothing is refreshed.
            itemView = listView.findViewWithTag(fromUser);
            if (itemView == null) {
                return;
            }
            TextView signaTUreView = (TextView) itemView.findViewById(R.id.share_info);
            ImageView newMsgView = (ImageView) itemView.findViewById(R.id.has_new_msg);
            ImageView sexView = (ImageView) itemView.findViewById(R.id.user_sex_im);

            // The found row's own child views are rebound in place, with a null parent.
            bindItemViews(itemView, null, fromUser, signaTUreView, newMsgView, sexView);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }

    /**
     * 加载内容
     */
    private View bindItemViews(View view, ViewGroup parent, UserInfoBean bean, TextView signatureView,
                               ImageView newMsgView, ImageView sexView) {
        String signatureHint = context.getResources().getString(R.string.signature_empty_hint);
        // Non-empty latest-message text takes precedence. Only when it is empty does the row fall
        // back to the signature, or to the resource hint when the signature is empty too.
        if ("".equals(bean.lastSequence.toString())) {
            if ("".equals(bean.signature)) {
                signatureView.setText("签名：" + signatureHint);
            } else {
                signatureView.setText("签名：" + bean.signature);
            }
        } else {
            signatureView.setText(bean.lastSequence);
        }
        // The new-message badge stays visible until isSeen is true.
        if (bean.isSeen) {
            newMsgView.setVisibility(View.GONE);
        } else {
            newMsgView.setVisibility(View.VISIBLE);
        }
        // gender -1 hides the icon; 0 selects the female drawable and any other value the male
        // one.
        if (bean.gender == -1) {
            sexView.setVisibility(View.GONE);
        } else {
            sexView.setVisibility(View.VISIBLE);
            sexView.setImageResource(bean.gender == 0 ? R.drawable.gender_female : R.drawable.gender_male);
        }
        return view;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Skips null, since the underlying DataSetObservable throws IllegalArgumentException for a
        // null observer.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
}
