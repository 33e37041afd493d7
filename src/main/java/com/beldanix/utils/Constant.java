/*
 * Fixed names used by the app: a database file name and a set of opaque string constants with no
 * logic attached.
 */
package com.beldanix.utils;

public class Constant {

	public static final String DB_NAME = "YlcBp81.db";

	/**
	 * TOKEN and USER_ID differ by only one character, so take care not to swap them when editing.
	 */
	public static final String TOKEN = "Os3J2PuS4WCQQlvqj";
	public static final String USER_ID = "Os3J2PuSWCQQlvqj";
	public static final String NICK_NAME = "W4wM5YavQ6Xd0hZz";
	public static final String MOBILE_PHONE = "k1NLZLX4onEnhy8a";
	public static final String OPEN_SEND_MESSAGE = "kMxu7aunbk4vhAn0";
	public static final String GT_CHANNEL_ID = "1d456fgdfS6W00";
	public static final String PAGEVIEW_TYPE = "IMxp3aunbk4vhAnj";
	public static final String QUERY_MODEL = "kFG45aunbk455An0";
	public static final String GUIDE_UI_VERSION = "k1N3LZLX4onEnhy8a";
	public static final String PRODUCT_CLASS_ID = "QjpPOzaoCJTGoFyK";
	
}
