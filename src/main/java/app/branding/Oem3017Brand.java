package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class Oem3017Brand extends BrandConfig {

	public Oem3017Brand() {
		appId = 3017;
		splashIcon = R.drawable.ic_splash_lizizhineng;
		loginIcon = R.drawable.ic_login_lizizhineng;
		showRegister = false;
		showExit = false;
		appName = "smartgrain";
		apkName = appName + ".apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  "+appName+"  All  Rights  Reserved ";
		
		serverAddress = "";
		// hasSplashText() reports false for this brand, while getSplashTextRes() still returns the
		// resource assigned below.
		hasSplashText = false;
		splashTextRes = R.string.app_wh_lizizhineng_splash;
	}
}
