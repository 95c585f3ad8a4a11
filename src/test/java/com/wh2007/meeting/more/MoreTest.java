/*
 * Drives the room's More screen through its list rows and dialogs as a user would, and checks both
 * what it shows and what follows: stored preferences, server events seen by other peers, and
 * screens it asks to start. Each test enters a room, opens More from the room's button list, and
 * works rows found by their label text. Helpers lay lists out before searching them and drag
 * picker wheels with synthetic touch events. Messages and dialogs are read through Robolectric's
 * latest-dialog shadow, so each read sees the most recent dialog.
 */
package com.wh2007.meeting.more;

import static com.wh2007.meeting.support.Harness.click;
import static com.wh2007.meeting.support.Harness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.model.WaitJoinUser;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.FileShareActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.UpdateAudioActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.meeting.util.MeetingFormatter;
import com.wh2007.mvp.config.PrefsUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import app.config.RoomInfo;
import stubs.host.HostCamera;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Rule
    public Harness h = new Harness();

    /**
     * Before each test the host gets one front camera, so the camera row later has an open camera
     * to name, and drawing over other apps is allowed.
     */
    @Before
    public void device() {
        HostCamera.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void settingsChangedInMoreStayAndAreUsed() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001);

        MoreActivity more = openMore(room);
        // unset settings: the interval 30 s (written back), speech stimulation on
        assertEquals(MeetingFormatter.formatDuration(30), value(more, R.string.xml_more_round_interval));
        assertEquals(30, PrefsUtils.getLong("loop_delay"));
        assertTrue(((Switch) row(more, R.string.pt_room_speech_stimulation).findViewById(R.id.sw)).isChecked());
        pick(more, R.string.xml_more_round_interval, 6); // 60 s
        pick(more, R.string.xml_more_model, 1); // host controlled
        String hostControlled = more.getString(R.string.pt_more_meeting_cen_manager);
        idleUntil("mode shown", () -> hostControlled.equals(value(more, R.string.xml_more_model)));
        toggle(more, R.string.pt_room_speech_stimulation);
        // Leaving through the title's back button and waiting for the screen to finish means the
        // second More screen is built afresh and must read the saved values.
        click(more.findViewById(R.id.rl_title_left));
        h.awaitFinished(more);

        MoreActivity again = openMore(room);
        assertEquals(MeetingFormatter.formatDuration(60), value(again, R.string.xml_more_round_interval));
        assertEquals(hostControlled, value(again, R.string.xml_more_model));
        assertFalse(((Switch) row(again, R.string.pt_room_speech_stimulation).findViewById(R.id.sw)).isChecked());
        // the server told the room; the room's seat ordering and the round-robin screen read these keys
        Object[] changed = bob.await("onRoomEvent", e -> ((RoomInfo) e[4]).getRoomType() == 1);
        // The room event names the local user as the one who changed the mode.
        assertEquals(ConfManager.getInstance().getLocalUserId(), changed[3]);
        // Turning the switch off stores 0 under the speech stimulation key; the 60 s pick is
        // stored as 60.
        assertEquals(0, PrefsUtils.getInt("speech_stimulation"));
        assertEquals(60, PrefsUtils.getLong("loop_delay"));
    }

    @Test
    public void eachItemOpensWhatItNames() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        MoreActivity more = openMore(room);

        tap(more, R.string.xml_more_become_temporary_administrator); // the room's host already
        assertEquals(more.getString(R.string.pt_more_is_administrator), message());
        tap(more, R.string.xml_more_model);
        // The mode row opens a picker dialog holding the wheel; cancel closes it unchanged.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.wv_picker));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        tap(more, R.string.xml_more_round_interval); // the wheel stops at its last row; cancel keeps the value
        WheelView wheel = ShadowDialog.getLatestDialog().findViewById(R.id.wv_picker);
        // An until of -1 matches no row, so the drag runs its full 1000 steps of 4 px and the
        // wheel rests on its last row, index 9.
        drag(wheel, -4000, -1);
        assertEquals(9, wheel.getCurrentItem());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel));
        assertEquals(30, PrefsUtils.getLong("loop_delay"));
        tap(more, R.string.xml_more_update_name);
        // The rename dialog starts with the current nickname, in a field whose id is shared with
        // the password dialogs.
        assertEquals("Alice", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_roompassword)).getText().toString());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_room_dialog_cancel));
        tap(more, R.string.xml_more_update_password);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.et_roompassword_new));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_room_dialog_cancel));
        tap(more, R.string.xml_more_about_us);
        assertEquals(more.getString(R.string.app_name), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_appname)).getText().toString());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialogconfirm));
        // The check count is read first so the wait can see that this tap made one more request.
        int checks = h.http.getUpdateChecks();
        tap(more, R.string.xml_more_version_checking); // asks the update server again
        idleUntil("version checked", () -> h.http.getUpdateChecks() > checks);

        tap(more, R.string.xml_more_audio_set);
        // The next screens are checked through the intents the More screen asked for, since they
        // are not created here.
        assertEquals(UpdateAudioActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(lastStarted().hasExtra("bundle_key_audio_mode"));
        tap(more, R.string.xml_more_camera_update);
        assertEquals(UpdateCameraActivity.class.getName(), lastStarted().getComponent().getClassName());
        // The camera screen is given the id of the first open camera.
        assertEquals(ConfManager.getInstance().getOpenCameras().get(0).getCameraId(), lastStarted().getIntExtra("bundle_key_camera_id", -1));
        tap(more, R.string.ui2_file_share_title);
        assertEquals(FileShareActivity.class.getName(), lastStarted().getComponent().getClassName());

        click(more.findViewById(R.id.rl_title_left));
        h.awaitFinished(more);
        // Back from More lands on the same room screen.
        assertEquals(room, h.top());
    }

    @Test
    public void roomHostPasswordMakesATemporaryHost() {
        // Alice is in the room first, and Bob, the local user, starts without host rights.
        Peer alice = h.peerIn("alice", "alice123", 1001);
        RoomActivity room = h.toRoom("bob", "bob123", "Weekly meeting");
        MoreActivity more = openMore(room);
        long self = ConfManager.getInstance().getLocalUserId();

        tap(more, R.string.xml_more_model); // not a host yet
        assertEquals(more.getString(R.string.wherror_no_per_to_do), message());
        tap(more, R.string.xml_more_become_temporary_administrator);
        // A wrong host password is refused; the refusal message is polled rather than read at
        // once.
        commit(ShadowDialog.getLatestDialog(), R.id.et_roompassword, "guess");
        idleUntil("refused", () -> more.getString(R.string.pt_more_administrator_fail).equals(message()));
        tap(more, R.string.xml_more_become_temporary_administrator);
        commit(ShadowDialog.getLatestDialog(), R.id.et_roompassword, "host1001");
        // The accepted password makes Bob a temporary host.
        idleUntil("granted", () -> more.getString(R.string.pt_more_administrator_ok).equals(message()));

        // Alice sees a grant result of 0 naming Bob's id.
        alice.await("onGrantResult", e -> (Short) e[1] == 0 && (Long) e[2] == self);
        tap(more, R.string.xml_more_become_temporary_administrator);
        assertEquals(more.getString(R.string.pt_more_is_administrator), message());
        pick(more, R.string.xml_more_model, 2); // a temporary host may change the mode
        // Alice's room event then carries the picked type 2.
        alice.await("onRoomEvent", e -> ((RoomInfo) e[4]).getRoomType() == 2);
    }

    @Test
    public void newNicknameReachesTheRoomAndStays() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001);
        MoreActivity more = openMore(room);

        tap(more, R.string.xml_more_update_name);
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty nickname is rejected with a message and the dialog stays open for another try.
        commit(d, R.id.et_roompassword, "");
        assertEquals(more.getString(R.string.pt_more_nick_name_null), message());
        assertTrue(d.isShowing());
        commit(d, R.id.et_roompassword, "Alicia");
        long self = ConfManager.getInstance().getLocalUserId();
        // The new nickname reaches Bob as a rename event naming the local user, and the row shows
        // it.
        bob.await("onUserRenamed", e -> (Long) e[2] == self && "Alicia".equals(e[3]));
        assertEquals("Alicia", value(more, R.string.xml_more_update_name));
        click(more.findViewById(R.id.rl_title_left));
        h.awaitFinished(more);

        MoreActivity again = openMore(room);
        assertEquals("Alicia", value(again, R.string.xml_more_update_name));
    }

    @Test
    public void aNicknameLongerThanTheFieldOpensTheRenameDialog() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ConfManager cm = ConfManager.getInstance();
        long self = cm.getLocalUserId();
        String longName = "Alexandra Catherine Elisabeth Marguerite Wilhelmina of Lothringen-Habsburg";
        // The rename goes directly through ConfManager because the dialog field could not hold
        // this name; the dialog must still open for a name that is already too long.
        assertEquals(0, cm.updateUser(self, cm.getName(), longName, null)); // longer than the field takes (64 bytes)
        idleUntil("renamed", () -> longName.equals(cm.getUser(self).getNickName()));

        tap(openMore(room), R.string.xml_more_update_name);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changedPasswordIsTheNextLogin() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        MoreActivity more = openMore(room);

        tap(more, R.string.xml_more_update_password);
        Dialog d = ShadowDialog.getLatestDialog();
        // Each rejected attempt leaves the same dialog open with a message: a wrong current
        // password, a mismatched confirmation, then a new password equal to the old one.
        password(d, "wrong", "secret9", "secret9");
        assertEquals(more.getString(R.string.pt_more_input_current_pwd), message());
        password(d, "alice123", "secret9", "secret8");
        assertEquals(more.getString(R.string.pt_more_error_should_be_same), message());
        password(d, "alice123", "alice123", "alice123");
        assertEquals(more.getString(R.string.pt_more_error_cannot_be_same), message());
        password(d, "alice123", "secret9", "secret9");
        // Only a valid change closes the dialog.
        assertFalse(d.isShowing());

        // The new password is stored in preferences for the next login.
        assertEquals("secret9", PrefsUtils.getString("password"));
        h.peer("alice", "secret9"); // the server takes the new password
    }

    @Test
    public void hostAdmitsAWaitingUserFromMore() {
        RoomActivity room = h.toRoom("alice", "alice123", "Town hall"); // alice's room, with approval
        MoreActivity more = openMore(room);
        Peer bob = h.peer("bob", "bob123");
        Peer bob2 = h.peer("bob", "bob123"); // bob on a second device
        // Entering the approval room from either device returns -5472, and each entry adds one to
        // the waiting count on the host's More row.
        assertEquals(-5472, bob.enter(1003, ""));
        // valueOrNull is used because the waiting row is absent while nobody waits.
        idleUntil("the waiting row", () -> "1".equals(valueOrNull(more, R.string.xml_more_allow_join_room)));
        assertEquals(-5472, bob2.enter(1003, ""));
        idleUntil("two waiting", () -> "2".equals(valueOrNull(more, R.string.xml_more_allow_join_room)));

        tap(more, R.string.xml_more_allow_join_room);
        ListView waits = ShadowDialog.getLatestDialog().findViewById(R.id.lv_waits);
        // Agreeing admits Bob with a join result of 0; rejecting the second device gives it -5470,
        // and the count falls to 1 before the row goes.
        click(rowOf(waits, bob).findViewById(R.id.tv_agree));
        assertEquals(0, (short) (Short) bob.await("onUserJoinedRoom", e -> (Long) e[3] == bob.id())[1]);
        idleUntil("one waiting", () -> "1".equals(valueOrNull(more, R.string.xml_more_allow_join_room)));
        click(rowOf(waits, bob2).findViewById(R.id.tv_reject));
        assertEquals(-5470, (short) (Short) bob2.await("onUserJoinedRoom", e -> (Long) e[3] == bob2.id())[1]);
        idleUntil("no waiting row", () -> valueOrNull(more, R.string.xml_more_allow_join_room) == null);
    }

    // ---- the screen as a user works it ----

    MoreActivity openMore(RoomActivity room) {
        // Opens More from the room's button list by its label and waits for the new screen through
        // the harness.
        click(find(room.findViewById(R.id.rv_room_button), room.getString(R.string.xml_act_menu_more_func)));
        return h.next(MoreActivity.class);
    }

    /** Taps the row named by key (Harness.click waits out the screen's quick-click guard). */
    static void tap(MoreActivity more, int key) {
        click(row(more, key));
    }

    /** Opens a picker row, drags its wheel until index is in the middle and confirms. */
    static void pick(MoreActivity more, int key, int index) {
        tap(more, key);
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.wv_picker);
        // A later index needs an upward drag, so the sign comes from comparing the target with the
        // current row; for target 6 from row 3 the wheel is dragged up by up to 4000 px and stops
        // once row 6 is centred.
        drag(wheel, index > wheel.getCurrentItem() ? -4000 : 4000, index);
        // The wheel must have reached the row before the picker is confirmed.
        assertEquals(index, wheel.getCurrentItem());
        click(picker.findViewById(R.id.btn_enter));
    }

    /** Drags a finger over the wheel by up to distance px (up: later rows), stopping once until is in the middle. */
    static void drag(WheelView wheel, float distance, int until) {
        // Every event shares one down time; moves are spaced 16 ms apart.
        long t = SystemClock.uptimeMillis();
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Steps of 4 px give at most distance / 4 moves, so 4000 px is 1000 moves; the loop ends
        // early once the wheel's current row equals until.
        for (int i = 1; i * 4 <= Math.abs(distance) && wheel.getCurrentItem() != until; i++) {
            y += Math.signum(distance) * 4;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60000, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** The text of the message dialog the screen shows (showError). */
    static String message() {
        // Reads whichever dialog is latest, so it must be called while the message dialog is the
        // last one shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the field of an edit dialog and commits. */
    static void commit(Dialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        // The text is set directly, with no key events, before the commit button is clicked.
        click(d.findViewById(R.id.btn_room_dialog_commit));
    }

    static void toggle(MoreActivity more, int key) {
        // Clicks the row's switch itself, not the row.
        click(row(more, key).findViewById(R.id.sw));
    }

    static void password(Dialog d, String old, String fresh, String again) {
        ((EditText) d.findViewById(R.id.et_roompassword_old)).setText(old);
        ((EditText) d.findViewById(R.id.et_roompassword_new)).setText(fresh);
        ((EditText) d.findViewById(R.id.et_roompassword_enter)).setText(again);
        // The same dialog can be filled again after a rejected commit, since it stays open.
        click(d.findViewById(R.id.btn_room_dialog_commit));
    }

    /** The screen the app asked for last (not created). */
    Intent lastStarted() {
        List<Intent> started = h.started();
        // Throws if nothing has been started yet.
        return started.get(started.size() - 1);
    }

    /** The row of the waiting list for the peer (the list laid out first). */
    static View rowOf(ListView list, Peer p) {
        // An 800x800 layout makes the ListView create its row views; only rows that fit are
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i is matched to adapter item i, which holds while the list shows from its
            // first item.
            if (((WaitJoinUser) list.getAdapter().getItem(i)).getId() == p.id()) return list.getChildAt(i);
        }
        throw new AssertionError("no waiting row for " + p.id());
    }

    static String valueOrNull(MoreActivity more, int key) {
        try {
            return value(more, key);
        } catch (AssertionError e) {
            return null;
        }
    }

    static String value(MoreActivity more, int key) {
        // The value is the text in the row's value view, separate from its label.
        return ((TextView) row(more, key).findViewById(R.id.tv_value)).getText().toString();
    }

    static View row(MoreActivity more, int key) {
        return find(more.findViewById(R.id.rv_more), more.getString(key));
    }

    /** The list row showing text (the list laid out first). */
    static View find(RecyclerView rv, String text) {
        // A 4000 px tall layout lets the More list create rows for every label that fits in that
        // height.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (shows(rv.getChildAt(i), text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View v, String text) {
        // contentEquals compares with the TextView's CharSequence, so styled text still matches;
        // child views are searched depth first.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
