package net.talrolor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinyinHelperTest {

	/** The group letter: pinyin initial of Chinese, upper-cased Latin, "#" for anything else. */
	@Test
	public void sortLetter() {
		PinyinHelper helper = PinyinHelper.getInstance();
		assertEquals("Z", helper.getLetter("张三"));
		assertEquals("L", helper.getLetter("李四"));
		assertEquals("B", helper.getLetter("bob"));
		assertEquals("#", helper.getLetter("123"));
		assertEquals("#", helper.getLetter(""));
		assertEquals("ZHANGSAN", helper.toPinyin("张三"));
	}
}
