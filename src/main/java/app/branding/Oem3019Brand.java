package app.branding;

import com.wh2007.oem.R;

public class Oem3019Brand extends BrandConfig {

	public Oem3019Brand() {
		appId = 3019;
		// Chained assignment gives the login and splash screens the same mipmap.
		loginIcon = splashIcon = R.mipmap.ic_xiangyun;
		showRegister = false;
		showExit = false;
		appName = "silverhill";
		// Derived from appName, giving "silverhill.apk". It must follow the appName line.
		apkName = appName + ".apk";
		autoLogin = false; 
		copyrightText = "Copyright@2019  "+appName+"  All  Rights  Reserved ";
		
		serverAddress = "";
		hasSplashText = true;
		splashTextRes = R.string.app_wh_xiangyun_splash;
	}
}
