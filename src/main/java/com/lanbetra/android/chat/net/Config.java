/*
 * Central constants for the chat client: server host names and ports, and service endpoint URLs,
 * plus a few mutable static switches (the current app type and whether to print logs). Most
 * endpoint URLs are built once, at class initialization, by appending a path and action query to
 * APP_BASE_URI, so changing that base moves all of them together.
 */
package com.lanbetra.android.chat.net;

/**
 * application common config class
 */
public class Config {
	
	/**
	 * 网络环境枚举类型
	 */
	public enum AppTypeEnum {
		/**
		 * The two transport kinds selectable through appType; Jabber is the default assigned
		 * below.
		 */
		Jabber,C2DM
	}
	
	/**
	 * 当前的应用类型
	 */
	public static AppTypeEnum appType = AppTypeEnum.Jabber;
	
	/**
	 * 是否打印日志
	 */
	public static boolean PRINT_LOG = true;
	
	/**
	 * Evaluates to 30000.
	 */
	public static final int HTTP_TIMEOUT = 30*1000;
	public static final String JABBER_HOST = "chat.service.example";
	/**
	 * Base for every endpoint below that concatenates APP_BASE_URI; it carries its own port,
	 * separate from JABBER_PORT.
	 */
	public static final String APP_BASE_URI = "http://chat.service.example:8082";
	public static final int JABBER_PORT = 5222;
	public static final String JABBER_SERVER = "chat.service.example";
	public static final String C2DM_SENDER = "c2dm.sender@mail.example";
	/**
	 * Each of these is fixed when the class initializes, so reassigning nothing at runtime can
	 * change them; only editing APP_BASE_URI does.
	 */
	public static final String VERSION_URL = APP_BASE_URI + "/version/";
	public static final String REGISTER_URL = APP_BASE_URI + "/account/?action=register";
	public static final String LOGIN_URL = APP_BASE_URI + "/account/?action=login";
	public static final String SEARCH_URL = APP_BASE_URI + "/account/?action=search_name";
	public static final String SEND_URI = APP_BASE_URI + "/?step=send";
	public static final String UPDATE_REGISTER_URL = APP_BASE_URI+"/?step=setreg";
	public static final String ACCOUNT_MODIFY_EMAIL_URL = APP_BASE_URI + "/account/?action=modify_email";
	public static final String ACCOUNT_MODIFY_PASSWORD_URL = APP_BASE_URI + "/account/?action=modifypwd";
	public static final String ACCOUNT_MODIFY_DISPLAY_NAME_URL = APP_BASE_URI + "/account/?action=modify_display_name";
	public static final String SYNCHRONOUS_CONTACT_URL = APP_BASE_URI + "/synchronous/?action=synch";//同步上次
	public static final String CONVERT_CONTACT_URL = APP_BASE_URI + "/synchronous/?action=convert";//是否激活
	public static final String ACCOUNT_RESET_PASSWORD_URL = APP_BASE_URI + "/account/?action=resetpwd";//密码重置
	public static final String SEARCH_BY_PHONE_URL = APP_BASE_URI + "/account/?action=search_phone";//根据手机号码搜索朋友
	public static final String CONTACT_URI = APP_BASE_URI + "/contact/";//联系人地址
	/**
	 * Absolute URL on a different host, not derived from APP_BASE_URI, so it does not follow
	 * changes to the base.
	 */
	public static final String FILE_UPLOAD_URL = "http://upload.files.example/upload.php?action=upl";//文件上传
	public static final String LAST_VERSION_DOWNLOAD_URL = "http://download.app.example/a.apk";
	public static final String VOIP_SERVER_NAME = "voip.server.example";
	/**
	 * Same numeric value as JABBER_PORT but a separate constant, so the two can be changed
	 * independently.
	 */
	public static final int VOIP_SERVER_PORT = 5222;
	public static final String VOIP_SERVER_ADDRESS = "voip.server.example";
	public static final String DOWNLOAD_FILE_NAME = "sule.apk";
	public static final boolean isUmengWorked = true;//umeng是否生效
	public static final String SEND_CHECKED_NUMBER_URL = APP_BASE_URI + "/account/?action=sent_sms";
	public static final String CONTACTS_SEARCH_URL = APP_BASE_URI + "/account/?action=getcontacts";
}
