/*
 * String helpers for byte-size formatting in 1024-based units, input checks by regular expression,
 * and width counting where characters in the U+0391–U+FFE5 range count double. It also covers
 * stream reading, date-time padding, IPv4 and MAC conversions, comma lists and count abbreviation.
 * The helpers keep no state and are independent, except that getNicknameError relies on getLength
 * and several checks start with isBlank. Many of them catch exceptions, log them through Logger
 * and return a default instead of throwing.
 */
package net.talrolor.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	public static final String TAG = StringUtil.class.getSimpleName();

	public static String formatFileSize(long size) {
		// Units step at powers of 1024 with two decimals in the default locale, so 1536 gives
		// 1.50KB, and some locales use a comma separator. Values under 1024, including negatives,
		// print as whole bytes.
		if (size >= 1024 * 1024 * 1024)
			return String.format(Locale.getDefault(), "%.2fGB",
					(float) size / (1024f * 1024f * 1024f));
		if (size >= 1024 * 1024)
			return String.format(Locale.getDefault(), "%.2fMB",
					(float) size / (1024f * 1024f));
		else if (size >= 1024)
			return String.format(Locale.getDefault(), "%.2fKB",
					(float) size / (1024f));
		else
			return String.format(Locale.getDefault(), "%dB", size);
	}

	public static String formatSize(long size) {
		return formatFileSize(size);
	}

	public static String formatFileSizeOneDecimal(long size) {
		// Same thresholds as formatFileSize but with one decimal, so 1536 gives 1.5KB.
		if (size >= 1024 * 1024 * 1024)
			return String.format(Locale.getDefault(), "%.1fGB",
					(float) size / (1024f * 1024f * 1024f));
		if (size >= 1024 * 1024)
			return String.format(Locale.getDefault(), "%.1fMB",
					(float) size / (1024f * 1024f));
		else if (size >= 1024)
			return String.format(Locale.getDefault(), "%.1fKB",
					(float) size / (1024f));
		else
			return String.format(Locale.getDefault(), "%dB", size);
	}

	public static String[] splitFileSize(long size) {
		// Returns the number and the unit as separate elements, so 5,242,880 gives {"5.00", "MB"}.
		if (size >= 1024 * 1024 * 1024)
			return new String[] {
					String.format(Locale.getDefault(), "%.2f",
							(float) size / (1024f * 1024f * 1024f)),
					"GB" };
		else if (size >= 1024 * 1024)
			return new String[] {
					String.format(Locale.getDefault(), "%.2f",
							(float) size / (1024f * 1024f)), "MB" };
		else if (size >= 1024)
			return new String[] { String.format(Locale.getDefault(), "%.2f",
					(float) size / (1024f)), "KB" };
		else
			return new String[] {
					String.format(Locale.getDefault(), "%d", size), "B" };
	}

	public static String trimOrEmpty(String value) {
		String str = "";
		// Treats null, and the literal text null with surrounding spaces ignored, as empty. So "
		// null " gives an empty string; any other value comes back trimmed.
		if (value != null && !"null".equals(value.trim()))
			str = value;
		return str.trim();
	}

	public static int indexOfInArray(int index,
                                     String value, String[] values) {
		// The caller's index is kept as the not-found default while the parameter is reused as the
		// loop counter. Looking up b in {a, b} with default -1 returns 1, and looking up c returns
		// -1. value must not be null.
		int i = index;
		for (index = 0;; index++) {
			if (index >= values.length)
				return i;
			if (value.equals(values[index])) {
				i = index;
				Logger.e(TAG, "getStringArrayIndex()i=" + i + ","
						+ value);
				return i;
			}
		}
	}

	/**
	 * check a string is null or blank
	 * 
	 * @param str
	 *            字符串
	 * 
	 * @return boolean 如果 str 为null或空白,都返回true 
	 */
	public static boolean isBlank(String str) {
		// Whitespace-only strings count as blank, because trim removes leading and trailing
		// characters up to U+0020.
		return (str == null) || (str.trim().length() == 0);
	}

	public static boolean isEmpty(String str) {
		return isBlank(str);
	}

	/**
	 * True when there is no usable Wi-Fi SSID: blank, or the system's "<unknown ssid>" placeholder.
	 */
	public static boolean check(String ssid) {
		return isBlank(ssid) || "<unknown ssid>".equals(ssid);
	}

	public static Boolean isPhoneNumber(String phoneNumber) {
		boolean isPhoneNumber = false;
		if (!StringUtil.isBlank(phoneNumber)) {
			try {
				// Accepts exactly 11 digits: a 13, 15 or 18 prefix with a restricted third digit
				// (15 excludes 4), then eight more digits. Blank input returns false without
				// compiling the pattern.
				Pattern pattern = Pattern
						.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
				Matcher matcher = pattern.matcher(phoneNumber);
				if (matcher.matches()) {
					isPhoneNumber = true;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return isPhoneNumber;
	}

	/**
	 * 昵称有效性验证
	 * 
	 * 验证逻辑如下： 字母、数字、下划线、中文
	 * 
	 * @param nickname
	 *            昵称字符串
	 * @return 提示信息
	 */
	public static String getNicknameError(String nickname) {
		// Returns an empty string for a valid nickname, otherwise the message to show. Length is
		// checked before characters, so an over-long name that also contains symbols reports the
		// length error.
		String nicknameRegexContains = "^[\u4e00-\u9fa5A-Za-z0-9_]+$";
		String err = "";
		if (!TextUtils.isEmpty(nickname)) {
			int byl = getLength(nickname);
			// getLength returns 0 for whitespace-only input. Such input reaches this branch
			// because TextUtils.isEmpty only rejects null and empty strings.
			if (byl == 0) {
				err = "昵称不能为空！";
			} else {
				// Eight getLength units allow 4 CJK characters at 2 each, or 8 ASCII characters.
				// For example, 张三ab counts 2+2+1+1=6 and passes.
				if (byl > 8) {// 8个字节
					err = "昵称最长支持4个汉字或8个字符(字母、数字、下划线)";
				} else if (!nickname.matches(nicknameRegexContains)) {
					err = "昵称不能包含特殊字符(除汉字、字母、数字、下划线外均为特殊字符)";
				}
			}
			Logger.e(TAG, "[" + nickname + "]"
					+ (TextUtils.isEmpty(err) ? "是合理昵称" : err));
		} else {
			err = "昵称不能为空！";
		}
		return err;
	}

	/**
	 * 是否是数字和字母组成.
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str 全为数字与字母 true 否则 false
	 */
	public static Boolean isAlphanumeric(String str) {
		boolean b = false;
		// The + quantifier makes an empty string false, and null input throws
		// NullPointerException.
		if (str.matches("^[A-Za-z0-9]+$"))
			b = true;
		return b;
	}

	/**
	 * 是否是数字组成.
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str 全为数字组成 true 否则 false
	 */
	public static Boolean isDigitsOnly(String str) {
		Boolean b = false;
		if (TextUtils.isEmpty(str))
			b = false;
		else if (str.matches("^[0-9]+$"))
			b = true;
		return b;
	}

	/**
	 * 是否是email地址.
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str email地址 true 否则 false
	 */
	public static Boolean isEmail(String str) {
		boolean b = false;
		if (str.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"))
			b = true;
		return b;
	}

	/**
	 * 是否是中文名字(不包含空格).
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str 全为中文姓名，且不包含空格 true 否则 false.
	 */
	public static Boolean isChineseName(String str) {
		Boolean bool = false;
		if (TextUtils.isEmpty(str)) {
			bool = false;
		} else if (str.trim().matches("^[\u4e00-\u9fa5]{2,4}$")) {
			bool = true;
		}
		return bool;
	}

	/**
	 * 是否是中文.
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str 全为中文 true 否则 false
	 */
	public static Boolean isAllChinese(String str) {
		Boolean result = true;
		// Blank input returns true. Each character is tested against U+0391–U+FFE5, which also
		// covers Greek, Cyrillic and full-width forms. The loop does not stop early, but result
		// stays false once it is cleared.
		if (!isBlank(str)) {
			for (int i = 0;; i++) {
				if (i >= str.length()) {
					return result;
				}
				String ch = str.substring(i, i + 1);
				if (!ch.matches("[\u0391-\uFFE5]")) {
					result = false;
				}
			}
		} else {
			return result;
		}
	}

	/**
	 * 是否包含中文.
	 * 
	 * @param str
	 *            验证的字符串
	 * @return str 包含中文 true 否则 false
	 */
	public static Boolean containsChinese(String str) {
		int i = 0;
		Boolean result = false;
		// Uses the same U+0391–U+FFE5 range as isAllChinese. Blank input returns false, and one
		// matching character is enough for true.
		if (!isBlank(str)) {
			for (;;) {
				if (i >= str.length()) {
					return result;
				}
				String ch = str.substring(i, i + 1);
				if (ch.matches("[\u0391-\uFFE5]")) {
					result = true;
				}
				i++;
			}
		} else {
			return result;
		}
	}

	/**
	 * 获取身份证正则
	 * 
	 * @return 15位、18位身份证正则与省份代码拼接的字符串
	 */
	public static String buildIdCardPattern(String idNoRgex) {
		// Concatenates, with no separator between them, the 15-digit pattern, the 18-digit
		// pattern, and a semicolon-separated list of two-digit region codes followed by names.
		StringBuffer sbf = new StringBuffer();// 为了多行之间没有空格
		sbf.append(									//兼容15位
				"^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$")
				.append("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}([0-9]|X)$")
				.append("11北京;").append("12天津").append(";13河北").append(";14山西")
				.append(";15内蒙古").append(";21辽宁").append(";22吉林").append(";23黑龙江")
				.append(";31上海").append(";32江苏").append(";33浙江").append(";34安徽")
				.append(";35福建").append(";36江西").append(";37山东").append(";41河南")
				.append(";42湖北").append(";43湖南").append(";44广东").append(";45广西")
				.append(";46海南").append(";50重庆").append(";51四川").append(";52贵州")
				.append(";53云南").append(";54西藏").append(";61陕西").append(";62甘肃")
				.append(";63青海").append(";64宁夏").append(";65新疆").append(";71台湾")
				.append(";81香港").append(";82澳门").append(";91国外");
		return sbf.toString();
	}

	/**
	 * <li>
	 * 获得字符串按GB2312编码的字节个数，汉字占两个字节，ASCII码占一个字节</li>
	 * 
	 * @param str
	 *            字符串
	 * @return int 返回字符串的字节个数
	 */
	public static int getLength(String str) {
		int i = 0;
		// Counts each character in U+0391–U+FFE5 as 2 and anything else as 1, so ab中 gives 4.
		// Blank input, including all spaces, gives 0.
		if (!isBlank(str)) {
			for (int j = 0; j < str.length(); j++) {
				String ch = str.substring(j, j + 1);
				if (ch.matches("[\u0391-\uFFE5]"))
					i += 2;
				else
					i++;
			}
			return i;
		} else {
			return 0;
		}
	}

	public static String readStreamToString(InputStream stream) {
		// InputStreamReader without a charset decodes with the platform default. readLine strips
		// both \n and \r\n, so line ends come back as \n.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		try {
			for (;;) {
				String line = reader.readLine();
				if (line == null) {
					// At end of stream, this drops the newline appended after the last line, so
					// a\nb\n and a\nb both return a\nb. An empty stream returns an empty string.
					if ((builder.indexOf("\n") != -1)
							&& (builder.lastIndexOf("\n") == -1
									+ builder.length())) {
						builder.delete(
								builder.lastIndexOf("\n"),
								1 + builder.lastIndexOf("\n"));
					}
					return builder.toString();
				}
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			Logger.logException(e);
		} finally {
			try {
				// The stream is closed here on every path, so callers must not reuse it.
				stream.close();
			} catch (IOException e) {
				Logger.logException(e);	
			}
		}
		// Reached only after an IOException, and returns whatever lines were read before it.
		return builder.toString();
	}

	/**
	 * 补足时间结构(xxxx-(0xx|xx)-(0xx|xx) (0xx|xx):(0xx|xx):(0xx|xx))
	 * 
	 * @param time
	 *            时间
	 * 
	 * @return String null |时间
	 */
	public static String padTimeFields(String time) {
		// Pads date parts split on - and time parts split on :, so 2014-3-5 8:7:9 becomes
		// 2014-03-05 08:07:09. Space-separated tokens with neither separator are dropped, a time
		// token always gets a leading space, and blank input returns null.
		String retTime = null;
		StringBuilder sb = new StringBuilder();
		try {
			if (!isBlank(time)) {
				String[] timeS = time.split(" ");
				if (timeS.length > 0) {
					for (String splitTimefield : timeS) {
						if (splitTimefield.indexOf("-") != -1) {
							String[] dates = splitTimefield.split("-");
							for (int i = 0; i < dates.length; i++) {
								sb.append(padZero(dates[i]));
								if (i < dates.length - 1)
									sb.append("-");
							}
						} else if (splitTimefield.indexOf(":") != -1) {
							sb.append(" ");
							String[] times = splitTimefield.split(":");
							for (int i = 0; i < times.length; i++) {
								sb.append(padZero(times[i]));
								if (i < times.length - 1)
									sb.append(":");
							}
						}
					}
				}
				retTime = sb.toString();
			}
		} catch (Exception e) {
			Logger.logException(e);	
		}
		return retTime;
	}

	/**
	 * 为单个字符的字符串补足0
	 * 
	 * @param value
	 * @return String 补0后的字符串
	 */
	public static String padZero(String value) {
		String buffString = value;
		try {
			// Only strings of length 0 or 1 are padded, so "" gives "0" and "12" is unchanged. A
			// null value throws inside the try, is logged, and null is returned.
			if (buffString.length() <= 1)
				buffString = "0" + buffString;
		} catch (Exception e) {
			Logger.logException(e);
		}
		return buffString;
	}

	public static long ipToLong(String ip) {
		String[] ipStrings = ip.replace(".", ",").split(",");

		long ipLong = (Long.valueOf(ipStrings[0]) << 24)
				| (Long.valueOf(ipStrings[1]) << 16)
				| (Long.valueOf(ipStrings[2]) << 8)
				| (Long.valueOf(ipStrings[3]));
		return ipLong;
	}

	public static String longToIp(long ipLong) {
		StringBuilder sb = new StringBuilder();
		// Emits the lowest byte first, so it does not reverse ipToLong: 3,232,235,786 becomes
		// 10.1.168.192.
		sb.append(ipLong & 0xFF).append(".");
		sb.append((ipLong >> 8) & 0xFF).append(".");
		sb.append((ipLong >> 16) & 0xFF).append(".");
		sb.append((ipLong >> 24) & 0xFF);
		return sb.toString();
	}

	public static String stripColons(String macAddress) {
		return !TextUtils.isEmpty(macAddress) ? macAddress
				.replaceAll(":", "") : "";
	}

	public static String formatMacAddress(String macAddress) {
		String formatedMacAddress = "";
		// Expects at least 12 characters and inserts a colon after every two, so aabbccddeeff
		// gives aa:bb:cc:dd:ee:ff. Characters past the twelfth are dropped, and shorter input
		// throws StringIndexOutOfBoundsException.
		if (!TextUtils.isEmpty(macAddress)) {
			formatedMacAddress += macAddress.substring(0, 2) + ":";
			formatedMacAddress += macAddress.substring(2, 4) + ":";
			formatedMacAddress += macAddress.substring(4, 6) + ":";
			formatedMacAddress += macAddress.substring(6, 8) + ":";
			formatedMacAddress += macAddress.substring(8, 10) + ":";
			formatedMacAddress += macAddress.substring(10, 12);
		}
		return formatedMacAddress;
	}

	public static String joinWithComma(List<String> friendList) {
		String joinString = "";
		// Every item, the last one included, is followed by a comma, so {a, b} gives a,b, and an
		// empty list gives an empty string.
		for (String item : friendList) {
			joinString += item;
			joinString += ",";
		}
		return joinString;
	}

	public static List<String> splitByComma(String value) {
		List<String> valueList = new ArrayList<String>();
		String[] friendStrs = value.split(",");

		// Empty pieces are skipped, so doubled or trailing commas leave no empty entries: a,,b,
		// gives {a, b}.
		for (String friStr : friendStrs) {
			if (friStr.length() > 0) {
				valueList.add(friStr);
			}
		}
		return valueList;
	}

	/**
	 * 按照大于1000 ,10000 100000 转为k w
	 * 
	 * @param topiccount
	 * @param isEN
	 */
	public static String formatCount(int topiccount, boolean isEN) {
		String countStr = "";
		// Below 1000 the number prints as is. From 1000 to 9999 it is divided by 1000 with a k or
		// 千 suffix, and from 10000 up it is divided by 10000 with w or 万. "#.0" keeps one decimal,
		// so 1500 gives 1.5k, 12345 gives 1.2w and 150000 gives 15.0w.
		if (topiccount >= 1000 && topiccount < 10000) {
			double count = topiccount / Double.valueOf(1000);
			String formatCount = new DecimalFormat("#.0").format(count);
			countStr = formatCount + (isEN ? "k" : "千");

		} else if (topiccount >= 10000 && topiccount < 100000) {
			double count = topiccount / Double.valueOf(10000);
			String formatCount = new DecimalFormat("#.0").format(count);
			countStr = formatCount + (isEN ? "w" : "万");

		} else if (topiccount >= 100000) {
			double count = topiccount / Double.valueOf(10000);
			String formatCount = new DecimalFormat("#.0").format(count);
			countStr = formatCount + (isEN ? "w" : "万");
		} else {
			countStr = topiccount + "";
		}
		return countStr;
	}

	/**
	 * return true by match string, if it's chinese, letter, number, "_", "-" or whitespace
	 */
	public boolean isOnlyWordChars(String str) {
		// Each match strips a run of CJK ideographs, letters, ASCII digits, hyphens, underscores
		// and whitespace in that fixed order. replaceAll repeats this along the string, so any mix
		// of these is removed, and the result is empty only if no other character occurs: a-1_中
		// gives true, a!b gives false. This method is not static.
		return str.replaceAll("[\u4E00-\u9FA5]*[a-z]*[A-Z]*\\d*-*_*\\s*", "")
				.length() == 0;
	}
	
	public static int countOccurrences(String haystack, String needle) {
	    int count = 0, pos = -1;
	    // Moving one past each hit counts overlapping matches, so aa in aaa counts 2. For an empty
	    // needle every position up to the length matches, and the pos bound stops the loop at
	    // length plus one.
	    while (pos <= haystack.length() && (pos = haystack.indexOf(needle, pos)) > -1) {
	        pos++;
	        count++;
	    }
	    return count;
	}
    public static String md5Hex(byte[] data) 
	  {
             // Lowercase hex digits, indexed by 4-bit values.
             char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9',
 		    'a','b','c','d','e','f'};
	    try {
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      md.update(data);
	      byte[] bytes = md.digest();
	      int j = bytes.length;
	      char[] chars = new char[j * 2];
	      int k = 0;
	      // 16 is the MD5 digest length, so a successful call returns 32 lowercase hex characters,
	      // high nibble first. Any exception is logged and null is returned.
	      for (int i = 0; i < 16; i++){
		byte b = bytes[i];
		chars[(k++)] = hexDigits[((b >>> 4) & 0xF)];
		chars[(k++)] = hexDigits[(b & 0xF)];
	      }
	      return new String(chars);
	    } catch (Exception e) {
	      Logger.logException(e);
	    }
	    return null;
	  }
}
