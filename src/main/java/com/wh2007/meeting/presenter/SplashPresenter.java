/*
 * Runs the splash screen. On start it requests storage and then location permission through
 * AndPermission, or on older platforms goes straight on. It then creates the app directories and,
 * on the first launch only, imports saved credentials and a server list file. Next it fills
 * loginArgs from a URI scheme, intent extras, or stored preferences plus the clipboard, and after
 * a minimum display time counted from construction passes the bundle to the view. initViews seeds
 * default preferences and media-layout styles. requestingPermission, loginArgs and the server-list
 * fields are shared across these steps.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wh2007.base.log.Logger;
import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.ClipboardInviteParser;
import com.wh2007.common.error.StoragePaths;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.config.SchemeConfig;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.SettingsPresenter;
import com.wh2007.meeting.fileshare.view.SettingsView;
import com.wh2007.mvp.config.FileUtils;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.oem.OemConfig;
import com.wh2007.open.util.CipherHelper;
import com.wh2007.open.util.CryptoUtils;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.AppInfoUtils;
import com.wh2007.open.util.DensityUtils;
import com.wh2007.open.util.LogUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.Setting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * splash界面Presenter
 */
public class SplashPresenter extends MeetingBasePresenter<SettingsView> implements SettingsPresenter
{
    /**
     * Bound to the main looper so applySettings runs on the UI thread. Pending callbacks are
     * cleared in unbindActivity, so a delayed hand-off does not reach an unbound view.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set at the start of navigateToNext; both launch parsers return false while it is null.
     */
    private Intent intent = null;
    /**
     * Accumulates login parameters from whichever sources run. Keys a later writer does not touch
     * keep earlier values, and the whole bundle goes to applySettings.
     */
    private final Bundle loginArgs = new Bundle();

    /**
     * Construction time; navigateToNext subtracts elapsed time so the splash stays up for at least
     * 500 or 3000 ms in total.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Blocks overlapping permission requests. Set in doRequestPermissions; cleared on grant, in
     * onPermissionsDenied and in requestPermissions.
     */
    private boolean requestingPermission = false;
    /**
     * Every well-formed server line as "addr:port"; localServerMatched becomes true when a type-1
     * line matches the built-in servers.
     */
    private List<String> serviceAddresses = new ArrayList<>();
    private boolean localServerMatched = false;

    @Override
    protected void unbindActivity()
    {
        super.unbindActivity();

        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initViews()
    {
        //默认开启自动登录
        PrefsUtils.putBoolean("auto_join_room", true);

        //如果内置了默认服务器地址，并且没有服务器地址,则把默认配置的地址添加进服务器地址列表
        if (!TextUtils.isEmpty(OemConfig.getDefaultAddress()) && PrefsUtils.getStringList("service_address").size() == 0)
        {
            // Added only while the stored list is empty, so the default address is inserted once.
            PrefsUtils.addListItem("service_address", OemConfig.getDefaultAddress());
        }

        //小视频窗口的大小，未设置时设为1
        if (PrefsUtils.getInt("camera_size") == -1)
        {
            // -1 is treated as "never set"; the same check guards echo_cancellation below.
            PrefsUtils.putInt("camera_size", 1);
        }

        //视频加载中的文字样式
        WHMediaLayout.TextAttr attr = new WHMediaLayout.TextAttr("Loading", 4,
                DensityUtils.dpToPx(viewProxy.getContext(), 16.0F));
        WHMediaLayout.setGlobalVideoLoadingTextAttr(attr);

        //视频禁用时的文字样式
        WHMediaLayout.TextAttr attr1 = new WHMediaLayout.TextAttr("Forbidden", 4,
                DensityUtils.dpToPx(viewProxy.getContext(), 16.0F));
        WHMediaLayout.setGlobalVideoForbidTextAttr(attr1);

        //加载音频条
        WHMediaLayout.setAudioProgressDrawable(R.drawable.shape_audio_progresss_bg);

        if (PrefsUtils.getInt("echo_cancellation") == -1)
        {
            // The first launch stores 60 as the echo-cancellation preference.
            ConfManager.getInstance().getIntAt(60);

            PrefsUtils.putInt("echo_cancellation", 60);
        }

        //splash准备完成
        WHApp.getInstance().onSplashReady();
    }

    private void showPermissionDialog(List<String> permissions)
    {
        // The message starts with the app name plus the description for the first storage or
        // location permission in the list. The loop stops at its first match.
        String appName = AppInfoUtils.getAppName(WHApp.getInstance());
        StringBuilder sb = new StringBuilder(appName);

        boolean needTips = true;

        for (String permission : permissions)
        {
            if (permission.contains("READ_EXTERNAL_STORAGE") || permission.contains("WRITE_EXTERNAL_STORAGE"))
            {
                sb.append(getString2(R.string.act_splash_request_storage_desc));
                break;
            }

            if (permission.contains("ACCESS_FINE_LOCATION") || permission.contains("READ_EXTERNAL_STORAGE"))
            {
                sb.append(getString2(R.string.act_splash_request_location_desc));
                needTips = false;
                break;
            }
        }

        // needTips stays true unless the location branch ran; then a blank line separates the
        // paragraphs and the view receives the flag. Example: [WRITE_EXTERNAL_STORAGE] gives name,
        // storage text, "\n\n", general text, true. [ACCESS_FINE_LOCATION] gives the same without
        // the blank line, and false.
        if (needTips)
        {
            sb.append("\n\n");
        }

        sb.append(getString2(R.string.act_splash_request_all_desc_1))
                .append(appName)
                .append(getString2(R.string.act_splash_request_all_desc_2));

        viewProxy.showOptionList(sb.toString(), needTips, permissions);
    }

    //判断是否有邀请、第三方调用字段
    private boolean handleIntentExtras()
    {
        // Reports true only when an "addr" extra is non-empty. A missing mode counts as "0", and
        // any mode other than "1" is taken as an account login.
        if (intent == null)
        {
            return false;
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return false;
        }

        String addressPart = extras.getString("addr");
        String addrtypePart = extras.getString("addrtype");

        if (TextUtils.isEmpty(addressPart))
        {
            return false;
        }

        String modePart = extras.getString("mode");
        if (TextUtils.isEmpty(modePart))
        {
            modePart = "0";
        }

        if ("1".equals(modePart))
        {//invite
            String inviteCode = extras.getString("inviteCode");
            String password = extras.getString("roompassword");
            String nickname = extras.getString("nickname");

            if (TextUtils.isEmpty(nickname))
            {
                // Invite logins always get a nickname, falling back to the default customer
                // string.
                nickname = getString2(R.string.app_default_customer);
            }

            saveInviteParams("app_invite", addressPart, addrtypePart, inviteCode, password, nickname);
        }
        else
        {
            String nameValue = extras.getString("username");
            String passwordValue = extras.getString("password");
            String roomPasswordValue = extras.getString("roompassword");
            String idValue = extras.getString("roomID");

            saveLoginParams("app_account", addressPart, addrtypePart, nameValue, passwordValue, idValue, roomPasswordValue);
        }

        return true;
    }

    private boolean tryAutoLogin()
    {
        // The parser writes into loginArgs directly, so values it finds override those from
        // loadNativeLoginInfo.
        return ClipboardInviteParser.readClipboardInvite(WHApp.getInstance(), loginArgs);
    }

    //判断native方式登陆内容是否存在
    private void loadNativeLoginInfo()
    {
        String typeValue = PrefsUtils.getString("type");
        // Any type other than "account" or "invite" leaves only type "account" in loginArgs;
        // unknown values are logged.
        if (TextUtils.isEmpty(typeValue))
        {
            loginArgs.putString("type", "account");
            return;
        }

        if (!"account".equals(typeValue) && !"invite".equals(typeValue))
        {
            loginArgs.putString("type", "account");
            Logger.logInfo("splash", "error native login type: " + typeValue);
            return;
        }

        loginArgs.putString("type", typeValue);
        // The stored fields are copied as they are, whether or not each was ever saved.
        loginArgs.putString("addr", PrefsUtils.getString("addr"));
        loginArgs.putString("username", PrefsUtils.getString("username"));
        loginArgs.putString("password", PrefsUtils.getString("password"));
        loginArgs.putString("nickname", PrefsUtils.getString("nickname"));
        loginArgs.putString("inviteCode", PrefsUtils.getString("inviteCode"));
    }

    //读取intent scheme内容
    private boolean handleUriScheme()
    {
        if (intent == null)
        {
            return false;
        }

        String action = intent.getAction();
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        // Requires a VIEW action, a non-null scheme and a data URI; the scheme must equal
        // SchemeConfig.scheme ignoring case.
        if (!Intent.ACTION_VIEW.equals(action) || scheme == null || uri == null)
        {
            return false;
        }

        if (!scheme.equalsIgnoreCase(SchemeConfig.scheme))
        {
            return false;
        }

        // Unlike the extras path, an empty addr is accepted here. Example: mode=1 with inviteCode
        // and nickname gives type "net_invite"; no mode gives "net_account".
        String addressPart = uri.getQueryParameter("addr");
        String addrtypePart = uri.getQueryParameter("addrtype");

        String modePart = uri.getQueryParameter("mode");
        if (TextUtils.isEmpty(modePart))
        {
            modePart = "0";
        }

        if ("1".equals(modePart))
        {//invite
            String inviteCode = uri.getQueryParameter("inviteCode");
            String password = uri.getQueryParameter("roompassword");
            String nickname = uri.getQueryParameter("nickname");

            if (TextUtils.isEmpty(nickname))
            {
                nickname = getString2(R.string.app_default_customer);
            }

            saveInviteParams("net_invite", addressPart, addrtypePart, inviteCode, password, nickname);
        }
        else
        {
            String nameValue = uri.getQueryParameter("username");
            String passwordValue = uri.getQueryParameter("password");
            String roomPasswordValue = uri.getQueryParameter("roompassword");
            String idValue = uri.getQueryParameter("roomID");

            saveLoginParams("net_account", addressPart, addrtypePart, nameValue, passwordValue, idValue, roomPasswordValue);
        }

        return true;
    }

    //加载用户最近一次的登录信息
    private void loadSavedUserInfo()
    {
        // The decryption key is derived from these fixed bytes through CipherHelper.encode with
        // 14.
        byte[] keyBytes = "KEY_PLACEHOLDER".getBytes();
        CipherHelper helper = new CipherHelper();

        byte[] encryptKey = helper.encode(keyBytes, 14).getBytes();

        String fileName = FileUtils.buildPath(OemConfig.getDataDir(), "userinfo.txt");
        try
        {
            File userInfoFile = new File(fileName);
            if (userInfoFile.exists())
            {
                FileInputStream ins = new FileInputStream(userInfoFile);
                try
                {
                    // A single read of at most 1024 bytes. An empty file makes read return -1, and
                    // the negative array size throws into the catch below.
                    byte[] data = new byte[1024];
                    int size = ins.read(data);
                    byte[] realData = new byte[size];

                    System.arraycopy(data, 0, realData, 0, size);

                    byte[] decryptResult = CryptoUtils.decrypt(encryptKey, realData, 16);

                    String content = new String(decryptResult);
                    // Needs at least four separated fields: the third becomes the username and the
                    // fourth the password. Fewer fields throw and are logged.
                    String[] span = content.split("</UserInfoSplit/>");

                    PrefsUtils.putString("type", "account");
                    PrefsUtils.putString("username", span[2]);
                    PrefsUtils.putString("password", span[3]);
                }
                finally
                {
                    // The stream is closed even when decryption or splitting throws; the exception
                    // then reaches the outer catch.
                    ins.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            LogUtil.error("SplashPresenter", "密码存取错误" + e.toString());
        }
    }

    //创建所需文件夹
    private void deleteCacheFiles()
    {
        // Creates the root, log, cache, picture and download directories in that order.
        FileUtils.createDirectory(StoragePaths.rootDir);

        FileUtils.createDirectory(StoragePaths.logDir);

        FileUtils.createDirectory(StoragePaths.cacheDir);

        FileUtils.createDirectory(StoragePaths.pictureDir);

        FileUtils.createDirectory(StoragePaths.downloadDir);
    }

    // 加载服务器列表
    private void loadServerList()
    {
        String serverFile = FileUtils.buildPath(OemConfig.getDataDir(), "ipsever.txt");
        if (serverFile != null && !serverFile.isEmpty())
        {
            InputStream stream = null;
            InputStreamReader streamReader = null;
            try
            {
                File file = new File(serverFile);
                if (file.exists())
                {
                    stream = new FileInputStream(file);
                    streamReader = new InputStreamReader(stream);

                    BufferedReader br = new BufferedReader(streamReader);
                    String line;

                    // Reading stops at end of file or at the first empty line; later lines are
                    // ignored.
                    while ((line = br.readLine()) != null && !line.isEmpty())
                    {
                        parseServerLine(line);
                    }

                    br.close();
                    streamReader.close();
                }
            }
            catch (Exception e)
            {
                // A NumberFormatException from parseServerLine lands here and ends the read at
                // that line.
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }

                    if (streamReader != null)
                    {
                        streamReader.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // is_new_login is true when a type-1 line matched a built-in server or no line parsed.
        // Example: one type-0 line with no match stores false.
        if (localServerMatched || serviceAddresses.size() <= 0)
        {
            PrefsUtils.putBoolean("is_new_login", true);
        }
        else
        {
            PrefsUtils.putBoolean("is_new_login", false);

            for (int i = serviceAddresses.size() - 1; i >= 0; i--)
            {
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // On platforms needing runtime permission, navigation continues only from the permission
        // callbacks.
        if (AndroidVersion.requiresRuntimePermission())
        {//权限申请
            doRequestPermissions(Permission.Group.STORAGE);
        }
        else
        {//版本低，直接处理跳转
            deleteCacheFiles();
            navigateToNext();
        }
    }

    private void navigateToNext()
    {
        intent = viewProxy.getLaunchIntent();

        // -1 means first launch. The flag is set before importing, so saved credentials and the
        // server list are loaded once per install.
        if (PrefsUtils.getInt("first_join_app") == -1)
        {
            PrefsUtils.putInt("first_join_app", 1);

            //加载上一次允许登录信息
            loadSavedUserInfo();

            //加载服务器列表文件
            loadServerList();
        }

        //判断是否为scheme方式启动
        boolean inviteCheck = handleUriScheme();
        long delay = 500;

        if (!inviteCheck)
        {
            inviteCheck = handleIntentExtras();
        }

        if (!inviteCheck)
        {
            // 加载上次登录native信息
            loadNativeLoginInfo();

            tryAutoLogin();
            // With no launch input the splash waits 3000 ms instead of 500 ms. Example: 1200 ms
            // after construction, the wait is 1800 ms without input and 0 ms with it.
            delay = 3000;
        }

        long duration = System.currentTimeMillis() - startTime;
        duration = delay - duration;

        if (duration < 0)
        {
            duration = 0;
        }

        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                viewProxy.applySettings(loginArgs);
            }
        }, duration);
    }

    public void requestPermissions(List<String> permissions)
    {
        // Clears the guard so a later doRequestPermissions is not rejected, then opens the
        // runtime-permission settings page.
        requestingPermission = false;
        Setting request = AndPermission.with(WHApp.getInstance()).runtime().setting();
        request.onComeback(new Setting.Action()
        {
            @Override
            public void onAction()
            {
            }
        });
        request.start();
    }

    //申请权限
    private void doRequestPermissions(String[] unsettedPermissions)
    {

        // A call during an outstanding request is ignored, not queued.
        if (requestingPermission)
        {
            return;
        }

        requestingPermission = true;

        AndPermission.with(WHApp.getInstance()).runtime().permission(unsettedPermissions)
                .rationale(new Rationale<List<String>>()
                {
                    @Override
                    public void showRationale(Context context, List<String> permissions, RequestExecutor executor)
                    {
                        // Continues the request at once without showing a rationale.
                        executor.execute();
                    }
                })
                .onGranted(new Action<List<String>>()
                {
                    @Override
                    public void onAction(List<String> permissions)
                    {
                        // Cleared before onPermissionsGranted because it may immediately request
                        // location, which the guard would otherwise reject.
                        SplashPresenter.this.requestingPermission = false;

                        SplashPresenter.this.onPermissionsGranted(permissions);
                    }
                })
                .onDenied(new Action<List<String>>()
                {
                    @Override
                    public void onAction(List<String> permissions)
                    {
                        // The guard stays set here; onPermissionsDenied or requestPermissions must
                        // clear it.
                        SplashPresenter.this.showPermissionDialog(permissions);
                    }
                }).start();
    }

    //处理权限成功的响应事件
    private void onPermissionsGranted(List<String> permissions)
    {
        // Only the first matching entry acts. Granting storage creates the directories, then
        // requests location once (tracked by key_request_location) or navigates. Granting location
        // navigates.
        for (String permission : permissions)
        {
            //内存文件夹赋予权限成功时
            if (permission.contains("READ_EXTERNAL_STORAGE") || permission.contains("WRITE_EXTERNAL_STORAGE"))
            {
                deleteCacheFiles();
                //如果定位权限未请求过
                if (!PrefsUtils.getBoolean("key_request_location"))
                {
                    doRequestPermissions(Permission.Group.LOCATION);
                    PrefsUtils.putBoolean("key_request_location", true);
                }
                else
                {
                    navigateToNext();
                }
                break;
            }
            else if (permission.contains("ACCESS_FINE_LOCATION") || permission.contains("READ_EXTERNAL_STORAGE"))
            {
                navigateToNext();
                break;
            }
        }
    }

    //处理权限失败响应事件
    public void onPermissionsDenied(List<String> permissions)
    {
        // Denied storage tells the app and hides loading without navigating; denied location still
        // navigates.
        this.requestingPermission = false;

        for (String permission : permissions)
        {
            if (permission.contains("READ_EXTERNAL_STORAGE") || permission.contains("WRITE_EXTERNAL_STORAGE"))
            {
                WHApp.getInstance().onStorageDenied();
                viewProxy.hideLoading();
                break;
            }
            else if (permission.contains("ACCESS_FINE_LOCATION") || permission.contains("READ_EXTERNAL_STORAGE"))
            {
                navigateToNext();
                break;
            }
        }
    }

    //循环解析服务器
    private void parseServerLine(String line)
    {
        // 每行以 ':' 分隔为5段：[1]地址，[3]端口，[4]地址类型
        String[] parts = line.split(":");
        if (parts.length == 5)
        {
            String addr = parts[1];
            int port = Integer.parseInt(parts[3]);
            int addrtype = Integer.parseInt(parts[4]);

            String lanAddresses = OemConfig.getDefaultServers();

            if (addrtype == 1)
            {
                //与内置的服务器地址做比较
                if (lanAddresses.contains(addr))
                {
                    localServerMatched = true;
                }
                else
                {
                    PrefsUtils.addListItem("service_address", addr + ":" + port);
                }
            }

            // Recorded for every five-part line, whatever its type.
            serviceAddresses.add(addr + ":" + port);
        }
    }

    private void saveLoginParams(String loginType, String address, String addrtype, String username,
                                 String password, String roomId, String roompassword)
    {
        // Writes all seven keys; invite-only keys such as nickname or inviteCode set earlier stay
        // in the bundle.
        loginArgs.putString("type", loginType);
        loginArgs.putString("addr", address);
        loginArgs.putString("addrtype", addrtype);
        loginArgs.putString("username", username);
        loginArgs.putString("password", password);
        loginArgs.putString("roomID", roomId);
        loginArgs.putString("roompassword", roompassword);
    }

    private void saveInviteParams(String loginType, String address, String addrtype,
                                  String inviteCode, String password, String nickname)
    {
        loginArgs.putString("type", loginType);
        loginArgs.putString("addr", address);
        loginArgs.putString("addrtype", addrtype);
        loginArgs.putString("inviteCode", inviteCode);
        // The room password goes under "roompassword", the same key the account path uses.
        loginArgs.putString("roompassword", password);
        loginArgs.putString("nickname", nickname);
    }
}
