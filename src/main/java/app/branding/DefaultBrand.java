/*
 * Builds the base brand with id 0: default splash and login drawables, registration and exit menus
 * hidden, auto-login on, and the default homepage and server address.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class DefaultBrand extends BrandConfig {

	public DefaultBrand() {
		appId = 0;
		splashIcon = R.drawable.ic_splash_wh2007;
		loginIcon = R.drawable.ic_login_logo_wh2007;
		showRegister = false;
		showExit = false;
		appName = "vendor";
		apkName = "vendormeeting.apk";
		autoLogin = true;
		homepageUrl = "http://www.vendor.example/Vendor_Index_index.shtml";
		serverAddress = "cn.vendor.example:80";
	}
}
