/*
 * Robolectric tests that drive the login screen through the Harness rule, which opens screens,
 * types into them and waits for the next activity. Account and invite-code logins must end on the
 * hall or the room. Refusals must show a dialog and start no further screen. The server list must
 * fall back to a bare address or skip dead entries, and a saved account must log in again after a
 * relaunch.
 */
package com.wh2007.meeting.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppHttpServer;

/** Jobs 3 and 4 (login by account, by invite code) and the paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own Harness.
     */
    @Rule
    public Harness h = new Harness();

    @Test
    public void accountLoginGoesThroughDiscoveryAndUpdateCheckToHall() {
        HallActivity hall = h.toHall("alice", "alice123");
        // Read only after the hall is up, so the count covers the whole login path and must be
        // exactly one.
        assertEquals("update checks before connecting", 1, h.http.getUpdateChecks());
        Harness.idleUntil("welcome with the nickname", () -> {
            StringBuilder b = new StringBuilder();
            // All texts under the decor view are gathered into one string, so the nickname can sit
            // in any view of the hall.
            Harness.texts(hall.getWindow().getDecorView(), b);
            return b.toString().contains("Alice");
        });
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersReason() {
        LoginActivity login = h.openLogin();
        Harness.loginAccount(login, "alice", "nope");
        // The expected text comes from the app's own ErrorMessages table, so the test follows its
        // wording.
        Harness.awaitDialog(ErrorMessages.getErrorMessage((short) -5536));
        // An empty list means the refused login opened no other screen.
        assertTrue(h.started().isEmpty());
    }

    @Test
    public void emptyFieldsAndShortInviteCodeAreCheckedBeforeConnecting() {
        LoginActivity login = h.openLogin();
        Harness.loginAccount(login, "alice", "");
        Harness.awaitDialog(login.getString(R.string.pt_login_pwd_is_null));
        Harness.loginAccount(login, "", "alice123");
        Harness.awaitDialog(login.getString(R.string.pt_login_username_is_null));
        // Five digits, while the code accepted in the invite test has nine.
        Harness.loginInvite(login, "12345", "Guest");
        Harness.awaitDialog(login.getString(R.string.pt_login_invite_code_is_invalid));
        // This runs once, after all three refusals, so none of them may have started a screen.
        assertTrue(h.started().isEmpty());
    }

    @Test
    public void inviteCodeLoginGoesStraightIntoTheRoom() {
        RoomActivity room = h.toRoomByInvite("123456789", "Guest");
        // The first seat's text must begin with the nickname typed beside the invite code.
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Guest"));
    }

    @Test
    public void unknownInviteCodeIsRefused() {
        LoginActivity login = h.openLogin();
        Harness.loginInvite(login, "987654321", "Guest");
        Harness.awaitDialog(ErrorMessages.getErrorMessage((short) -4336));
    }

    @Test
    public void failedDiscoveryFallsBackToTheAddressAsMeetingServer() {
        h.useServer(h.meetingAddress()); // newest entry: not the conference port, but no app server either
        LoginActivity login = h.openLogin();
        Harness.loginAccount(login, "bob", "bob123");
        // Reaching the hall shows that login went on with the bare address.
        h.next(HallActivity.class);
    }

    @Test
    public void unreachableMeetingServersAreSkipped() throws Exception {
        // two of three listed servers are down: whichever is picked first, login ends on the live one
        AppHttpServer directory = new AppHttpServer("127.0.0.1:1;127.0.0.1:2;" + h.meetingAddress());
        directory.start();
        // The finally block stops the directory server even when waiting for the hall fails.
        try {
            h.useServer(directory.getAddress());
            Harness.loginAccount(h.openLogin(), "alice", "alice123");
            h.next(HallActivity.class);
        } finally {
            directory.stop();
        }
    }

    @Test
    public void savedAccountLogsInByItselfOnTheNextStart() {
        h.toHall("alice", "alice123");
        h.launch();
        // The relaunch shows the login screen first, with the saved account already filled in.
        LoginActivity login = h.next(LoginActivity.class);
        assertEquals("alice", ((TextView) login.findViewById(R.id.et_account)).getText().toString());
        // No input is given here, so the hall must be reached from the saved account alone.
        h.next(HallActivity.class);
    }
}
