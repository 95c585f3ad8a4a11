/*
 * Checks that CameraConfigBuilder.build rejects a request whose rotation, resolution or rate is
 * out of range, or that has no surface view, with IllegalArgumentException. Read from the asserts,
 * the ranges are: 0 and 270 accepted but 45 and 360 refused for the angle, -1 to 7 for the size
 * and 10 to 60 for fps.
 */
package com.wh2007.meeting.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.hardware.camera.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 11, the rules a camera request is checked against before it reaches the camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigTest {

    /**
     * Camera 0 of type 0 with a new surface view on the application context, so only the angle,
     * size and rate differ between requests.
     */
    static CameraConfig.CameraConfigBuilder request(int angle, int size, int fps) {
        CameraConfig.CameraConfigBuilder b = new CameraConfig.CameraConfigBuilder();
        b.setCameraId(0);
        b.setCameraType(0);
        b.setSurfaceView(new WHSurfaceView(RuntimeEnvironment.getApplication()));
        b.setDataAngle(angle);
        b.setResolution(size);
        b.setFps(fps);
        return b;
    }

    @Test
    public void rotationSizeAndRateOutsideTheirRangesAreRefused() {
        // The upper ends, angle 270, size 7 and 60 fps, build, and the angle is kept as given.
        CameraConfig ok = request(270, 7, 60).build();
        assertEquals(270, ok.getDataAngle());
        request(0, -1, 10).build(); // the lower ends: no rotation, any size, 10 fps

        // The values just past each end: 45 and 360 for the angle, 8 and -2 for the size, 9 and 61
        // for fps.
        assertThrows(IllegalArgumentException.class, () -> request(45, 1, 15).build());
        assertThrows(IllegalArgumentException.class, () -> request(360, 1, 15).build());
        assertThrows(IllegalArgumentException.class, () -> request(0, 8, 15).build());
        assertThrows(IllegalArgumentException.class, () -> request(0, -2, 15).build());
        assertThrows(IllegalArgumentException.class, () -> request(0, 1, 9).build());
        assertThrows(IllegalArgumentException.class, () -> request(0, 1, 61).build());
        // A request that is valid in every value but has a null surface view must still be
        // refused.
        CameraConfig.CameraConfigBuilder noPreview = request(0, 1, 15);
        noPreview.setSurfaceView(null);
        assertThrows(IllegalArgumentException.class, noPreview::build);
    }
}
