/*
 * Receives the app-server list fetched for a login and turns it into a conference-server attempt.
 * On success it picks an address and runs an update check through NetCheckListener before
 * connecting; on failure it falls back to the typed address, or shows an error and restores the
 * form.
 */
package com.wh2007.meeting.presenter;

import android.text.TextUtils;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.audio.ResultCallback;
import com.wh2007.common.resolution.AppServerInfo;
import com.wh2007.common.update.ServerConfig;

import java.util.List;
import java.util.Random;

/**
 * 应用服务器地址获取回调
 */
class ServiceAddressCallback extends ResultCallback<AppServerInfo> {

    final String address;
    final String username;
    final String nickname;
    final String password;
    final String inviteCode;
    final LoginPresenter loginPresenter;

    ServiceAddressCallback(LoginPresenter presenter, String address, String username, String nickname, String password, String inviteCode) {
        this.loginPresenter = presenter;
        this.address = address;
        this.username = username;
        this.nickname = nickname;
        this.password = password;
        this.inviteCode = inviteCode;
    }

    @Override
    public void onError(Exception e, short code) {
        // When the original address has both a host and a port, it is tried directly as a
        // conference list of one entry.
        if (!TextUtils.isEmpty(address) && address.split(":").length >= 2) {
            String[] hosts = address.split(":");
            loginPresenter.connectIp(hosts[0] + ":" + hosts[1] + ";", hosts[0] + ":" + hosts[1], username, nickname, password, inviteCode);
        } else {
            loginPresenter.viewProxy.dismissDialog();
            loginPresenter.viewProxy.showError(ErrorMessages.getErrorMessage(code));
            loginPresenter.restoreInputView();
        }
    }

    @Override
    public void onResult(AppServerInfo entity, short code) {
        if (code == 0) {
            List<AppServerInfo.AppServerEntry> appsrv = entity.getAppSrv();
            if (appsrv != null) {
                String app_ip = "";
                String confsrvIps = "";
                // When several entries match, the last one wins.
                for (int i = 0; i < appsrv.size(); i++) {
                    if (appsrv.get(i).getAppSrvName().contains("confsrv")) {
                        confsrvIps = appsrv.get(i).getAppSrvAddress();
                        // Full-width semicolons are normalised so the list splits. The random
                        // value is below 100·n and is reduced mod n, so the index stays in 0..n-1;
                        // for n = 3, 157 % 3 picks entry 1.
                        confsrvIps = confsrvIps.replace("；", ";");
                        String[] addresses = confsrvIps.split(";");
                        app_ip = addresses[new Random().nextInt(100 * addresses.length) % addresses.length];
                    }
                }

                if (!app_ip.isEmpty()) {
                    ServerConfig.checkUpdate(loginPresenter.viewProxy.getContext(), new NetCheckListener(this, confsrvIps, app_ip), false);
                    return;
                }
            }
        }
        // Reached on a non-zero code, a null list or no confsrv entry.
        loginPresenter.viewProxy.dismissDialog();
        loginPresenter.viewProxy.showError(loginPresenter.getString(R.string.pt_login_no_service_ip_fail));
        loginPresenter.restoreInputView();
    }
}
