package net.talrolor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

	/** At most 8 bytes (a Chinese character counts 2) of Chinese, letters, digits and "_". */
	@Test
	public void nicknameCheck() {
		assertEquals("", StringUtil.getNicknameError("小明_a1"));
		assertEquals("", StringUtil.getNicknameError("abcdefgh"));
		assertEquals("昵称不能为空！", StringUtil.getNicknameError(""));
		assertEquals("昵称不能为空！", StringUtil.getNicknameError(null));
		assertFalse(StringUtil.getNicknameError("五个汉字啊").isEmpty());
		assertFalse(StringUtil.getNicknameError("abcdefghi").isEmpty());
		assertFalse(StringUtil.getNicknameError("a b").isEmpty());
	}
}
