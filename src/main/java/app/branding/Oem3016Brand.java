/*
 * Builds brand 3016 with one icon shared by login and splash, menus and auto-login off, and splash
 * text enabled.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class Oem3016Brand extends BrandConfig {

	public Oem3016Brand() {
		appId = 3016;
		loginIcon = splashIcon = R.mipmap.ic_shenzhou;
		showRegister = false;
		showExit = false;
		appName = "farland";
		// Derived from appName, so it yields "farland.apk"; moved above the appName line, it would
		// read the earlier value instead.
		apkName = appName + ".apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  "+appName+"  All  Rights  Reserved ";
		
		serverAddress = "";
		hasSplashText = true;
		splashTextRes = R.string.app_wh_shenzhou_splash;
	}
}
