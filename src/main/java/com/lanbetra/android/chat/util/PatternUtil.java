/*
 * Tests whether a whole string matches a regular expression, treating a null input as no match.
 */
package com.lanbetra.android.chat.util;

import java.util.regex.Pattern;

public class PatternUtil {

	/**
	 * 整个输入串是否匹配正则表达式，输入为 null 时返回 false
	 */
	public static boolean isMatch(String regex, String input) {
		if (input == null) {
			return false;
		}
		return Pattern.matches(regex, input);
	}
}
