package com.wh2007.meeting.update;

import static com.wh2007.meeting.support.Harness.click;
import static com.wh2007.meeting.support.Harness.dialogText;
import static com.wh2007.meeting.support.Harness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.update.UpdateInfo;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.service.AppStopService;
import com.wh2007.meeting.service.DownLoadService;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

/**
 * The update check that runs before each login (app-server directory -> "updatesrv" hosts ->
 * UpdateAgent), against the HTTP stand-in; the installed app is versionCode 1.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public Harness h = new Harness();

    /** The stand-in offers version "2.0.<code>" (a version file and a random APK). */
    private File offer(int code, boolean force) throws Exception {
        File apk = File.createTempFile("update", ".apk");
        File version = File.createTempFile("version", ".properties");
        apk.deleteOnExit();
        version.deleteOnExit();
        // Seeding Random with the version code makes the APK bytes repeatable: offer(5, ...)
        // always writes the same 300 000 bytes. Tests compare against the returned file rather
        // than a fixed value.
        byte[] bytes = new byte[300_000];
        new Random(code).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        // In Java source "\\\\n" puts two backslashes and an n into the file. The check in
        // newerVersionIsOfferedDownloadedAndInstallOffered expects the dialog to show a real line
        // break between the two words.
        Files.write(version.toPath(), ("versionCode=" + code + "\nversionName=2.0." + code + "\nforce=" + force
                + "\ndescription=faster\\\\nbetter\n").getBytes("UTF-8"));
        h.http.offerUpdate(version, apk);
        return apk;
    }

    /** Logs in as alice and waits for the update dialog. */
    private AlertDialog loginToOffer() {
        Harness.loginAccount(h.openLogin(), "alice", "alice123");
        // The looper keeps running until the newest dialog is an AlertDialog, which is what makes
        // the cast on the next line hold.
        idleUntil("the update offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent installIntent() {
        // All intents started so far are scanned and the first ACTION_VIEW one is returned. The
        // result is null until the app has offered an install, so idleUntil callers poll on it.
        for (Intent i : h.started()) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    static byte[] read(InputStream in) throws Exception {
        // left open: closing a ParcelFileDescriptor under Robolectric needs java.io opened to reflection
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Only n bytes are written on each pass, so a short final read adds no padding. The loop
        // stops only at -1, so streams of any length are read whole.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstallOffered() throws Exception {
        File apk = offer(5, false);
        AlertDialog offer = loginToOffer();
        assertTrue(dialogText().contains("2.0.5"));
        assertTrue(dialogText().contains("faster\nbetter"));
        assertEquals(h.app.getString(R.string.update_agent_update_now), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil("the install offer", () -> installIntent() != null);
        // getShownDialogs also holds dismissed dialogs, so this finds a progress dialog that
        // reached 100 and was then closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && ((ProgressDialog) d).getProgress() == 100 && !d.isShowing()));
        Intent install = installIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.wh2007.cloudworld.provider", install.getData().getAuthority());
        // Without the read grant the installer could not open the FileProvider URI. The byte
        // comparison below reads it the same way.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // read as the installer would, through the FileProvider
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read(h.app.getContentResolver().openInputStream(install.getData())));
        // After a finished download no 2.0.5.tmp is left in the external cache.
        assertFalse(new File(h.app.getExternalCacheDir(), "2.0.5.tmp").exists());
        // accepting the update ends this login: the hall is not opened
        Harness.idle(1000);
        // Intents without a component, such as the ACTION_VIEW install intent, are skipped by the
        // null check. Only an explicit start of HallActivity would fail this.
        assertTrue(h.started().stream().noneMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(HallActivity.class.getName())));
    }

    @Test
    public void forcedUpdateCannotBeDeclinedAndExitsTheApp() throws Exception {
        offer(5, true);
        AlertDialog offer = loginToOffer();
        LoginActivity login = (LoginActivity) h.top();
        assertTrue(dialogText().contains(h.app.getString(R.string.update_agent_force)));
        // no "later": neither a button nor the back key declines it
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Back is sent straight to the dialog. The dialog still showing afterwards means it cannot
        // be cancelled.
        offer.onBackPressed();
        assertTrue(offer.isShowing());

        // awaitExit runs the click and returns the status the app exits with. A forced update is
        // expected to exit with 0.
        int status = Harness.awaitExit(() -> click(offer.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(0, status);
        // right before exiting: the installer was offered the package and the screens closed
        assertTrue(installIntent() != null);
        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void laterLetsTheLoginGoOn() throws Exception {
        offer(5, false);
        // The negative button is the "later" choice. h.next then waits for the hall, so the login
        // goes on.
        click(loginToOffer().getButton(DialogInterface.BUTTON_NEGATIVE));
        h.next(HallActivity.class);
    }

    @Test
    public void sameVersionLetsTheLoginGoOn() throws Exception {
        offer(1, false);
        Harness.loginAccount(h.openLogin(), "alice", "alice123");
        h.next(HallActivity.class);
        assertEquals(1, h.http.getUpdateChecks());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
    }

    @Test
    public void updateHostDownLetsTheLoginGoOn() throws Exception {
        offer(5, false);
        ServerSocket gone = new ServerSocket(0);
        h.http.setUpdateServers("127.0.0.1:" + gone.getLocalPort());
        gone.close();
        Harness.loginAccount(h.openLogin(), "alice", "alice123");
        h.next(HallActivity.class);
        assertEquals(0, h.http.getUpdateChecks());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog));
    }

    @Test
    public void packageDownloadedBeforeIsInstalledWithoutDownloading() throws Exception {
        File apk = offer(5, false);
        h.app.getExternalCacheDir().mkdirs();
        // A file named <versionName>.apk already in the external cache makes the app offer an
        // install instead of a download.
        Files.copy(apk.toPath(), new File(h.app.getExternalCacheDir(), "2.0.5.apk").toPath());
        AlertDialog offer = loginToOffer();
        assertTrue(dialogText().contains(h.app.getString(R.string.update_agent_already_download)));
        assertEquals(h.app.getString(R.string.update_agent_install_now), offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        h.http.stop();
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("/external_cache/2.0.5.apk", installIntent().getData().getPath());
    }

    @Test
    public void onWifiTheUpdateIsFetchedBeforeItIsOffered() throws Exception {
        File apk = offer(5, false);
        ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected wifi network. With it, the download
        // happens before the dialog, and no progress dialog with max 100 appears.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AlertDialog offer = loginToOffer();
        assertTrue(dialogText().contains(h.app.getString(R.string.update_agent_already_download)));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(h.app.getExternalCacheDir(), "2.0.5.apk").toPath()));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == 100));
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("/external_cache/2.0.5.apk", installIntent().getData().getPath());
    }

    @Test
    public void brokenOffDownloadIsReportedAndTheLoginGoesOn() throws Exception {
        offer(5, false);
        AlertDialog offer = loginToOffer();
        // The limit is set after the offer is shown, so the check itself succeeds and only the 300
        // 000-byte package download is cut off at 100 000.
        h.http.breakDownloadsAfter(100_000);
        click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        h.next(HallActivity.class);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            StringBuilder b = new StringBuilder();
            // The error text may be in any dialog shown, so each dialog's view tree is walked for
            // its texts.
            Harness.texts(d.getWindow().getDecorView(), b);
            return b.toString().contains(h.app.getString(R.string.update_error_download));
        }));
        // what was written stays a temp file: the next check must not offer it as downloaded
        assertTrue(new File(h.app.getExternalCacheDir(), "2.0.5.tmp").exists());
        // The partial file keeps its .tmp name, and no 2.0.5.apk exists that a later check could
        // take for a finished download.
        assertFalse(new File(h.app.getExternalCacheDir(), "2.0.5.apk").exists());
    }

    @Test
    public void moreScreenFindsTheUpdateAndDownloadsItThroughTheService() throws Exception {
        // The login in toRoom ran its check before 2.0.5 was offered. Only the More screen's check
        // can see it.
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        File apk = offer(5, false);
        click(Harness.findRow(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_act_menu_more_func)));
        MoreActivity more = h.next(MoreActivity.class);
        String checking = more.getString(R.string.xml_more_version_checking);
        // The version row is looked up by its label, the "checking" string. Its value changes to
        // the need-update text once the check answers.
        idleUntil("the new version shown", () -> more.getString(R.string.pt_more_need_update).equals(value(more, checking)));

        click(Harness.findRow(more.findViewById(R.id.rv_more), checking));
        // Robolectric records a started service but does not run it. The test takes the recorded
        // intent and drives DownLoadService itself, with flags 0 and start id 1.
        Intent start = shadowOf(h.app).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(DownLoadService.class, start).create().startCommand(0, 1);
        idleUntil("the install offer", () -> installIntent() != null);
        assertEquals(more.getString(R.string.pt_more_apk_download_ok), value(more, checking));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read(h.app.getContentResolver().openInputStream(installIntent().getData())));
        assertFalse(new File(h.app.getExternalCacheDir(), "2.0.5.tmp").exists());
    }

    @Test
    public void leavingTheAppFromTheRoomShowsTheWayBack() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        // Going to the background while in the room is expected to start AppStopService. It is
        // driven by hand the same way.
        h.toBackground();
        Intent start = shadowOf(h.app).getNextStartedService();
        assertEquals(AppStopService.class.getName(), start.getComponent().getClassName());
        AppStopService service = Robolectric.buildService(AppStopService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // the user taps the notification's title
        View title = shown.contentView.apply(h.app, new FrameLayout(h.app)).findViewById(R.id.tv_title);
        assertEquals(h.app.getString(R.string.notification_app_stop), ((TextView) title).getText().toString());
        title.performClick();
        idleUntil("the room asked back to the front", () -> h.started().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(RoomActivity.class.getName())));

        h.toForeground();
        // Coming back to the foreground stops the service again.
        assertEquals(AppStopService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
    }

    static String value(MoreActivity more, String key) {
        // Finds the row of rv_more whose label is key and returns the text of its tv_value view.
        return ((TextView) Harness.findRow(more.findViewById(R.id.rv_more), key).findViewById(R.id.tv_value)).getText().toString();
    }

    @Test
    public void onlyAHigherVersionCodeIsNewer() throws Exception {
        // The installed versionCode is 1, so only 2 counts as newer. Equal, lower and negative
        // codes all give hasUpdate false.
        String answer = "{\"versionCode\":%d,\"versionName\":\"x\",\"downloadUrl\":\"http://127.0.0.1:1/x.apk\"}";
        assertTrue(UpdateInfo.parse(String.format(answer, 2)).hasUpdate);
        assertFalse(UpdateInfo.parse(String.format(answer, 1)).hasUpdate);
        assertFalse(UpdateInfo.parse(String.format(answer, 0)).hasUpdate);
        assertFalse(UpdateInfo.parse(String.format(answer, -1)).hasUpdate);
    }
}
