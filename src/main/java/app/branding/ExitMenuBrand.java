/*
 * Builds the same settings as the default brand with id 0, except that showExit is true so the
 * exit menu is shown; auto-login stays on.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置(显示退出菜单);
 */
public class ExitMenuBrand extends BrandConfig {

	public ExitMenuBrand() {
		appId = 0;
		splashIcon = R.drawable.ic_splash_wh2007;
		loginIcon = R.drawable.ic_login_logo_wh2007;
		showRegister = false;
		showExit = true;
		appName = "vendor";
		apkName = "vendormeeting.apk";
		autoLogin = true;
		homepageUrl = "http://www.vendor.example/Vendor_Index_index.shtml";
		serverAddress = "cn.vendor.example:80";
	}
}
