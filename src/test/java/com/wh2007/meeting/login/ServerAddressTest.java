/*
 * A Robolectric test of the IP settings screen, reached from the login screen. Six addresses are
 * saved, the list stored under "service_address" must keep the newest five with the newest first,
 * and a later login must use the newest one, which is the stub app server.
 */
package com.wh2007.meeting.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.IPConfigActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.mvp.config.PrefsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 2: the server address is set on the IP settings screen, and login uses it. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {
    @Rule
    public Harness h = new Harness(false);

    @Test
    public void addressesSavedOnTheSettingsScreenAreKeptNewestFirstAtMostFiveAndLoginUsesTheNewest() {
        LoginActivity login = h.openLogin(); // the brand's default address is the only entry yet

        Harness.click(login.findViewById(R.id.iv_server));
        IPConfigActivity settings = h.next(IPConfigActivity.class);
        String[] app = h.http.getAddress().split(":");
        // Six saves, in the order ports 1 to 5 and then the app port. Newest first, the list is
        // app, 5, 4, 3, 2, and port 1 and the default entry fall off past five.
        for (String port : new String[]{"1", "2", "3", "4", "5", app[1]}) {
            Harness.type(settings, R.id.et_service_address, "127.0.0.1");
            Harness.type(settings, R.id.et_port, port);
            Harness.click(settings.findViewById(R.id.btn_ip_sure));
        }
        assertEquals(Arrays.asList(h.http.getAddress(), "127.0.0.1:5", "127.0.0.1:4", "127.0.0.1:3", "127.0.0.1:2"),
                PrefsUtils.getStringList("service_address"));

        Harness.click(settings.findViewById(R.id.iv_title_left));
        // The back arrow must return to the same login screen instance, not a new one.
        assertSame(login, h.top());
        Harness.loginAccount(login, "alice", "alice123");
        // Reaching the hall shows that login used the newest entry.
        h.next(HallActivity.class);
    }
}
