/*
 * Backs the phone-contact list of the SMS invite screen. It shows the list passed to
 * updateFilteredContacts and ticks each row whose contact is in the list given to setAllContacts;
 * that check uses ContactModel.equals, so it matches on name and desc. A row shows its group
 * letter only when it is the first row of that letter's group. getView works this out by feeding
 * getSectionForPosition into getPositionForSection, and SmsSideBarListener uses the same pair to
 * scroll. getView reads allContacts with no null check, so setAllContacts must be called before
 * the list is drawn.
 */
package net.dx.cye.myself;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import net.dx.groupshare.R;

/**
 * 电话联系人列表适配器
 * 
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer {

    private LayoutInflater      inflater;
    private List<ContactModel>  filteredContacts = null;
    private Context context;

    /**
     * Holds the contacts that are drawn as checked. getView calls contains() on it for every row,
     * so it must be non-null by then.
     */
    private List<ContactModel>  allContacts;

    public ContactAdapter(Context context) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    public void setAllContacts(List<ContactModel> allContacts){
    	this.allContacts=allContacts;
    }
    
    /**
     * 更新显示的联系数人数据
     */
    public void updateFilteredContacts(List<ContactModel> contacts) {
        // The reference is kept as given. notifyDataSetChanged makes the list view call getCount
        // and getView again with the new rows.
        filteredContacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first update the field is null, and the list shows no rows.
        return filteredContacts != null ? filteredContacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return filteredContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the filtered list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A row is inflated once and its child views are cached in a ViewHolder
        // kept as the view's tag, which saves a findViewById on every bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.lv_item_sms_invite, null);
            holder.tagView = (TextView) convertView.findViewById(R.id.lv_item_tag_tv);
            holder.nameView = (TextView) convertView.findViewById(R.id.lv_item_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.lv_item_number);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.lv_item_check_box);
            holder.icon = (ImageView) convertView.findViewById(R.id.lv_item_bottom_line);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Example with sort letters A, A, B: position 1 maps to section 'A' (65), whose first row
        // is 0, so its tag is hidden. Position 2 maps to 'B' (66), whose first row is 2, so its
        // tag is shown.
        ContactModel model = filteredContacts.get(position);
        // 只在该首字母分组的第一个位置显示首字母
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.tagView.setVisibility(View.VISIBLE);
            holder.tagView.setText(model.getSortLetters());
        } else {
            holder.tagView.setVisibility(View.GONE);
        }
        // 是否选中
        if(allContacts.contains(filteredContacts.get(position))){
        	holder.checkBox.setChecked(true);
        }else{
        	holder.checkBox.setChecked(false);
        }
        holder.nameView.setText(model.getName());
        holder.numberView.setText(model.getDesc());
        return convertView;
    }

    /**
     * Cached child views of one row, stored with setTag and read back with getTag when the row is
     * reused.
     */
    static final class ViewHolder {
        TextView tagView;
        TextView nameView;
        TextView numberView;
        CheckBox checkBox;
        ImageView icon;
    }

    /*
     * 忽略空的观察者
     * 
     * @param observer
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // A section is the char code of the first sort letter; for example "B" gives 66.
        return filteredContacts.get(position).getSortLetters().charAt(0);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getPositionForSection(int section) {
        // Scans from the top and returns the first row whose upper-cased first sort letter equals
        // the section code, or -1 if none matches. This is a linear pass, and getView makes one
        // for every row it binds.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = filteredContacts.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 提取英文的首字母，非英文字母用#代替。
     */
    @SuppressLint("DefaultLocale")
    public String getSectionLabel(String str) {
        // Example: " wang" trims to "wang", then takes "w" and upper-cases it to "W". A first
        // character outside A-Z gives "#". A blank string trims to empty, and substring(0, 1) then
        // throws.
        String name = "#";
        str = str.trim();
        str = str.substring(0, 1);
        str = str.toUpperCase(Locale.getDefault());
        if (str.matches("[A-Z]")) {
            name = str;
        }
        return name;
    }

    @Override
    public Object[] getSections() {
        // No section array is supplied. Lookups go through getPositionForSection and
        // getSectionForPosition only.
        return null;
    }
}
