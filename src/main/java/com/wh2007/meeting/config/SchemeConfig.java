package com.wh2007.meeting.config;

/**
 * The custom URL scheme that starts the app from a link (ACTION_VIEW), read by SplashPresenter.
 */
public class SchemeConfig {

    public static String scheme = "whcloudworld";
}
