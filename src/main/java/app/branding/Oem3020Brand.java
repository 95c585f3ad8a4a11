/*
 * Builds brand 3020 with a splash mipmap of its own but the same login mipmap as brand 3019, menus
 * and auto-login off, and splash text enabled.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class Oem3020Brand extends BrandConfig {

	public Oem3020Brand() {
		appId = 3020;
		splashIcon = R.mipmap.ic_jingyun;
		loginIcon = R.mipmap.ic_xiangyun;
		showRegister = false;
		showExit = false;
		appName = "brightfield";
		apkName = appName + ".apk";
		autoLogin = false;
		copyrightText = "Copyright@2019  "+appName+"  All  Rights  Reserved ";
		serverAddress = "";

		hasSplashText = true;
		splashTextRes = R.string.app_wh_jingyun_splash;
	}
}
