/*
 * Formats message timestamps with Android's DateUtils in one of two ways. The first is an absolute
 * time whose detail depends on whether the moment falls today. The second is a span relative to
 * the current time.
 */
package com.lanbetra.android.chat.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanbetra.R;

import java.util.Calendar;

/**
 * 消息时间的显示格式。Dates and times are formatted by the system in the phone's language.
 */
public class DateUtil {

	/**
	 * 消息时间：当天只显示时间，其他日期显示日期和时间（跨年时带年份）
	 */
	public static String getMessageTimeStamp(Context context, long time) {
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (!isToday(time)) {
			flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE;
		}
		return DateUtils.formatDateTime(context, time, flags);
	}

	/**
	 * 相对时间：一分钟之内为“刚刚”，然后是“5分钟前”、“3小时前”、“昨天”、“3天前”，一周以前显示日期
	 */
	public static String getMessageRelativeTimeStamp(Context context, long time) {
		long now = System.currentTimeMillis();
		// abs also makes a time up to a minute ahead of the device clock show as now.
		if (Math.abs(now - time) < DateUtils.MINUTE_IN_MILLIS) {
			return context.getString(R.string.now);
		}
		return DateUtils.getRelativeTimeSpanString(time, now,
				DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE).toString();
	}

	private static boolean isToday(long time) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		// Both year and day of year must match; the same day of year in another year is not today.
		return then.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}
}
