/*
 * Process-wide mutable static values that any code may read or overwrite without synchronization.
 */
package com.beldanix.service;

public class GlobalVariable {
    public static boolean isShowedMarket=true;
    public static int selectedBookingYearMonthDay=0;//已选的预定[年月日]，默认为【0】
}
