/*
 * Covers how the app shuts down when another app calls it up with login extras. Backing out of the
 * hall and hanging up in a room both end the app. A second call-up while in a room finishes the
 * room, tells other peers the user left and closes the local camera. Call-up intents carry the
 * harness's HTTP address plus extras given as name and value pairs.
 */
package com.wh2007.meeting.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The exit path (CommonApplication.exitApp) of an app called up by another one with login extras. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Rule
    public Harness h = new Harness();

    Intent callUp(String... extras) {
        Intent i = new Intent().putExtra("addr", h.http.getAddress()).putExtra("addrtype", "1");
        // Extras come as name and value pairs; an odd count makes the k + 1 index run past the
        // array and throw.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    @Test
    public void leavingTheHallExitsTheApp() {
        h.launch(callUp("username", "alice", "password", "alice123"));
        h.next(LoginActivity.class);
        HallActivity hall = h.next(HallActivity.class);
        // The test requires awaitExit to yield 0 once the back press has run.
        assertEquals(0, Harness.awaitExit(() -> {
            hall.onBackPressed();
            h.top();
        }));
    }

    @Test
    public void calledUpAgainInTheRoomLeavesItAndClosesTheCamera() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        long alice = ConfManager.getInstance().getLocalUserId();
        // The camera must be open first so that its closing on the second call-up can be seen.
        Harness.idleUntil("own camera open", () -> !ConfManager.getInstance().getOpenCameras().isEmpty());
        ActivityController<CallUpActivity> again = Robolectric.buildActivity(CallUpActivity.class, callUp());
        shadowOf(again.get()).setIsTaskRoot(false); // a second start of the app, above the room
        again.setup();
        h.awaitFinished(room);
        // Bob seeing Alice leave shows the room was left on the server, not just closed on screen.
        bob.await("onUserLeftRoom", e -> (Long) e[2] == alice);
        Harness.idleUntil("own camera closed", () -> ConfManager.getInstance().getOpenCameras().isEmpty());
        // the room's audio focus goes back to the other apps
        assertNotNull(shadowOf((AudioManager) room.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void hangingUpInTheRoomExitsTheApp() {
        // Joins by invite code as a guest, so login goes straight into the room instead of the
        // hall.
        h.launch(callUp("mode", "1", "inviteCode", "123456789", "nickname", "Guest"));
        h.next(LoginActivity.class);
        RoomActivity room = h.next(RoomActivity.class);
        Harness.idleUntil("own seat", () -> Harness.seats(room).startsWith("[Guest"));
        Harness.click(RoomTest.button(room, R.string.pt_room_hang_up));
        assertEquals(0, Harness.awaitExit(() -> {
            Harness.click(room.findViewById(R.id.btn_logout_enter));
            h.awaitFinished(room);
        }));
    }
}
