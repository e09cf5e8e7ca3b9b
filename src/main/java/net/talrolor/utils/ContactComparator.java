package net.talrolor.utils;

import java.util.Comparator;

import net.dx.cye.myself.ContactModel;

/**
 * Orders contacts by their sort letter A to Z, "#" last.
 */
public class ContactComparator implements Comparator<ContactModel> {

	@Override
	public int compare(ContactModel contact1, ContactModel contact2) {
		return UserInfoComparator.compareLetters(contact1.getSortLetters(), contact2.getSortLetters());
	}
}
