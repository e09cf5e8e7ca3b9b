/*
 * Filters the SMS invite contact list on each text change, passing the whole current search text
 * to the activity. The before and after hooks do nothing.
 */
package net.dx.cye.myself;

import android.text.Editable;
import android.text.TextWatcher;

/*package private*/ class SmsSearchWatcher implements TextWatcher{
	final SmsInviteActivity smsInviteActivity;

	/*package private*/ SmsSearchWatcher(SmsInviteActivity smsInviteActivity) {
		this.smsInviteActivity = smsInviteActivity;
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String filterStr = s.toString();
		smsInviteActivity.filterContacts(filterStr);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
}
