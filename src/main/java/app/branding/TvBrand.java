/*
 * Builds a TV-layout brand with id 0 that hides registration, shows the exit menu and turns
 * auto-login off.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置(tv布局);
 */
public class TvBrand extends BrandConfig {

	public TvBrand() {
		appId = 0;
		tvLayout = true;
		splashIcon = R.drawable.ic_splash_wh2007_tv;
		loginIcon = R.drawable.ic_login_logo_wh2007;
		showRegister = false;
		autoLogin = false;
		showExit = true;
		appName = "vendor";
		apkName = "vendormeeting.apk";
	}
}
