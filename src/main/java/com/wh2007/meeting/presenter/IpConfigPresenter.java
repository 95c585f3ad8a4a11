/*
 * Lets the user enter a server ip and port, checks them, and remembers each accepted pair as an
 * "ip:port" entry in the "service_address" preference list. initViews splits the first saved entry
 * back into port and ip to preselect the spinner, and showServiceList fills the spinner from the
 * same saved list. validateAndConnect checks the input, stores ip and port in fields, then calls
 * handleResult with the success code. handleResult reads those fields to save the entry. The
 * handler sends result codes that arrive as message 1 to the same handleResult.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.meeting.base.MeetingBasePresenter;
import com.wh2007.meeting.fileshare.view.SpinnerPresenter;
import com.wh2007.meeting.fileshare.view.SpinnerView;
import com.wh2007.mvp.config.PrefsUtils;
import com.wh2007.open.handler.BaseHandler;

import java.util.List;

public class IpConfigPresenter extends MeetingBasePresenter<SpinnerView> implements SpinnerPresenter {

    /**
     * Messages with what 1 carry a result code in arg1 and are passed to handleResult;
     * unbindActivity quits this handler.
     */
    private IpConfigHandler handler = new IpConfigHandler(this);

    /**
     * Set together with port by validateAndConnect, and only after every check passes;
     * handleResult reads both to build the saved "ip:port" entry.
     */
    private String ip;

    private String port;

    /**
     * Created on the first successful showServiceList call and reused after that, so later calls
     * show the list read then and do not read the preference again.
     */
    private ArrayAdapter adapter;

    private List<String> serviceAddresses;

    @Override
    protected void bindActivity() {
        super.bindActivity();
    }

    @Override
    protected void unbindActivity() {
        super.unbindActivity();

        handler.quit();
    }

    @Override
    protected void initViews() {
        String serviceAddress = loadServiceAddress();

        // When nothing is saved, loadServiceAddress returns "", and the spinner keeps its default
        // selection.
        if (!TextUtils.isEmpty(serviceAddress)) {
            String[] addresses = serviceAddress.split(":");
            // The port is the text after the last colon, so any earlier colons stay in the ip
            // part.
            String port = addresses[addresses.length - 1];
            // Cuts off the port and its colon: for "abc:8080" the length is 8, the port has 4
            // characters, so substring(0, 3) gives "abc"; "a:b:90" gives port "90" and ip "a:b".
            String ip = serviceAddress.substring(0, serviceAddress.length() - port.length() - 1);
            viewProxy.setSpinnerSelection(port, ip);
        }
    }

    public void validateAndConnect(String ip, String port) {
        // An empty ip, an ip under 4 characters, an empty port, a non-numeric port and a port
        // outside 0..65535 each show their own error and return without saving anything.
        if (TextUtils.isEmpty(ip)) {
            viewProxy.showError(getString2(R.string.pt_ip_switchloginserver_input_ip));
            return;
        } else if (ip.length() < 4) {
            viewProxy.showError(getString2(R.string.pt_ip_complete_server_input_ip));
            return;
        }
        if (TextUtils.isEmpty(port)) {
            viewProxy.showError(getString2(R.string.pt_ip_switchloginserver_input_port));
            return;
        } else {
            try {
                // "80x" fails to parse and falls into the catch below, which shows the same error
                // as an out-of-range value such as 70000.
                int p = Integer.parseInt(port);
                if (p < 0 || p > 65535) {
                    viewProxy.showError(getString2(R.string.pt_ip_switchloginserver_input_port_true));
                    return;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                viewProxy.showError(getString2(R.string.pt_ip_switchloginserver_input_port_true));
                return;
            }
        }

        this.ip = ip;
        this.port = port;

        // 成功结果码
        handleResult((short) -15536);
    }

    /**
     * Returns false only when no saved list exists yet, so the caller can skip opening the
     * spinner. An existing but empty list still gets an adapter and returns true.
     */
    public boolean showServiceList() {
        if (adapter == null) {
            serviceAddresses = PrefsUtils.getStringList("service_address");
            if (serviceAddresses == null) {
                return false;
            } else {
                adapter = new ArrayAdapter<>(viewProxy.getContext(),
                        R.layout.item_ipconfig_service_lv, serviceAddresses);
                viewProxy.setSpinnerItems(adapter, serviceAddresses);
                return true;
            }
        } else {
            viewProxy.setSpinnerItems(adapter, serviceAddresses);
            return true;
        }
    }


    private void handleResult(short resultCode) {
        // Any code other than the success value dismisses the dialog and shows the message
        // ErrorMessages maps to that code; success hides the loading view and appends the current
        // ip and port.
        if (resultCode != -15536) {
            viewProxy.dismissDialog();
            viewProxy.showToast(ErrorMessages.getErrorMessage(resultCode));
        } else {
            viewProxy.hideLoading();

            PrefsUtils.addListItem("service_address", ip + ":" + port);
        }
    }

    private String loadServiceAddress() {
        // Returns the first stored entry, or "" when the list is missing or empty.
        List<String> serviceAddress = PrefsUtils.getStringList("service_address");
        return serviceAddress != null && serviceAddress.size() > 0 ? serviceAddress.get(0) : "";
    }

    static class IpConfigHandler extends BaseHandler<IpConfigPresenter> {

        IpConfigHandler(IpConfigPresenter owner) {
            super(owner);
        }

        @Override
        protected void handleMessage(IpConfigPresenter owner, Message msg, Bundle data) {

            int what = msg.what;
            switch (what) {
                case 1:
                    // arg1 is an int, so it is narrowed back to the short result code before
                    // handleResult compares it with the success value.
                    short resultCode = (short) msg.arg1;
                    owner.handleResult(resultCode);

                    break;
                default:

                    break;
            }
        }

        @Override
        protected void beforeQuitLooper(IpConfigPresenter owner) {

        }
    }
}
