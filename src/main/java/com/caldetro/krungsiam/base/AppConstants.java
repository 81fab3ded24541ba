/*
 * Declares the five tab names as public constants, with the same values AppMainTabActivity uses as
 * tab tags.
 */
package com.caldetro.krungsiam.base;

public class AppConstants {

    // Tab name
    public static final String TAB_HOME = "Home";
    public static final String TAB_MENU = "Menu";
    public static final String TAB_COUPON = "Coupon";
    public static final String TAB_HISTORY = "History";
    public static final String TAB_MORE = "More";

}
