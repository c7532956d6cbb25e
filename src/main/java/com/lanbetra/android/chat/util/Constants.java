package com.lanbetra.android.chat.util;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The two collections are unmodifiable, so changing them at runtime throws
 * UnsupportedOperationException. The LED array index is the stored setting value, so keep its
 * order.
 */
public class Constants {

	/**
	 * 通话界面屏蔽的按键：返回键和搜索键
	 */
	public static final Collection<Integer> FORBID_KEYS = Collections.unmodifiableList(Arrays.asList(
			KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH));

	/**
	 * LED 灯颜色（ARGB），下标与设置中保存的值对应：0 无，1 红，2 蓝，3 绿，4 白
	 */
	public static final int[] LCD_COLORS_LIST = {
			0x00000000, // 无
			0xFFFF0000, // 红
			0xFF0000FF, // 蓝
			0xFF00FF00, // 绿
			0xFFFFFFFF  // 白
	};

	/**
	 * 手机号码前的5位拨号前缀（IP长途等），StringUtil.formatPhoneNumber 去掉它们
	 */
	public static final Collection<String> PHONE_PREX_NUMBERS = Collections.unmodifiableList(Arrays.asList(
			"17951", "12593", "17911", "10193", "17909"));
}
