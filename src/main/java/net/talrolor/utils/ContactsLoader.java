package net.talrolor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import net.dx.cye.myself.ContactModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the phone book's numbers as ContactModel (name, number, sort letter).
 */
public class ContactsLoader {

	private static ContactsLoader instance;

	private final Context context;

	private ContactsLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ContactsLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ContactsLoader(context);
		}
		return instance;
	}

	/** One entry per phone number, by sort letter; empty when there are none or READ_CONTACTS is denied. */
	public List<ContactModel> getContacts() {
		List<ContactModel> contacts = new ArrayList<ContactModel>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			if (cursor != null) {
				PinyinHelper pinyin = PinyinHelper.getInstance();
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					String number = cursor.getString(1);
					if (number == null) {
						continue;
					}
					ContactModel contact = new ContactModel();
					contact.setName(name == null ? number : name);
					contact.setDesc(number);
					contact.setSortLetters(pinyin.getLetter(contact.getName()));
					contacts.add(contact);
				}
			}
		} catch (SecurityException e) {
			Logger.logException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Collections.sort(contacts, new ContactComparator());// the list groups its rows by sort letter
		return contacts;
	}

	/** getContacts() in the order of ContactComparator. */
	public List<ContactModel> getSortedContacts() {
		List<ContactModel> contacts = getContacts();
		Collections.sort(contacts, new ContactComparator());
		return contacts;
	}
}
