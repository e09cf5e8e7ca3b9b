/*
 * Checks, through the Start harness, that the SMS invite screen lists the phone book's contacts
 * sorted by name and sends the invite text to the one picked. A stub provider registered under the
 * contacts authority answers every query with the same three rows. The test completes the first
 * run and taps through to the invite screen. It then reads the list's items, clicks one row,
 * confirms, and reads what Robolectric's SmsManager shadow recorded as the last message sent.
 */
package net.dx.groupshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

import net.dx.cye.myself.ContactModel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SmsInviteTest {

    /** The phone book: three numbers, not in letter order. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns come from the caller's projection, and the selection and order are
            // ignored, so any sorting is the app's own. Each row's two values fill the first two
            // columns, and a projection of any other width makes addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The spaced form is later expected to arrive at SmsManager as 13800000001, with the
            // spaces gone.
            cursor.addRow(new Object[] { "张三", "138 0000 0001" });
            cursor.addRow(new Object[] { "李四", "13800000002" });
            cursor.addRow(new Object[] { "Bob", "13800000003" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreListedByLetterAndThePickedOneGetsTheInviteSms() throws Exception {
        // Registered before launch so that the app's contacts query reaches the stub.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Start phone = new Start();
        phone.launch();
        phone.inputs(Start.FIRST_RUN + ";tap comm_top_iv_picture;tap ay_myself_tv_invite;tap ay_invite_tv_sms");

        ListView list = (ListView) phone.top().findViewById(R.id.ay_sms_list);
        // This is the reverse of the provider's row order, so a list that kept the query order
        // fails here.
        String[] names = { "Bob", "李四", "张三" };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((ContactModel) list.getItemAtPosition(i)).getName());
        }
        list.performItemClick(list.getChildAt(2), 2, 2);// 张三
        phone.inputs("tap ay_sms_send_btn;tap dlg_custom_btn_right");// 邀请 (1), 确定

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000001", sms.getDestinationAddress());
        assertEquals(phone.app.getString(R.string.invite_sms_msg), sms.getText());
    }
}
