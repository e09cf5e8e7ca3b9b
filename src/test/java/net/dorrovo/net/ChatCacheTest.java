/*
 * Checks ChatCache's per-chat time stamps with three messages, all stamped "12:00". A second
 * message to the same chat, added immediately, has its time cleared, while the first message of
 * another chat keeps its time.
 */
package net.dorrovo.net;

import static org.junit.Assert.assertEquals;

import net.dx.cye.bean.ChatData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ChatCache shows a message's time only when 3 minutes have passed since the last one to that chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {

    private static ChatData msg() {
        ChatData data = new ChatData();
        data.chartTime = "12:00";
        return data;
    }

    @Test
    public void timeIsShownOncePerChatWithinThreeMinutes() {
        ChatCache cache = new ChatCache();
        ChatData first = msg();
        ChatData second = msg();
        ChatData other = msg();
        cache.addMessage("a", first);
        cache.addMessage("a", second);
        cache.addMessage("b", other);
        assertEquals("12:00", first.chartTime);
        assertEquals("", second.chartTime);
        assertEquals("12:00", other.chartTime);
        // Clearing the time does not drop the message: chat "a" still holds both.
        assertEquals(2, cache.getHistory("a").size());
    }
}
