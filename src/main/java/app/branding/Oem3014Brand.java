/*
 * Builds brand 3014 with one mipmap shared by the login and splash icons, menus and auto-login
 * off, its own server address and port, and splash text enabled.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class Oem3014Brand extends BrandConfig {

	public Oem3014Brand() {
		appId = 3014;
		loginIcon = splashIcon = R.mipmap.uplogo_ivcoo;
		showRegister = false;
		showExit = false;
		appName = "northpeak";
		apkName = "northpeak.apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  "+appName+".  All  Rights  Reserved ";
		serverAddress = "203.0.113.20:6501";
		hasSplashText = true;
		splashTextRes = R.string.app_wh_hengda_splash;
	}
}
