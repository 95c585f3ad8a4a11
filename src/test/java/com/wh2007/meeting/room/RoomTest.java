/*
 * Exercises the meeting room screen end to end against the harness's meeting server: seats, title
 * and buttons, hanging up back to the hall and then login. Several ways the stay can end are also
 * covered: a closed room, being put out, a password changed elsewhere, a disabled account, and a
 * meeting reaching its end time. Buttons are found by their label text in the room's button list,
 * and waits poll the seat text or the latest toast.
 */
package com.wh2007.meeting.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 6: the meeting room. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /** stubs/server/meeting.txt's accounts and room 1001, and a room whose meeting ends 10 s from now (its invite code). */
    @Rule
    public Harness h = new Harness("account, alice, alice123, Alice", "account, bob, bob123, Bob", "room, 1001, Weekly meeting",
            "room, 1004, Short meeting, , 0, , , , " + (System.currentTimeMillis() / 1000 + 10), "invite, 123456789, 1004");

    /**
     * Finds a room button by its label text, so tests don't depend on the button's position in the
     * list.
     */
    static View button(RoomActivity room, int name) {
        return Harness.findRow(room.findViewById(R.id.rv_room_button), room.getString(name));
    }

    @Test
    public void seatsTitleButtonsThenHangUpToHallAndBackToLogin() {
        HallActivity hall = h.toHall("alice", "alice123");
        Harness.clickRoom(hall, "Weekly meeting");
        RoomActivity room = h.next(RoomActivity.class);
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Alice"));
        assertEquals("Weekly meeting", ((TextView) room.findViewById(R.id.tv_title_center)).getText().toString());
        for (int name : new int[]{R.string.act_menu_screen_share, R.string.xml_chat_title, R.string.pt_room_hang_up,
                R.string.xml_act_menu_members, R.string.xml_act_menu_more_func}) {
            assertNotNull(room.getString(name), button(room, name));
        }

        // Bob joins and leaves so the seat list is seen both adding and removing a remote user.
        Peer bob = h.peerIn("bob", "bob123", 1001);
        Harness.idleUntil("Bob in a seat", () -> Harness.seats(room).contains("Bob"));
        bob.leave();
        Harness.idleUntil("Bob's seat freed", () -> !Harness.seats(room).contains("Bob"));

        Harness.click(button(room, R.string.pt_room_hang_up));
        // Hang up first asks for confirmation; this second click leaves the room and returns to
        // the hall screen that opened it.
        Harness.click(room.findViewById(R.id.btn_logout_enter));
        h.awaitFinished(room);
        assertSame(hall, h.top());

        hall.onBackPressed();
        h.awaitFinished(hall);
        assertTrue(h.top() instanceof LoginActivity);
    }

    @Test
    public void aClosedRoomSendsEveryoneBackToTheHall() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Alice"));
        // Closing the room on the server finishes the room screen with a toast and returns to the
        // hall.
        h.meeting.closeRoom(1001);
        h.awaitFinished(room);
        assertEquals(room.getString(R.string.notice_room_has_been_closed), ShadowToast.getTextOfLatestToast());
        assertTrue(h.top() instanceof HallActivity);
    }

    @Test
    public void aUserPutOutIsToldAndLeaves() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Alice"));
        Peer bob = h.peer("bob", "bob123");
        // Bob is entered first so there is a remote peer to see Alice go when she is put out.
        bob.enter(1001, "");
        h.meeting.putOut(ConfManager.getInstance().getLocalUserId(), "");
        Harness.idleUntil("the notice", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(room.getString(R.string.notice_you_are_invited_out)));
        h.awaitFinished(room);
        assertTrue(h.top() instanceof HallActivity);
        bob.await("onUserLeftRoom", e -> (Long) e[2] != bob.id());
    }

    @Test
    public void aPasswordChangedElsewhereAndADisabledAccountEndTheSessionInTheRoomAndTheHall() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Alice"));
        Peer other = h.peerIn("alice", "alice123", 1001); // the same account on another device
        // Changing the password from the other device forces this session back to login with a
        // notice; the new password then works.
        other.api.updateUser(other.id(), "alice", null, "alice456");
        LoginActivity login = h.next(LoginActivity.class);
        assertEquals(room.getString(R.string.notice_you_password_update), ShadowToast.getTextOfLatestToast());
        Harness.loginAccount(login, "alice", "alice456");
        HallActivity hall = h.next(HallActivity.class);
        // Disabling the account while in the hall ends that session too, and another account can
        // still log in afterwards.
        h.meeting.disableAccount("alice");
        h.awaitFinished(hall);
        assertEquals(hall.getString(R.string.notice_you_are_banned), ShadowToast.getTextOfLatestToast());
        Harness.loginAccount((LoginActivity) h.top(), "bob", "bob123");
        h.next(HallActivity.class);
    }

    @Test
    public void theMeetingEndsAtTheRoomsEndTime() {
        // The invite opens room 1004, whose end time the rule set 10 s after it was built, so the
        // wait only has to outlast that time.
        RoomActivity room = h.toRoomByInvite("123456789", "Guest");
        Harness.idleUntil("the notice", () -> room.getString(R.string.pt_room_signout_three).equals(ShadowToast.getTextOfLatestToast()));
        h.awaitFinished(room);
        // A guest who came by invite goes back to login, not to the hall.
        assertTrue(h.top() instanceof LoginActivity);
    }
}
