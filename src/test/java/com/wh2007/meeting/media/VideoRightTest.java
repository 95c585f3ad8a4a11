/*
 * Checks the refusal path for remote video when the room's video privilege is restricted. Carol's
 * open request for Bob's camera is sent, and the refusal comes back as a video index result naming
 * Bob. Afterwards no device is open and no frame buffer exists for him.
 */
package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9, error path: opening a video the room's video right does not allow. */
@RunWith(RobolectricTestRunner.class)
public class VideoRightTest {
    @Rule
    public Harness h = new Harness("account, bob, bob123, Bob", "account, carol, carol123, Carol",
            "room, 1001, Weekly meeting", "privilege, 1001, video, 1"); // only speakers may watch

    @Test
    public void anOpenTheVideoRightRefusesLeavesNoStream() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        Peer carol = h.peerIn("carol", "carol123", 1001);
        long bobId = bob.id();

        // A zero return only means the request went out; the refusal arrives later as a callback,
        // so the test waits for it before checking state.
        assertEquals("sent", 0, carol.api.openDevice(bobId, (byte) 0));
        carol.await("onVideoIndexResult", e -> (Short) e[1] == -5468 && (Long) e[2] == bobId);
        assertFalse(carol.api.isDeviceOpen(bobId, (byte) 0));
        assertNull(carol.api.getFrameBuffer(bobId, (byte) 0));
    }
}
