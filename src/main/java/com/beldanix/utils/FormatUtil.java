/*
 * Turns numbers and order codes into display text.
 */
package com.beldanix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
	/**
	 * 带小数点格式化
	 */ 
	// 保留两位小数
	public static String doubleToStrFormat2(double dTemp) {
		// Rounds before formatting, e.g. 2.125 gives round(212.5)=213, then 2.13.
		dTemp = Math.round(dTemp * 100) / 100.0;
		return String.format("%.2f", dTemp);
	}
	// 保留一位小数
	public static String doubleToStrFormat1(double dTemp) {
		dTemp = Math.round(dTemp * 10) / 10.0;
		return String.format("%.1f", dTemp);
	}
	// .0-.4 改为 .5，.6-.9 进1
	public static String replace0Dian5(String str){
		Pattern p = Pattern.compile("\\.[0-4]");    // .0-.4 统一为 .5
		// A '.' followed by 0 to 4 becomes ".5", e.g. "3.2" becomes "3.5".
		String temp = p.matcher(str).replaceAll(".5");
		Pattern p2 = Pattern.compile("\\.[6-9]");    // .6-.9 去掉小数后+1
		Matcher m2 = p2.matcher(temp); 
		if(m2.find()){
			// Removing the ".6" to ".9" pair must leave an integer string, e.g. "3.7" becomes "3"
			// and then 4; otherwise valueOf throws NumberFormatException.
			int i = Integer.valueOf(m2.replaceAll(""));
			i=i+1;
			temp = String.valueOf(i);
		}
		return temp;
	}
	
	// 状态码格式化
	public static String getOrderState(int orderState) {
		switch (orderState) {
		case 1:
			return "待付款";
		case 2:
			return "待发货";

		case 3:
			return "已发货";

		case 4:
			return "已取消";

		default:
			break;
		}
		// Any code outside 1 to 4, including 0 and negatives, falls through to the completed
		// label.
		return "已完成";
	}
}
