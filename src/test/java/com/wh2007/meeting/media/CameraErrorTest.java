package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.HostCamera;

/** Job 11, error paths: a camera that cannot open, a camera that never starts. */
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
        Peer bob = h.peer("bob", "bob123");
        assertEquals(0, bob.enter(1001, ""));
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
}
