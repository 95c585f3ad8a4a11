/*
 * Stand-in for the Android device (the host): runs the app under Robolectric. It starts the
 * stand-in meeting server and the HTTP app-server/update stand-in on 127.0.0.1, points the app's
 * own server-address setting at them, creates the real Application from the manifest and the
 * launcher activity, starts every activity the app asks for, runs the main looper, and writes a
 * PNG of each screen shown to target/screens/. It ends when no new screen has come for a while.
 * The device's cameras and surfaces are HostCamera and HostSurfaceView.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.mvp.config.PrefsUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.server.AppHttpServer;
import stubs.server.MeetingServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static String serverAddress;

    public static void main(String[] args) throws Exception {
        MeetingServer meeting = new MeetingServer(0, Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/server/meeting.txt")));
        AppHttpServer http = new AppHttpServer("127.0.0.1:" + meeting.getPort());
        http.start();
        serverAddress = http.getAddress();
        System.out.println("meeting server 127.0.0.1:" + meeting.getPort() + ", app server " + serverAddress);
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        http.stop();
        meeting.close();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device as the user left it: the app's permissions granted, two cameras, leave to draw over other apps. */
    public static void prepareDevice(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // HostCamera delivers the two cameras' preview frames
        HostCamera.addCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        HostCamera.addCamera(android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app);
        if (serverAddress != null) {
            PrefsUtils.addListItem("service_address", serverAddress);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity shown = Robolectric.buildActivity(CallUpActivity.class).setup().get();
        int count = 0;
        long quiet = 0;
        String last = null;
        while (quiet < 10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            quiet += 500;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(cls, next).setup().get();
                quiet = 0;
            }
            String name = shown.getClass().getSimpleName();
            if (!name.equals(last) && !shown.isFinishing()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                View root = shown.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(dir, String.format("%02d-%s.png", ++count, name));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen: " + png);
                last = name;
            }
        }
    }
}
