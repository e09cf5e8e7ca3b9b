package net.talrolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextCodecTest {

	/** The hotspot name as WifiHomeHelper builds and reads it: "cye" + 2-digit picture + code. */
	@Test
	public void nicknameSurvivesTheHotspotName() {
		String nickname = "小明_a1";
		String ssid = "cye" + "07" + TextCodec.encode(nickname);

		assertTrue(ssid.matches("cye07[a-zA-Z0-9]+"));
		assertEquals(nickname, TextCodec.decode(ssid.substring(5, ssid.length())));
	}
}
