/*
 * Builds brand 3001 with its own splash and login drawables, registration and auto-login off, and
 * a splash text resource that hasSplashText enables.
 */
package app.branding;

import com.wh2007.oem.R;

/**
 * 品牌配置;
 */
public class CloudBrand extends BrandConfig {

    public CloudBrand() {
        appId = 3001;
        splashIcon = R.drawable.ic_splash_cloud_logo;
        loginIcon = R.drawable.ic_splash_wh_cloud;
        showRegister = false;
        showExit = false;
        appName = "cloud";
        apkName = "cloud.apk";
        autoLogin = false;
        // Built from appName, so appName has to be assigned above this line.
        copyrightText = "Copyright@2019  "+appName+".  All  Rights  Reserved ";
        serverAddress = "cn.vendor.example:80";
        hasSplashText = true;
        splashTextRes = R.string.app_wh_cloud_splash;
    }
}
