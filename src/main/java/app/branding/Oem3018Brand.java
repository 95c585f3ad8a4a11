package app.branding;

import com.wh2007.oem.R;

public class Oem3018Brand extends BrandConfig {

    public Oem3018Brand() {
        appId = 3018;
        // Chained assignment gives the login and splash screens the same mipmap.
        loginIcon = splashIcon = R.mipmap.ic_cloudworld;
        showRegister = false;
        showExit = false;
        appName = "skyrealm";
        apkName = "skyrealm.apk";
        autoLogin = false;
        // Built from appName with no period after the name, unlike some other brands.
        copyrightText = "Copyright@2019  "+appName+"  All  Rights  Reserved ";
        serverAddress = "media.partner.example:13000";

        hasSplashText = true;
        splashTextRes = R.string.app_wh_cloudworld_splash;
    }
}
