/*
 * Receives the outcome of the ServerConfig.checkUpdate call started by ServiceAddressCallback, and
 * either resumes or abandons login. Proceeding, retrying and non-manual update errors all call
 * connectIp with the conference list and the randomly chosen address held here; cancelling or
 * finishing closes the dialog and restores the input form.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.update.UpdateError;
import com.wh2007.common.update.listener.UpdateCallback;

/**
 * 升级回调函数
 */
class NetCheckListener implements UpdateCallback {

    /**
     * Supplies the presenter and the credentials to reuse.
     */
    final ServiceAddressCallback callback;
    final String ipList;
    final String selectedIp;

    NetCheckListener(ServiceAddressCallback callback, String ipList, String selectedIp) {
        this.callback = callback;
        this.ipList = ipList;
        this.selectedIp = selectedIp;
    }

    @Override
    public void onProceed() {
        callback.loginPresenter.connectIp(ipList, selectedIp, callback.username, callback.nickname, callback.password, callback.inviteCode);
    }

    @Override
    public void onCancel() {
        callback.loginPresenter.viewProxy.dismissDialog();
        callback.loginPresenter.restoreInputView();
    }

    @Override
    public void onRetry(int errorCode) {
        callback.loginPresenter.connectIp(ipList, selectedIp, callback.username, callback.nickname, callback.password, callback.inviteCode);
    }

    @Override
    public void onUpdateError(int errorCode, boolean manual) {
        // The error is shown as a toast in both cases; only a manual check stops login here.
        UpdateError error = new UpdateError(errorCode);
        callback.loginPresenter.viewProxy.showToast(error.toString());
        if (!manual) {
            callback.loginPresenter.connectIp(ipList, selectedIp, callback.username, callback.nickname, callback.password, callback.inviteCode);
        }
    }

    @Override
    public void onFinished(boolean check) {
        callback.loginPresenter.viewProxy.dismissDialog();
        callback.loginPresenter.restoreInputView();
    }
}
