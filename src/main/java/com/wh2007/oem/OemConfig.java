package com.wh2007.oem;

import android.content.Context;
import android.text.TextUtils;

import app.branding.BrandConfig;
import app.branding.CloudBrand;
import app.branding.DefaultBrand;
import app.branding.Oem3014Brand;
import app.branding.Oem3015Brand;
import app.branding.Oem3016Brand;
import app.branding.Oem3017Brand;
import app.branding.Oem3018Brand;
import app.branding.Oem3019Brand;
import app.branding.Oem3020Brand;
import app.branding.YunhuiyiBrand;

/**
 * Static face of the brand picked by init from the app's OEM id (0 is the default, non-OEM
 * brand; an unknown id also falls back to it).
 */
public class OemConfig {
    private static BrandConfig brand;

    public static void init(int oemId, Context context) {
        BrandConfig[] brands = {new DefaultBrand(), new YunhuiyiBrand(), new CloudBrand(), new Oem3014Brand(),
                new Oem3015Brand(), new Oem3016Brand(), new Oem3017Brand(), new Oem3018Brand(),
                new Oem3019Brand(), new Oem3020Brand()};
        brand = brands[0];
        for (BrandConfig b : brands) {
            if (b.getAppId() == oemId) {
                brand = b;
                break;
            }
        }
    }

    public static void release() {
        brand = null;
    }

    public static int getOemId() {
        return brand.getAppId();
    }

    public static boolean isOem() {
        return brand.getAppId() != 0;
    }

    /**
     * Also the name of the storage folder (and of the data folder below the storage root).
     */
    public static String getOemName() {
        return brand.getAppName();
    }

    public static String getDataDir() {
        return brand.getAppName();
    }

    public static int getSplashImage() {
        return brand.getSplashIcon();
    }

    /**
     * Brands that use one image for login and splash show it as a small icon on the splash.
     */
    public static boolean isIconMode() {
        return brand.getLoginIcon() == brand.getSplashIcon();
    }

    public static boolean isHolderHidden() {
        return brand.isTvLayout();
    }

    /**
     * The app name text (a string resource) replaces the logo on the splash and login screens.
     */
    public static boolean isAppNameLogo() {
        return brand.hasSplashText();
    }

    public static int getAppNameResId() {
        return brand.getSplashTextRes();
    }

    public static int getLogoUrl() {
        return brand.getLoginIcon();
    }

    public static boolean isCopyRightShown() {
        return !TextUtils.isEmpty(brand.getCopyrightText());
    }

    public static String getCopyright() {
        return brand.getCopyrightText();
    }

    public static boolean isOfficialAccessEnabled() {
        return !TextUtils.isEmpty(brand.getHomepageUrl());
    }

    public static String getOfficialUrl() {
        return brand.getHomepageUrl();
    }

    /**
     * Built-in conference servers, "host:port;host:port;".
     */
    public static String getDefaultServers() {
        return brand.getServerList();
    }

    public static String getDefaultAddress() {
        return brand.getServerAddress();
    }
}
