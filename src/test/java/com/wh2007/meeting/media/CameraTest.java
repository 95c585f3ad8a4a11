/*
 * Robolectric tests of the user's own camera in the room. A Peer viewer receives the stream, and
 * the size of each decoded frame shows the size and rotation chosen in the camera settings. The
 * tests also cover switching between the front, back and USB cameras, an operator reading and
 * setting the camera through the meeting stub, the USB camera's id, and the audio settings screen
 * keeping its values. The static helpers tap, pick, started and cameraSettings let tests move
 * through the More and settings screens, and cameraSettings is also used from other test classes.
 */
package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.buffer.FrameBuffer;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.UpdateAudioActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.mvp.config.PrefsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.HostCamera;
import stubs.host.HostUsb;

/** Job 11: the own camera opened in the room, switched, its size and rate set in the camera settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule
    public Harness h = new Harness();

    /** The size of the next frame of a stream as the receiving engine decoded it ("w x h"). */
    static String nextFrameSize(FrameBuffer buffer) {
        // A lambda can capture only effectively final locals, so a one-element array carries the
        // packet out of the wait.
        Packet[] p = new Packet[1];
        Harness.idleUntil("a frame", () -> (p[0] = buffer.getPacket("test")) != null);
        // Printed as channel then layer. A 320x240 camera sent upright therefore reads "240x320",
        // and turning it by 90 gives "640x480" for a 640x480 size.
        return p[0].header.channel + "x" + p[0].header.layer;
    }

    static void tap(android.app.Activity screen, int list, int label) {
        // The row is found by its label text, not its position, so the order of rows can change.
        Harness.click(Harness.row(screen.findViewById(list), screen.getString(label)));
    }

    /** Turns the picker's wheel to index and confirms. */
    static void pick(int index) {
        // The latest dialog is the picker that the tap just opened.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wv_picker)).setCurrentItem(index);
        // Confirming applies the index set on the wheel, and the saved preference is read right
        // after.
        Harness.click(picker.findViewById(R.id.btn_enter));
    }

    /** A camera's start ends after its first frames (then its result reaches the screens). */
    static void started() {
        // Counts from a snapshot taken here, so the frames from earlier starts don't count. More
        // than 10 new frames are needed.
        int frames = HostCamera.framesDelivered();
        Harness.idleUntil("the camera started", () -> HostCamera.framesDelivered() > frames + 10);
        Harness.idle(300);
    }

    @Test
    public void ownCameraIsSentSwitchedAndTakesTheChosenSizeAndRate() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        long self = cm.getLocalUserId();
        Harness.idleUntil("own camera open", () -> !cm.getOpenCameras().isEmpty());
        // The back camera (id 1) must open first.
        assertEquals("the second (back) camera first", 1, cm.getOpenCameras().get(0).getCameraId());
        Harness.idleUntil("own preview in a seat", () -> VideoTest.seatOf(room, cm.getFrameBuffer(self, (byte) 0)) != null);
        // Opening the camera that is already open must leave exactly one open camera after 500 ms.
        cm.openCamera(cm.getOpenCameras().get(0)); // asked to open again, the open camera goes on
        Harness.idle(500);
        assertEquals(1, cm.getOpenCameras().size());

        // what the encoder sends reaches a viewer at the camera's size (352x288 asked: 320x240, upright)
        Peer bob = h.peerIn("bob", "bob123", 1001);
        assertEquals(0, bob.api.openDevice(self, (byte) 0));
        // The open must be confirmed, with 0 in e[1] and Alice's id in e[2], before Bob's frame
        // buffer is read.
        bob.await("onVideoIndexResult", e -> (Short) e[1] == 0 && (Long) e[2] == self);
        FrameBuffer atBob = bob.api.getFrameBuffer(self, (byte) 0);
        assertNotNull(atBob);
        assertEquals("240x320", nextFrameSize(atBob));

        UpdateCameraActivity settings = cameraSettings(h, room);

        // Switches from the back camera (id 1) to the front (id 0). Calling started() waits for
        // the new camera's first frames before the next setting is changed.
        tap(settings, R.id.rv_camera, R.string.xml_more_camera_switch);
        Harness.idleUntil("the front camera open", () -> !cm.getOpenCameras().isEmpty() && cm.getOpenCameras().get(0).getCameraId() == 0);
        started();

        tap(settings, R.id.rv_camera, R.string.xml_more_resolving_power);
        // Index 1 is the second entry, 640x480, stored as size id 3, the same id the operator test
        // uses for 640x480.
        pick(1); // 320x240, 640x480
        assertEquals(3, PrefsUtils.getInt("camera_size"));
        Harness.idleUntil("640x480 sent (upright)", () -> "480x640".equals(nextFrameSize(atBob)));

        tap(settings, R.id.rv_camera, R.string.xml_more_frame_rate);
        // The wheel starts at 10 fps, so index 10 gives 10 + 10 = 20.
        pick(10); // 10 .. 30
        assertEquals(20, PrefsUtils.getInt("camera_fps"));
        Harness.idleUntil("20 fps applied", () -> cm.getIntPairA(0, 0) == 20);

        tap(settings, R.id.rv_camera, R.string.pt_more_local_camera_fix); // the picture turned by 90
        // The turn is saved as 90, and width and height swap in what Bob receives.
        assertEquals(90, PrefsUtils.getInt("camera_rotate"));
        Harness.idleUntil("sent turned", () -> "640x480".equals(nextFrameSize(atBob)));
    }

    @Test
    public void switchingWithASingleCameraSaysThereIsNoOther() {
        // With only a front camera, switching has nowhere to go and must show a dialog instead.
        HostCamera.reset();
        HostCamera.addCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Harness.idleUntil("own camera open", () -> !ConfManager.getInstance().getOpenCameras().isEmpty());
        tap(cameraSettings(h, room), R.id.rv_camera, R.string.xml_more_camera_switch);
        Harness.awaitDialog("There is no other camera to switch to.");
    }

    @Test
    public void operatorReadsAndSetsTheOwnCamera() {
        h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        long self = cm.getLocalUserId();
        Harness.idleUntil("own camera open", () -> !cm.getOpenCameras().isEmpty());
        started();
        Peer bob = h.peerIn("bob", "bob123", 1001); // the operator, and a viewer
        // The meeting stub asks on Bob's behalf for Alice's camera settings. Her reply reaches the
        // stub, and the list read from it is checked field by field.
        h.meeting.askCamera(bob.id(), self);
        Harness.idleUntil("the settings at the server", () -> h.meeting.cameraSettings(self) != null);
        // the back camera (facing 1), its sizes 320x240 and 640x480 (VideoSize ids 0, 3), 11 fps, not turned
        assertEquals(Arrays.asList(1, 2, 0, 3, 11, 0), h.meeting.cameraSettings(self));

        assertEquals(0, bob.api.openDevice(self, (byte) 0));
        bob.await("onVideoIndexResult", e -> (Short) e[1] == 0 && (Long) e[2] == self);
        FrameBuffer atBob = bob.api.getFrameBuffer(self, (byte) 0);
        // The operator's change must show in the frames Bob gets, in the applied rate and in
        // camera_size, the same as a local pick.
        h.meeting.setCamera(bob.id(), self, 3, 20); // 640x480 at 20 fps
        Harness.idleUntil("640x480 sent (upright)", () -> "480x640".equals(nextFrameSize(atBob)));
        Harness.idleUntil("20 fps applied", () -> cm.getIntPairA(1, 0) == 20);
        assertEquals(3, PrefsUtils.getInt("camera_size"));
    }

    /** The room's More, then Camera settings. */
    static UpdateCameraActivity cameraSettings(Harness h, RoomActivity room) {
        // The More row on the room's button bar opens MoreActivity, and its Camera settings row
        // opens the settings screen that is returned.
        Harness.click(Harness.row(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_act_menu_more_func)));
        tap(h.next(MoreActivity.class), R.id.rv_more, R.string.xml_more_camera_update);
        return h.next(UpdateCameraActivity.class);
    }

    @Test
    public void usbCameraTakesTheIdItsDeviceNameGives() {
        // The USB device is attached before login, so it is in the camera list from the start.
        HostUsb.attach(h.app, "/dev/bus/usb/001/002");
        h.toHall("alice", "alice123");
        StringBuilder ids = new StringBuilder();
        for (CameraConfig c : ConfManager.getInstance().getCameras()) {
            ids.append(c.getCameraId()).append('/').append(c.getCameraType()).append(' ');
        }
        // The cameras are listed in getCameras order as id/type. The USB camera comes first with
        // id 1002 and type 1, then the built-in cameras 0 and 1 with type 0.
        assertEquals("USB bus 1 device 2, the front and back cameras", "1002/1 0/0 1/0 ", ids.toString());
    }

    @Test
    public void usbCameraPluggedInDuringTheMeetingIsSwitchedToAndItsOpenErrorShown() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        Harness.idleUntil("own camera open", () -> !cm.getOpenCameras().isEmpty());
        HostUsb.attach(h.app, "/dev/bus/usb/001/002");
        UpdateCameraActivity settings = cameraSettings(h, room);

        // from the back camera to the next one, the USB camera: the row names it, the room opens it
        // (it cannot: no UVC driver here) and says so
        tap(settings, R.id.rv_camera, R.string.xml_more_camera_switch);
        // After the switch, the settings list shows the USB row label.
        assertNotNull(Harness.row(settings.findViewById(R.id.rv_camera), settings.getString(R.string.pt_more_camera_usb)));
        String cannotOpen = ErrorMessages.getErrorMessage((short) -4516);
        Harness.idleUntil("the open error shown", () -> cannotOpen.equals(ShadowToast.getTextOfLatestToast()));
        // The choice is saved as camera_index 2 even though the open failed, and no camera is left
        // open.
        assertEquals(2, PrefsUtils.getInt("camera_index"));
        assertTrue(cm.getOpenCameras().isEmpty());
    }

    static android.widget.Switch switchOf(UpdateAudioActivity screen, int label) {
        // Finds a settings row by its label and returns the Switch inside it.
        return Harness.row(screen.findViewById(R.id.rv_more), screen.getString(label)).findViewById(R.id.sw);
    }

    @Test
    public void audioSettingsAreAppliedAndShownAgain() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        Harness.click(Harness.row(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_act_menu_more_func)));
        MoreActivity more = h.next(MoreActivity.class);
        tap(more, R.id.rv_more, R.string.xml_more_audio_set);
        UpdateAudioActivity audio = h.next(UpdateAudioActivity.class);

        // microphone and audio output off, echo cancellation at 80 (the bar shows 30..100)
        Harness.click(switchOf(audio, R.string.xml_more_audio_mode));
        Harness.click(switchOf(audio, R.string.xml_more_audio));
        // Indices 4 and 3 of ConfManager must change as soon as the switches are clicked.
        assertEquals("microphone off", 0, cm.getIntByIndex(4));
        assertEquals("audio output off", 0, cm.getIntByIndex(3));
        android.widget.SeekBar level = Harness.row(audio.findViewById(R.id.rv_more), audio.getString(R.string.xml_more_echo_cancellation)).findViewById(R.id.sb_voice);
        // The bar shows 30 to 100, so a progress of 50 is saved as 50 + 30 = 80.
        level.setProgress(50);
        // setProgress does not fire onStopTrackingTouch, where the value is saved, so the listener
        // is called by hand.
        org.robolectric.Shadows.shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        assertEquals(80, PrefsUtils.getInt("echo_cancellation"));

        // the route picker: the earpiece
        tap(audio, R.id.rv_more, R.string.xml_more_switch_audio_mode);
        // Index 1 is the earpiece, and the helper must then report route 1.
        pick(1); // speaker, earpiece
        Harness.idleUntil("the earpiece", () -> com.wh2007.meeting.presenter.MeetingManager.getInstance().commonHelper.getAudioRoute() == 1);

        // The screen is closed and then opened again from the same More screen, so the values
        // shown next must come from what was saved.
        Harness.click(audio.findViewById(R.id.rl_title_left));
        h.awaitFinished(audio);
        tap(more, R.id.rv_more, R.string.xml_more_audio_set);
        UpdateAudioActivity again = h.next(UpdateAudioActivity.class);
        assertFalse(switchOf(again, R.string.xml_more_audio_mode).isChecked());
        assertFalse(switchOf(again, R.string.xml_more_audio).isChecked());
        // The label shows the saved 80 against the top of the range.
        assertEquals("80/100", ((android.widget.TextView) Harness.row(again.findViewById(R.id.rv_more),
                again.getString(R.string.xml_more_echo_cancellation)).findViewById(R.id.tv_sb_content)).getText().toString());
    }
}
