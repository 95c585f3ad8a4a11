/*
 * Checks that a remote user's camera stream is decoded and drawn in the room's seats, the big seat
 * under a main speaker, and the single and round-robin video screens, and that it is released when
 * the user leaves. A tile is matched to a stream by reading the WHMediaLayout's private render
 * adapter through reflection. That adapter is compared by identity with the FrameBuffer
 * ConfManager holds for the user and device index. Each step polls until a seat, buffer or
 * drawn-frame count reaches the expected state.
 */
package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.AttendeeDetailsActivity;
import com.wh2007.meeting.ui.activities.MultipleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.SingleVideoPlayActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import stubs.server.ms2.Ms2Probe;

/** Job 9: a remote user's video opened, decoded and shown (seat, single video, round robin). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The room's four seat tiles, big seat first; seatOf searches them in this order.
     */
    static final int[] SEATS = {R.id.ml_big_video, R.id.ml_small_one, R.id.ml_small_two, R.id.ml_small_three};

    @Rule
    public Harness h = new Harness();

    /** The buffer a tile draws from. */
    static Object adapterOf(WHMediaLayout tile) {
        try {
            // The field is private, so it is read by reflection; a missing field fails the test as
            // an AssertionError.
            Field f = WHMediaLayout.class.getDeclaredField("renderAdapter");
            f.setAccessible(true);
            return f.get(tile);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static WHMediaLayout seatOf(RoomActivity room, FrameBuffer buffer) {
        for (int id : SEATS) {
            WHMediaLayout tile = room.findViewById(id);
            // The null check keeps a missing buffer from matching a seat whose adapter is also
            // null, so seatOf stays null until the user has a real buffer.
            if (buffer != null && adapterOf(tile) == buffer) return tile;
        }
        return null;
    }

    /** The tile shows the cover image (nothing to draw). */
    static boolean coverShown(View v) {
        // Matches a visible ImageView whose drawable Robolectric's shadow records as created from
        // the cover resource; children are then searched depth first.
        if (v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.ic_cover_while) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (coverShown(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /** A list's row, laid out first. */
    static View child(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView create its row
        // views; without it getChildAt finds nothing, and rows below 1920 px still do not exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Bob in the room with his back camera at 640x480 (sent upright: 480x640); Alice enters after him. */
    RoomActivity roomWithBobsCamera(Peer bob) {
        assertEquals(0, bob.enter(1001, ""));
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        assertEquals(0, bob.openCamera(room, 1, 3));
        return room;
    }

    @Test
    public void bobsCameraReachesAlicesSeatUntilHeLeaves() {
        Peer bob = h.peer("bob", "bob123");
        RoomActivity room = roomWithBobsCamera(bob);
        long bobId = bob.id();
        // Opening is asynchronous, so ConfManager is polled until Bob's device 0 is open before
        // its buffer is taken.
        Harness.idleUntil("Bob's video open", () -> ConfManager.getInstance().isDeviceOpen(bobId, (byte) 0));
        FrameBuffer buffer = ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0);
        assertNotNull(buffer);
        Harness.idleUntil("Bob's video in a seat", () -> seatOf(room, buffer) != null);
        // The count is taken first so only frames drawn from here on count; more than 10 new
        // frames at 480x640, the upright size of the 640x480 capture, shows decoding reached the
        // screen.
        long drawn = Ms2Probe.framesDrawnAt(480, 640);
        Harness.idleUntil("Bob's frames drawn at his size", () -> Ms2Probe.framesDrawnAt(480, 640) > drawn + 10);

        bob.leave();
        // his seat goes (the others move up): the freed one shows the cover
        Harness.idleUntil("Bob's seat freed", () -> seatOf(room, buffer) == null);
        Harness.idleUntil("the cover on the freed seat", () -> coverShown(room.findViewById(SEATS[1])));
        // Leaving also closes Bob's device on Alice's side and drops its frame buffer.
        assertFalse(ConfManager.getInstance().isDeviceOpen(bobId, (byte) 0));
        assertNull(ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0));
    }

    @Test
    public void operatorsMainSpeakerTakesTheBigSeatUntilCleared() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001); // the operator
        long carolId = h.peerIn("carol", "carol123", 1001).id();
        // Waiting for this order first makes sure both peers are seated before the main speaker
        // changes, so the next wait sees the change and not the first placement.
        Harness.idleUntil("Carol in a small seat", () -> Harness.seats(room).equals("[Bob][Carol][Alice][]"));
        WHMediaLayout big = room.findViewById(R.id.ml_big_video);
        h.meeting.mainSpeaker(bob.id(), carolId);
        // Both the seat order and the big tile's buffer must change; the non-null check keeps a
        // still-missing 0x0F buffer from matching an empty adapter.
        Harness.idleUntil("Carol's main stream in the big seat", () -> Harness.seats(room).startsWith("[Carol]")
                && adapterOf(big) != null && adapterOf(big) == ConfManager.getInstance().getFrameBuffer(carolId, (byte) 0x0F));
        assertEquals(carolId, ConfManager.getInstance().getSpeakerId());

        // A speaker id of 0 clears the main speaker; the big tile then draws from Carol's device 0
        // buffer again.
        h.meeting.mainSpeaker(bob.id(), 0);
        Harness.idleUntil("Carol's own stream again", () -> adapterOf(big) != null && adapterOf(big) == ConfManager.getInstance().getFrameBuffer(carolId, (byte) 0));
        assertEquals(0, ConfManager.getInstance().getSpeakerId());
    }

    @Test
    public void singleAndRoundRobinScreensShowBobsStream() {
        Peer bob = h.peer("bob", "bob123");
        RoomActivity room = roomWithBobsCamera(bob);
        long bobId = bob.id();
        Harness.idleUntil("Bob's video in a seat", () -> seatOf(room, ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0)) != null);
        FrameBuffer buffer = ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0);

        // round robin: the room's button 8 (sixth of 0, 1, 2, 6, 7, 8, 3, 4, 5)
        Harness.click(child(room.findViewById(R.id.rv_room_button), 5));
        MultipleVideoPlayActivity loop = h.next(MultipleVideoPlayActivity.class);
        WHMediaLayout loopTile = loop.findViewById(R.id.ml_big);
        Harness.idleUntil("Bob's stream in the round robin", () -> adapterOf(loopTile) == buffer);
        // The round robin screen is closed before the details screen is started from the room.
        loop.finish();
        h.top();

        // single video: Bob's details, his first video row
        android.content.Intent details = new android.content.Intent(room, AttendeeDetailsActivity.class);
        details.putExtra("attendee_info", ConfManager.getInstance().getUser(bobId));
        room.startActivity(details);
        AttendeeDetailsActivity detail = h.next(AttendeeDetailsActivity.class);
        Harness.click(child(detail.findViewById(R.id.rv_attendee_details), 4));
        SingleVideoPlayActivity single = h.next(SingleVideoPlayActivity.class);
        WHMediaLayout singleTile = single.findViewById(R.id.ml_big);
        Harness.idleUntil("Bob's stream in the single video", () -> adapterOf(singleTile) == buffer);
        // The frame count is taken afresh and must grow by more than 10 frames at 480x640 while
        // this screen is up.
        long drawn = Ms2Probe.framesDrawnAt(480, 640);
        Harness.idleUntil("drawn there", () -> Ms2Probe.framesDrawnAt(480, 640) > drawn + 10);
        // Opening the stream on a second screen leaves ConfManager's buffer for Bob the same
        // object.
        assertSame(buffer, ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0));
    }
}
