package app.branding;

import com.wh2007.oem.R;

public class YunhuiyiBrand extends BrandConfig {
	/**
	 * showRegister and showExit keep the base defaults: register shown, exit hidden.
	 */
	public YunhuiyiBrand(){
		appId = 1;
		splashIcon = R.mipmap.ic_splash_yunhuiyi;
		loginIcon = R.drawable.ic_login_logo_whpublic;
		appName = "vendoryunhuiyi";
		apkName = "yunhuiyi.apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  netmeeting.  All  Rights  Reserved ";
	}
}
