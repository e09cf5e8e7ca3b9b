/*
 * Jumps the contact list to the first row of the letter touched on the side bar. The row is found
 * with the adapter's getPositionForSection.
 */
package net.dx.cye.myself;

import net.dx.views.SideBar;

/*package private*/ class SmsSideBarListener implements SideBar.OnLetterChangedListener{
	final SmsInviteActivity smsInviteActivity;

	/*package private*/ SmsSideBarListener(SmsInviteActivity smsInviteActivity) {
		this.smsInviteActivity = smsInviteActivity;
	}
	
	@Override
	public void onTouchUp() {
	}

	@Override
	public void onLetterChanged(String s) {
		// The letter's char is passed as its code; -1 means no contact has that letter, and the
		// list then stays where it is.
		int position = smsInviteActivity.contactAdapter	.getPositionForSection(s.charAt(0));
		if (position != -1) {
			smsInviteActivity.contactList.setSelection(position);
		}
	}
}
