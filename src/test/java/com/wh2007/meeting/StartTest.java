/*
 * Robolectric tests of app start run the splash activity CallUpActivity with the needed
 * permissions granted, advance the main looper, and check which activity it starts next. One test
 * goes on to build LoginActivity from that intent and checks that the account field is visible.
 * The other first puts text on the clipboard and expects the same login screen.
 */
package com.wh2007.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensLoginScreen() {
        Intent next = start();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_account).getVisibility());
    }

    @Test
    public void copiedTextWithBracketsOutOfOrderIsNoInvitation() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The text has a closing bracket before the opening one. The test expects it not to change
        // where the splash leads.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "长按复制本段文字,打开网络视频会议客户端 ]see the notes[ T1C123-456-789KBob"));
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
    }

    /** Starts the splash screen with the permissions granted; the screen it opens next. */
    static Intent start() {
        Application app = RuntimeEnvironment.getApplication();
        // Fails unless Robolectric supplied a WHApp as the application.
        assertTrue(app instanceof WHApp);
        // Permissions are granted before the splash is created, so any permission check it makes
        // passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Robolectric.buildActivity(CallUpActivity.class).setup();
        // Runs main-looper tasks posted within five seconds of fake time, so a delayed move to the
        // next screen has happened before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shadowOf(app).getNextStartedActivity();
    }
}
