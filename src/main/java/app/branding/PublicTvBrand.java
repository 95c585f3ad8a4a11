/*
 * Builds a TV-layout brand with id 0 and auto-login off; showRegister is not assigned, so
 * registration stays shown.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置(tv布局);
 */
public class PublicTvBrand extends BrandConfig {

	public PublicTvBrand() {
		appId = 0;
		tvLayout = true;
		splashIcon = R.mipmap.ic_whpublic;
		loginIcon = R.drawable.ic_login_logo_wh2007;
		autoLogin = false;
		appName = "vendoryunhuiyi";
		apkName = "vendoryunhuiyi";
	}
}
