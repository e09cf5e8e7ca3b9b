/*
 * Drives the nickname change from both ends. The myself page starts ModifyNicknameActivity for a
 * result, passing the current nickname. The editor enables its confirm button only for a name it
 * accepts. The page then takes the editor's result intent, saves the new name and shows it.
 * Robolectric records the started intent instead of launching it, so the test builds the editor
 * from that intent. It then hands the result back with receiveResult.
 */
package net.dx.cye.myself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.cye.bean.UserInfoBean;

/**
 * The nickname is changed from the "myself" page: the editor refuses an empty or over-long name,
 * and the page saves the confirmed one.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyNicknameTest {

    @Test
    public void nicknameIsEditedAndSaved() {
        CrashApplication app = CrashApplication.getInstance();
        UserInfoBean user = app.getLocalUser();
        user.setNickname("小明");
        user.gender = 1;
        // The user is saved before the page is built, so the page reads "小明" and passes it on.
        app.saveUserInfo(user);

        MySelfActivity myself = Robolectric.buildActivity(MySelfActivity.class).setup().get();
        myself.findViewById(R.id.ay_myself_ll_nickname).performClick();
        ShadowActivity.IntentForResult started = shadowOf(myself).getNextStartedActivityForResult();
        assertEquals(ModifyNicknameActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("小明", started.intent.getStringExtra("key_nickname"));

        ModifyNicknameActivity editor = Robolectric.buildActivity(ModifyNicknameActivity.class, started.intent).setup().get();
        EditText input = (EditText) editor.findViewById(R.id.ay_modify_nickname_et_nickname);
        TextView hint = (TextView) editor.findViewById(R.id.ay_modify_nickname_tv_hint);
        // An empty name disables the button and shows the empty-name hint.
        input.setText("");
        assertFalse(editor.bottomRightButton.isEnabled());
        assertEquals(editor.getString(R.string.modify_nickname_enter_empty), hint.getText().toString());
        // A five-character name is refused, while the two-character one below is accepted.
        input.setText("一二三四五");
        assertFalse(editor.bottomRightButton.isEnabled());
        input.setText("小红");
        assertTrue(editor.bottomRightButton.isEnabled());
        editor.bottomRightButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        Intent result = shadowOf(editor).getResultIntent();
        // The original request intent is passed so the page can match the result to its request.
        shadowOf(myself).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The new name is checked both in the stored user and on the page.
        assertEquals("小红", app.getUserInfo().getNickname());
        assertEquals("小红", ((TextView) myself.findViewById(R.id.ay_myself_tv_nickname)).getText().toString());
    }
}
