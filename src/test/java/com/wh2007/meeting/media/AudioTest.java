/*
 * Robolectric tests of audio in the room, with "bob" joined as a Peer and acting as host. A
 * stubbed microphone feeds a loud tone, and a listener on every AudioTrack counts the bytes
 * played. From these the tests check that whoever speaks takes the big seat, that muting stops the
 * sound, that a headset takes the route and that audio mode is reported to the peer. A second test
 * checks the toasts that name the host when he turns Alice's microphone on or off.
 */
package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.presenter.MeetingManager;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicLong;

/** Job 10: audio opened in the room, its level on the seats, the microphone muted, the route. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Rule
    public Harness h = new Harness();

    /**
     * Total bytes written to any AudioTrack. A flat count means silence, a growing one means sound
     * is played.
     */
    private final AtomicLong played = new AtomicLong();
    /**
     * The listener is registered only by the test that needs it and is removed in quiet().
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);

    /**
     * The shadow's audio source and listeners are static, so they are cleared after each test to
     * keep them out of the next one.
     */
    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /** The host's microphone hears a loud tone (16-bit samples of +-12000). */
    static void loudMicrophone() {
        // Each read fills the buffer with little-endian 16-bit samples: the low byte first, then v
        // >> 8.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // i / 16 % 2 flips the sign every 16 bytes, which is 8 samples. Bytes 0 to 15 hold
                // +12000 and bytes 16 to 31 hold -12000, giving a square wave 16 samples long. The
                // full size is reported as read.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = (short) ((i / 16 % 2 == 0) ? 12000 : -12000);
                    buf[offset + i] = (byte) v;
                    buf[offset + i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
    }

    /**
     * The big video layout, whose adapter shows which frame buffer holds the big seat.
     */
    static WHMediaLayout bigSeat(RoomActivity room) {
        return room.findViewById(R.id.ml_big_video);
    }

    @Test
    public void openedAudioIsHeardAndMovesTheSpeakerUpAndAHeadsetTakesTheRoute() {
        loudMicrophone();
        ShadowAudioTrack.addAudioDataListener(speaker);
        Peer bob = h.peerIn("bob", "bob123", 1001);
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        // Bob's camera is put in the big seat first, so Alice's later move into it can be seen.
        assertEquals(0, bob.openCamera(room, 1, 0));
        long bobId = bob.id(), aliceId = ConfManager.getInstance().getLocalUserId();
        Harness.idleUntil("Bob's video in the big seat", () -> VideoTest.adapterOf(bigSeat(room)) != null
                && VideoTest.adapterOf(bigSeat(room)) == ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0));

        // Bob, the room's host, opens Alice's audio: she speaks and moves to the big seat
        assertEquals(0, bob.api.getIntPair(aliceId, 3, 1));
        // Alice's own stream on channel 0. Once her audio is opened, the big seat must switch to
        // this buffer.
        FrameBuffer own = ConfManager.getInstance().getFrameBuffer(aliceId, (byte) 0);
        Harness.idleUntil("Alice speaking in the big seat", () -> VideoTest.adapterOf(bigSeat(room)) == own);

        // she mutes her microphone (button 7, fifth, "Close audio input"): the room hears nothing more
        assertNotNull(Harness.findRow(room.findViewById(R.id.rv_room_button), room.getString(R.string.pt_room_audio_input_close)));
        Harness.click(VideoTest.child(room.findViewById(R.id.rv_room_button), 4));
        // Index 4 is the value the audio settings test reads as the microphone. It must drop to 0
        // at once after the click.
        assertEquals(0, ConfManager.getInstance().getIntByIndex(4));
        Harness.idleUntil("Open audio input", () -> Harness.findRow(room.findViewById(R.id.rv_room_button), room.getString(R.string.pt_room_audio_input_open)) != null);
        // The first wait lets audio already in flight drain. Only the second 500 ms window must
        // add no bytes.
        Harness.idle(500);
        long before = played.get();
        Harness.idle(500);
        assertEquals("silence after the mute", before, played.get());
        // Bob opens his own audio: Alice hears him and he moves up
        assertEquals(0, bob.api.getIntPair(bobId, 3, 1));
        // Bob's audio must add more than 8000 bytes beyond the count taken after the mute.
        Harness.idleUntil("Bob heard", () -> played.get() > before + 8000);
        Harness.idleUntil("Bob speaking in the big seat", () -> VideoTest.adapterOf(bigSeat(room)) == ConfManager.getInstance().getFrameBuffer(bobId, (byte) 0));

        // a wired headset plugged in takes the route from the speaker
        AudioManager audio = (AudioManager) room.getSystemService(Context.AUDIO_SERVICE);
        // Android's headset-plug broadcast, with state 1 for plugged in.
        room.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The helper must report route 2, and the speakerphone must be off.
        Harness.idleUntil("the headset route", () -> MeetingManager.getInstance().commonHelper.getAudioRoute() == 2);
        assertFalse(audio.isSpeakerphoneOn());

        // the room's audio mode (button 2, third): told to the room, the seats give way to voices
        Harness.click(VideoTest.child(room.findViewById(R.id.rv_room_button), 2));
        // After the click, the third button's row shows the video-mode label, so it now offers the
        // way back.
        Harness.idleUntil("audio mode", () -> Harness.row(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_room_video_model)) != null);
        // Bob must get onUserStatusChanged with Alice's id in e[2], flag 0x200000 in e[3] and 1 in
        // e[4].
        bob.await("onUserStatusChanged", e -> (Long) e[2] == aliceId && (Integer) e[3] == 0x200000 && (Integer) e[4] == 1);
    }

    @Test
    public void theHostWhoOpensOrClosesTheOwnAudioIsNamed() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        h.toRoom("alice", "alice123", "Weekly meeting");
        long aliceId = ConfManager.getInstance().getLocalUserId();
        // The same call as in the first test, with 1 and then 0 as the last argument. Each change
        // must bring a toast that names Bob as host.
        assertEquals(0, bob.api.getIntPair(aliceId, 3, 1));
        Harness.idleUntil("opened by the host", () -> "Host(Bob) turned on your microphone.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, bob.api.getIntPair(aliceId, 3, 0));
        Harness.idleUntil("closed by the host", () -> "Host(Bob) turned off your microphone.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
