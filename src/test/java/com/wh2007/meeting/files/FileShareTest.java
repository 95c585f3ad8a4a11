/*
 * Checks file sharing end to end: alice's file-share screen uploads through the system content
 * picker and downloads by tapping rows, while bob's Peer shares, downloads and deletes through his
 * api and reports onFileListUpdated and onFileResult events. enterBoth must run first in each
 * test, because it sets the screen and bob fields that the helpers read and slows transfers so
 * that progress and pausing can be seen. Rows are found by file name in the RecyclerViews of the
 * screen's two fragments and polled with idleUntil until their upload or download state reaches
 * the value a step needs. Finished downloads are compared byte for byte with the source file.
 */
package com.wh2007.meeting.files;

import static com.wh2007.meeting.support.Harness.click;
import static com.wh2007.meeting.support.Harness.idle;
import static com.wh2007.meeting.support.Harness.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.fileshare.FileShareItem;
import com.wh2007.meeting.model.FileShareViewItem;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.FileShareActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * File sharing between the app (alice, through the room's More menu and the file-share screen)
 * and a second client (bob, the app's engine driven by its ConfManager calls).
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    @Rule
    public Harness h = new Harness();

    /**
     * Set by enterBoth; every list and path helper reads it.
     */
    private FileShareActivity screen;
    /**
     * bob's client in room 1001, also set by enterBoth.
     */
    private Peer bob;

    @Test
    public void fileSharedOnTheScreenReachesTheOtherClient() throws Exception {
        // makeFile writes 300,000 seeded random bytes, and alice's own row must reach upload state
        // 3 and be marked as her own.
        enterBoth();
        File file = makeFile("notes.bin", 300_000);
        upload(file);

        FileShareViewItem own = awaitRow(sharedFiles(), "notes.bin", r -> r.getUploadState() == 3);
        assertTrue(own.isSelfFile());
        // On bob's side the same file is not his own and must report the full 300,000 as upload
        // size.
        FileShareItem seen = awaitFile(bob, "notes.bin", f -> f.getUploadSize() == 300_000);
        assertFalse(seen.isSelfFile());

        File dir = Files.createTempDirectory("bob").toFile();
        // setStrings with the file id, a fresh directory and the name returns 0, and bob's copy
        // lands there in state 8.
        assertEquals(0, bob.api.setStrings(seen.getFileID(), dir.getPath(), "notes.bin"));
        awaitFile(bob, "notes.bin", f -> f.getDownloadState() == 8);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, "notes.bin").toPath()));
    }

    @Test
    public void downloadShowsProgressAndGetsTheSameBytes() throws Exception {
        enterBoth();
        File file = makeFile("plan.pdf", 400_000);
        // bob shares this time, so alice is the one downloading.
        assertEquals(0, bob.api.shareFile(file));

        click(row(sharedFiles(), awaitRow(sharedFiles(), "plan.pdf", r -> r.getUploadState() == 3)));
        // The dialog text is the start-download string followed directly by the file name.
        assertTrue(Harness.dialogText().contains(screen.getString(R.string.act_file_share_start_download) + "plan.pdf"));
        click(screen.findViewById(R.id.tv_tab_download));
        List<Integer> progress = new ArrayList<>();
        // While the row is in state 6 its progress bar is sampled on every poll; at 10 s a MB the
        // 400,000 bytes take about 4 s, which leaves room for at least two distinct values
        // strictly between 0 and 100.
        idleUntil("download done", () -> {
            FileShareViewItem r = find(downloads(), "plan.pdf");
            if (r != null && r.getDownloadState() == 6) {
                progress.add(((ProgressBar) row(downloads(), r).findViewById(R.id.pb)).getProgress());
            }
            return r != null && r.getDownloadState() == 8;
        });
        assertTrue("progress " + progress, progress.stream().distinct().filter(p -> p > 0 && p < 100).count() >= 2);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(downloaded("plan.pdf").toPath()));
    }

    @Test
    public void deletedFileLeavesBothLists() throws Exception {
        enterBoth();
        upload(makeFile("draft.txt", 200_000));
        FileShareViewItem own = awaitRow(sharedFiles(), "draft.txt", r -> r.getUploadState() == 3);
        awaitFile(bob, "draft.txt", f -> true);

        // The delete icon plus the confirm removes alice's row; bob's onFileResult must name the
        // deleted id in its third argument, and his share list ends up empty.
        click(row(sharedFiles(), own).findViewById(R.id.iv_delete));
        confirm();
        idleUntil("gone from the screen", () -> find(sharedFiles(), "draft.txt") == null);
        bob.await("onFileResult", e -> (Long) e[2] == own.getFileID());
        assertTrue(bob.api.getFileShares().isEmpty());
    }

    @Test
    public void downloadOfAFileDeletedMeanwhileShowsTheError() throws Exception {
        enterBoth();
        File file = makeFile("slides.ppt", 400_000);
        bob.api.shareFile(file);
        // Pausing keeps the transfer from finishing before bob deletes the file.
        startAndPause("slides.ppt");

        long id = find(downloads(), "slides.ppt").getFileID();
        assertEquals(0, bob.api.deleteFile(id));
        // The row then moves to state 5, its size text shows the download-failed string, no
        // partial file is left and the shared row is gone as well.
        FileShareViewItem failed = awaitRow(downloads(), "slides.ppt", r -> r.getDownloadState() == 5);
        TextView size = row(downloads(), failed).findViewById(R.id.tv_file_size);
        assertEquals(screen.getString(R.string.xml_act_file_share_download_failed), size.getText().toString());
        assertFalse(downloaded("slides.ppt").exists());
        assertNull(find(sharedFiles(), "slides.ppt"));
    }

    // ---- error paths ----

    @Test
    public void aMissingFileIsNotShared() throws Exception {
        enterBoth();
        File file = makeFile("gone.txt", 1000);
        // The file is removed after it was made, so the picker hands back a uri to nothing; the
        // dialog must show the message for -5535, and after 300 ms of idling bob still has no
        // shares.
        assertTrue(file.delete());
        upload(file);
        assertTrue(Harness.dialogText().contains(ErrorMessages.getErrorMessage((short) -5535)));
        idle(300);
        assertTrue(bob.api.getFileShares().isEmpty());
    }

    @Test
    public void cancelledDownloadLeavesNothingAndCanStartAgain() throws Exception {
        enterBoth();
        File file = makeFile("video.mp4", 400_000);
        bob.api.shareFile(file);
        FileShareViewItem paused = startAndPause("video.mp4");
        // The paused download has already written bytes, so the deletion below has a partial file
        // to remove.
        assertTrue(downloaded("video.mp4").length() > 0);

        click(row(downloads(), paused).findViewById(R.id.iv_delete));
        confirm();
        idleUntil("gone from the downloads", () -> find(downloads(), "video.mp4") == null);
        assertFalse(downloaded("video.mp4").exists());

        // Tapping the shared row again restarts the download from scratch; state 8 is awaited on
        // the shared-files row, not on the downloads.
        click(screen.findViewById(R.id.tv_tab_upload));
        click(row(sharedFiles(), find(sharedFiles(), "video.mp4")));
        awaitRow(sharedFiles(), "video.mp4", r -> r.getDownloadState() == 8);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(downloaded("video.mp4").toPath()));
    }

    @Test
    public void resumedDownloadGoesOnFromItsOffset() throws Exception {
        enterBoth();
        File file = makeFile("song.mp3", 400_000);
        bob.api.shareFile(file);
        startAndPause("song.mp3");
        // After 300 ms of idling the row must still be paused in state 7, with a download size
        // equal to the partial file's length and strictly between 0 and 400,000.
        idle(300);
        FileShareViewItem still = find(downloads(), "song.mp3");
        assertEquals(7, still.getDownloadState());
        assertEquals(downloaded("song.mp3").length(), still.getDownloadSize());
        assertTrue(still.getDownloadSize() > 0 && still.getDownloadSize() < 400_000);

        // Tapping the state icon resumes the download; a resume that rewrote or skipped bytes
        // would fail the final comparison.
        click(row(downloads(), still).findViewById(R.id.iv_state));
        awaitRow(downloads(), "song.mp3", r -> r.getDownloadState() == 8);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(downloaded("song.mp3").toPath()));
    }

    // ---- the screens as a user works them ----

    /** alice in the room through the app's screens, bob in it through his engine; downloads take 10 s a MB. */
    private void enterBoth() {
        // paceMs must be set before any transfer starts; navigation then runs room, More, file
        // share, each reached by its row's text.
        h.meeting.sharedFiles.paceMs = 40;
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        bob = h.peerIn("bob", "bob123", 1001);
        click(rowWith(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_act_menu_more_func)));
        MoreActivity more = h.next(MoreActivity.class);
        click(rowWith(more.findViewById(R.id.rv_more), more.getString(R.string.ui2_file_share_title)));
        screen = h.next(FileShareActivity.class);
    }

    /** The title bar's upload action, answered by the system picker with the file. */
    private void upload(File file) {
        click(screen.findViewById(R.id.rl_title_right));
        // Robolectric records the picker intent without starting it; receiveResult answers with a
        // file uri as if the user had chosen it, and idle lets the screen process the result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(10);
    }

    /** Taps the shared file, waits for its download to show progress in the downloads, pauses it. */
    private FileShareViewItem startAndPause(String name) {
        // Waits for a download size above 0 so the pause comes after some bytes have arrived, and
        // returns the row once it shows state 7.
        click(row(sharedFiles(), awaitRow(sharedFiles(), name, r -> r.getUploadState() == 3)));
        click(screen.findViewById(R.id.tv_tab_download));
        FileShareViewItem running = awaitRow(downloads(), name, r -> r.getDownloadState() == 6 && r.getDownloadSize() > 0);
        click(row(downloads(), running).findViewById(R.id.iv_state));
        return awaitRow(downloads(), name, r -> r.getDownloadState() == 7);
    }

    private RecyclerView sharedFiles() {
        // Fragment 0 holds the shared files and fragment 1 the downloads; both lists use the same
        // view id, so each is looked up inside its own fragment on every call.
        return (RecyclerView) screen.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.rv_file_share);
    }

    private RecyclerView downloads() {
        return (RecyclerView) screen.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.rv_file_share);
    }

    private File downloaded(String name) {
        // Where the screen stores downloads; the tests check existence, length and contents there.
        return new File(screen.getDownloadPath(), name);
    }

    /**
     * Skips divider items, those with dividerText set, and returns the first real row whose real
     * name matches, or null.
     */
    @SuppressWarnings("unchecked")
    private static FileShareViewItem find(RecyclerView rv, String name) {
        for (FileShareViewItem item : ((BaseRvAdapter<FileShareViewItem>) rv.getAdapter()).getItems()) {
            if (item.dividerText == null && name.equals(item.getRealName())) return item;
        }
        return null;
    }

    private static FileShareViewItem awaitRow(RecyclerView rv, String name, java.util.function.Predicate<FileShareViewItem> cond) {
        FileShareViewItem[] found = new FileShareViewItem[1];
        // Polls until the named row exists and passes cond; the one-slot array returns the item
        // that passed.
        idleUntil(name + " in the list", () -> (found[0] = find(rv, name)) != null && cond.test(found[0]));
        return found[0];
    }

    /**
     * Polls bob's own share list for up to 10 s of wall time, matching by path suffix because
     * getFileName holds a path, and blocks on the next onFileListUpdated between checks; the
     * deadline is checked only between those waits.
     */
    private static FileShareItem awaitFile(Peer peer, String name, java.util.function.Predicate<FileShareItem> cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            for (FileShareItem f : peer.api.getFileShares()) {
                if (f.getFileName().endsWith(File.separator + name) && cond.test(f)) return f;
            }
            peer.await("onFileListUpdated", e -> true);
        }
        throw new AssertionError("peer: no " + name);
    }

    /** The row view showing the item. */
    private static View row(RecyclerView rv, FileShareViewItem item) {
        // Asserting first makes a missing item fail as an assertion rather than as a null
        // dereference inside getRealName.
        assertNotNull(item);
        return rowWith(rv, item.getRealName());
    }

    private static View rowWith(RecyclerView rv, String text) {
        View row = Harness.findRow(rv, text);
        assertNotNull("no row " + text, row);
        return row;
    }

    /**
     * Presses the positive button of the most recent dialog, so it must follow the click that
     * opened one.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private File makeFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content the same for every run of a given size;
        // each call gets its own temp directory, so names never clash.
        new Random(size).nextBytes(bytes);
        File dir = Files.createTempDirectory("share").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
