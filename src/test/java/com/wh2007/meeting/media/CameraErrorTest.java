package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.serenegiant.usb.UVCCamera;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.HostCamera;
import stubs.host.HostUsb;

/** Job 11, error paths: a camera that cannot open, a camera that never starts, a USB camera's open error. */
@RunWith(RobolectricTestRunner.class)
public class CameraErrorTest {
    @Rule
    public Harness h = new Harness();

    @Test
    public void cameraThatCannotOpenOrNeverStartsIsReported() {
        // another app holds the cameras: the room tries again twice, then says why
        HostCamera.setBusy(true);
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        String cannotOpen = ErrorMessages.getErrorMessage((short) -4516);
        Harness.idleUntil("the failure shown", () -> cannotOpen.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ConfManager.getInstance().getOpenCameras().isEmpty());
        HostCamera.setBusy(false);

        // a camera whose preview never gets a surface (the view is in no window) gives no frame:
        // its start times out after 5 s with -1
        Peer bob = h.peerIn("bob", "bob123", 1001);
        CameraConfig.CameraConfigBuilder b = new CameraConfig.CameraConfigBuilder();
        b.setCameraId(0);
        b.setCameraType(0);
        b.setSurfaceView(new WHSurfaceView(room));
        b.setResolution(0);
        b.setFps(15);
        assertEquals(0, bob.api.openCamera(b.build()));
        bob.await("onCameraChanged", e -> (Short) e[1] == -1 && (Integer) e[2] == 0);
        assertTrue(bob.api.getOpenCameras().isEmpty());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void usbCameraOpenErrorWhileTheOpenCamerasAreAskedIsShownAndTheUserSwitchesBack() throws Exception {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        Harness.idleUntil("own camera open", () -> !cm.getOpenCameras().isEmpty());
        HostUsb.attach(h.app, "/dev/bus/usb/001/002");
        UpdateCameraActivity settings = CameraTest.cameraSettings(h, room);

        // the USB camera answers slowly: while it opens (under the camera service's device lock) the
        // open cameras are asked for, as the More screen's camera check does on every camera event
        UVCCamera.hold(true);
        try {
            CameraTest.tap(settings, R.id.rv_camera, R.string.xml_more_camera_switch);
            Harness.idleUntil("the USB camera opening", () -> UVCCamera.waiting() == 1);
            Thread check = new Thread(cm::getOpenCameras, "camera check");
            check.start();
            Harness.idleUntil("the check waiting for the opening camera", () -> check.getState() == Thread.State.WAITING);
            UVCCamera.hold(false);
            check.join(5000);
            if (check.isAlive()) {
                check.stop(); // gives back the lock the open error waits for, so the test can end
                fail("deadlock: the open error waited for the check, which waited for the opening camera");
            }
        } finally {
            UVCCamera.hold(false);
        }
        String cannotOpen = ErrorMessages.getErrorMessage((short) -4516);
        Harness.idleUntil("the open error shown", () -> cannotOpen.equals(ShadowToast.getTextOfLatestToast()));

        // the user switches back: with no camera open the first one (front) is taken
        CameraTest.tap(settings, R.id.rv_camera, R.string.xml_more_camera_switch);
        Harness.idleUntil("the front camera open", () -> !cm.getOpenCameras().isEmpty()
                && cm.getOpenCameras().get(0).getCameraType() == 0 && cm.getOpenCameras().get(0).getCameraId() == 0);
    }
}
