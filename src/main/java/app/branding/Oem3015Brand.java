/*
 * Builds brand 3015. showRegister and showExit are not assigned, so it keeps the base defaults:
 * registration shown, exit hidden.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class Oem3015Brand extends BrandConfig {

	public Oem3015Brand() {
		appId = 3015;
		splashIcon = R.mipmap.ic_splash_chongda;
		loginIcon = R.mipmap.ic_login_chongda;
		appName = "unicampus";
		apkName = "unicampus.apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  "+appName+".  All  Rights  Reserved ";
		serverAddress = "203.0.113.10:6501";
	}
}
