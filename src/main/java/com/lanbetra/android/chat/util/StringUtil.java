/*
 * String helpers for null and empty checks, random digit strings, and cleaning and checking mobile
 * phone numbers.
 */
package com.lanbetra.android.chat.util;

import java.security.SecureRandom;
import java.util.Random;

public class StringUtil {
	
	public static boolean isNull(Object obj) {
        return obj == null;
    }
	
	public static boolean isEmpty(String str, boolean trim) {
		// With trim true, text that is only whitespace counts as empty; null always counts as
		// empty.
		return isNull(str)?true:("".equals(trim?str.trim():str));
	}
	
	// 生成随机字符
	private static Random randGen = null; 
	private static char[] numbersAndLetters = null;
	private static Object initLock = new Object();    	
	/**
	 * Returns random decimal digits from a SecureRandom that is built on first use, or null when
	 * length is below 1. The double-checked lock ensures that the first callers create only one
	 * generator.
	 */
	public static String randomString(int length) {
        if (length < 1) {
            return null;
        }      
        
        // Init of pseudo random number generator.
        if (randGen == null) {     
            synchronized (initLock) {   
                if (randGen == null) {   
                    randGen = new SecureRandom();    		    
                    numbersAndLetters = "0123456789".toCharArray();
                    
                }   
            }   
        }
        
        // Create a char buffer to put random letters and numbers in.
        char [] randBuffer = new char[length];
        for (int i=0; i<randBuffer.length; i++) { 
        	randBuffer[i] = numbersAndLetters[randGen.nextInt(10)];
        }
        return new String(randBuffer);
	}
	
	/**
	 * 处理原始手机号码，去除特殊符号
	 * @param phone_number
	 * @return
	 */
	public static String formatPhoneNumber(String phone_number) {
		if (phone_number != null && !"".equals(phone_number)) {
			// 去掉前缀+86
			if (phone_number.length() > 3 && phone_number.substring(0, 3).equals("+86")) {
				phone_number = phone_number.substring(3);
			}
			
			// Example: "+86 138-0013-8000" loses "+86" and then every non-digit, giving
			// "13800138000", unless its first five digits appear in Constants.PHONE_PREX_NUMBERS.
			phone_number = phone_number.replaceAll("\\D", "");
			
			// 去掉已知的5位拨号前缀
			if (phone_number.length() > 5) {
				String start_with = phone_number.substring(0, 5);
				if (Constants.PHONE_PREX_NUMBERS.contains(start_with)) {
					phone_number = phone_number.substring(5);
				}
			}
			
			// 去掉010-123456组成的手机号
			if (phone_number.length() > 3 && phone_number.substring(0, 2).equals("01")) {
				// Only the first 0 is dropped, so "013800138000" becomes "13800138000".
				phone_number = phone_number.substring(1);
			} 
		}
		return phone_number;
	}
	
	public static boolean isMobilePhone(String phone) {
		 // 匹配13x、15x、18x、147号段的11位手机号码
		 String reg = "^(13[0-9]|15[0|1|2|3|5|6|7|8|9]|18[0|2|6|7|8|9]|14[7])\\d{8}$";
		 return PatternUtil.isMatch(reg, phone);
	}
	
	// 目前固定返回"1"
	public static String cn2FirstChar(String c) {
		return "1";
	}
	
}
