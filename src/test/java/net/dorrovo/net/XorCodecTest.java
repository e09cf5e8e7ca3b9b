/*
 * Checks that xorEncode changes a percent-encoded path and xorDecode restores it exactly, and pins
 * HttpSocket.ENCRYPTED_KEY to a fixed text.
 */
package net.dorrovo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class XorCodecTest {

    @Test
    public void encodingTwiceGivesBackTheAsciiText() {
        String path = "/storage/emulated/0/%E6%96%87%E4%BB%B6/a+b%20c.apk";
        String encoded = XorCodec.xorEncode(path);
        assertNotEquals(path, encoded);
        assertEquals(path, XorCodec.xorDecode(encoded));
        assertEquals("A0A4A4@0A0A4AK", HttpSocket.ENCRYPTED_KEY);
    }
}
