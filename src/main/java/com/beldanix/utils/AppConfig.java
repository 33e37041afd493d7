/*
 * Holds app-wide settings as static fields that other classes read directly. Most are constants,
 * but the debug flag and both server base addresses are non-final and can be reassigned at
 * runtime. The saved-image directory path is built once, when the class is initialized, from the
 * storage root and JeriHelper's English app name. That makes this class depend on CommonUtil and
 * JeriHelper being loadable first.
 */
package com.beldanix.utils;

public class AppConfig {

	// 全局配置
	public static boolean IS_DEBUG = true;
	public static final String BUGLY_KEY = "YOUR_BUGLY_APP_ID"; // bugly错误收集key
	public static final boolean LOAD_DEFAULT_VALUE = false;
	public static final String ENGLISH_NAME = "UDriving"; // 英文名
	public static final String TOKEN_KEY = "EVA-ACCESS-TOKEN";

	// 接驾地址
	public static String API_SERVER = "https://o1.vendor-host.example/TyService/";

	// 人机交互UI端地址
	public static String WEB_SERVER = "https://o1.vendor-host.example/Html/";

	// 检查版本更新地址
	public static final String APK_CHECKIN_URL = "http://open.vendor-host.example/ty_app_release.txt";

	
	// 分页ping个数
	public static final int PAGE_SIZE1 = 6;
	/**
	 * Exactly twice PAGE_SIZE1.
	 */
	public static final int PAGE_SIZE2 = 12;

	// 当前分享内容
	public static final String SHARE_CONTENT = "我在使用接驾UDriving APP，足不出户就可享受跟踪式的汽车保养。";

	// 分享网站
	public static final String SHARE_REDIRECT_URL = "https://www.share-host.example/html/ownerapp/";
	

	public static final String SHARE_TITLE = "接驾，口袋里的4S店";

	// 图片
	public final static String SAVED_IMAGE_DIR_PATH = CommonUtil.getRootFilePath() + JeriHelper.APP_English_Name + "/temp_images/";

	public static final String SHARE_ICON_URL = "https://www.share-host.example/dl/app/ios/resources/driver/icon_512x512.png";

	// 微信
	public static final String WXPAY_APP_ID = "YOUR_WECHAT_APP_ID";

}
