/*
 * Holds one contact: a display name, a desc text (the setter takes a phone number), and the sort
 * letters used for grouping. equals compares name and desc, with nulls counted as equal. hashCode
 * uses the name only, so lists and sets match a separate copy of the same contact.
 */
package net.dx.cye.myself;

/**
 * 电话联系人数据模型
 * 
 */
public class ContactModel {

    private String  name;
    private String  desc;
    /** 分组首字母 */
    private String  sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String phoneNumber) {
        this.desc = phoneNumber;
    }

    @Override
    public int hashCode() {
        // Built from the name alone. This stays consistent with equals, because equal models
        // always share a name. sortLetters plays no part in either method.
        return (name == null ? 0 : name.hashCode()) + 372;
    }

    @Override
    public boolean equals(Object obj) {
        // 如果名字、电话相同，认为是同一个联系人
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ContactModel)) {
            return false;
        }
        ContactModel other = (ContactModel) obj;
        // Name and desc may be null; two null values count as equal.
        return (name == null ? other.name == null : name.equals(other.name))
               && (desc == null ? other.desc == null : desc.equals(other.desc));
    }

    @Override
    public String toString() {
        // The text is labelled SortModel, not ContactModel.
        return "SortModel [name=" + name + ", desc=" + desc + ", sortLetters=" + sortLetters
               + "]";
    }

}
