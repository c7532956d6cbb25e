package com.lanbetra.android.chat.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的 {"code":0,"mesg":"...","data":{...}} 格式数据
 */
public class JSONUtil {
	
	/**
	 * Used to tag the log lines written when a body cannot be parsed.
	 */
	private static final String TAG = "JSONUtil";

	/**
	 * 取出返回数据中的 data 对象。
	 * A body that is not JSON, or has no "data" object, gives an empty object, so lookups on it
	 * fail with JSONException instead of a NullPointerException.
	 */
	public static JSONObject getData(String body) {
		if (body == null) {
			return new JSONObject();
		}
		try {
			// optJSONObject gives null both when "data" is absent and when it is not an object.
			// Either way the method falls through to the empty object below.
			JSONObject data = new JSONObject(body).optJSONObject("data");
			if (data != null) {
				return data;
			}
		} catch (JSONException e) {
			SuleLog.i(TAG, e.getMessage());
		}
		return new JSONObject();
	}
	
	/**
	 * 返回码 code 为 0 时表示成功；无法解析或没有 code 时返回 false
	 */
	public static boolean validate(String body) {
		if (body == null) {
			return false;
		}
		try {
			// getInt throws when "code" is missing or not a number, so such a body counts as a
			// failure.
			return new JSONObject(body).getInt("code") == 0;
		} catch (JSONException e) {
			SuleLog.i(TAG, e.getMessage());
			return false;
		}
	}
}
