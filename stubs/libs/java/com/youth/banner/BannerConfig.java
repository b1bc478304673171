// Stands in for com.youth.banner:banner 1.4 (not served): the indicator styles of Banner.setBannerStyle.
package com.youth.banner;

public class BannerConfig {
    public static final int CIRCLE_INDICATOR = 1;
    public static final int NUM_INDICATOR = 2;
    public static final int TIME = 2000;
}
