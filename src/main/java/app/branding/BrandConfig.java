package app.branding;

/**
 * 品牌配置类;
 */
public abstract class BrandConfig {

	int appId = 0;
	int loginIcon = 0;
	int splashIcon = 0;
	boolean showRegister = true;    //是否显示注册菜单;
	boolean showExit = false;       //收否显示退出菜单;
	boolean tvLayout = false;       //是否显示tv布局;
	boolean autoLogin = true;       //是否启用自动登录;

	String appName = "";            //应用程序名;
	String serverList = "hz1.vendor.example:6501;hz2.vendor.example:6501;hz3.vendor.example:6501;qd1.vendor.example:6501;bj2.vendor.example:6501;bj3.vendor.example:6501;";
	String apkName = "";            //编译生成的应用名;
	String homepageUrl       = "http://www.vendor.example/Vendor_Index_index.shtml";
	String serverAddress = "cn.vendor.example:80";
	String copyrightText = "Copyright@2019  vendor.  All  Rights  Reserved ";
	boolean hasSplashText = false;      //是否显示splash文本(带文字的应用图标)

	public String getCopyrightText() {
		return copyrightText;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public String getServerList() {
		return serverList;
	}

	public int getLoginIcon() {
		return loginIcon;
	}

	public int getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public int getSplashIcon() {
		return splashIcon;
	}

	public int getSplashTextRes() {
		return splashTextRes;
	}

	public String getApkName() {
		return apkName;
	}

	public String getHomepageUrl() {
		return homepageUrl;
	}

	public boolean isTvLayout() {
		return tvLayout;
	}

	public boolean isShowRegister() {
		return showRegister;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}


	public boolean hasSplashText() {
		return hasSplashText;
	}

	/**
	 * Declared below the getters but still read by getSplashTextRes(); it stays 0 unless a
	 * subclass assigns a resource.
	 */
	int splashTextRes = 0;      //splash文本图标资源ID;

	public boolean isShowExit() {
		return showExit;
	}
}
