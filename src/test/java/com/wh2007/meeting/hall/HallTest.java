/*
 * Exercises the room hall as bob: the room list with attendee counts, search, joining with a
 * password, lock marks, the layout of the welcome line, entering another room after leaving one,
 * waiting for approval, and a full room. Other accounts act as peers entering rooms before or
 * during a test, and the helpers find a room's cell by name to read its size text, fill the
 * password dialog or compare its lock picture. Error cases are checked against the dialog text
 * that ErrorMessages gives for each code.
 */
package com.wh2007.meeting.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.error.ErrorMessages;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: the hall (rooms from stubs/server/meeting.txt: 1001 open, 1002 password "board" for 3, 1003 approval by alice). */
@RunWith(RobolectricTestRunner.class)
public class HallTest {
    @Rule
    public Harness h = new Harness();

    /**
     * Returns null while no cell shows the room, which lets idleUntil use it as a readiness check.
     */
    static String size(HallActivity hall, String room) {
        View cell = Harness.findCell(hall, room);
        return cell == null ? null : ((TextView) cell.findViewById(R.id.tv_size)).getText().toString();
    }

    /** Fills the open room-password dialog and commits it. */
    static void enterPassword(HallActivity hall, String password) {
        // Waits until the latest dialog's text contains the password title before it fills the
        // field found in that dialog's view tree.
        Harness.idleUntil("the password dialog", () -> Harness.dialogText().contains(hall.getString(R.string.xml_hall_dialog_password_title)));
        View d = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((TextView) d.findViewById(R.id.et_roompassword)).setText(password);
        Harness.click(d.findViewById(R.id.btn_room_dialog_commit));
    }

    @Test
    public void listIsRefreshedSearchedAndAPasswordRoomIsJoined() {
        HallActivity hall = h.toHall("bob", "bob123");
        Harness.idleUntil("three rooms", () -> size(hall, "Weekly meeting") != null && size(hall, "Town hall") != null);
        String before = size(hall, "Weekly meeting");
        // alice entering room 1001 must change the count shown in bob's hall to 1/0.
        h.peer("alice", "alice123").enter(1001, "");
        Harness.idleUntil("the attendee count refreshed", () -> !before.equals(size(hall, "Weekly meeting")));
        assertEquals("1/0", size(hall, "Weekly meeting"));

        // Searching BOARD in capitals hides Weekly meeting and still finds Board room.
        Harness.type(hall, R.id.et_search, "BOARD");
        Harness.idleUntil("the search result", () -> Harness.findCell(hall, "Weekly meeting") == null);
        assertNotNull(Harness.findCell(hall, "Board room"));

        Harness.clickRoom(hall, "Board room");
        // A wrong password brings up the message for -5488, and the second try with board opens
        // the room.
        enterPassword(hall, "wrong");
        Harness.awaitDialog(ErrorMessages.getErrorMessage((short) -5488));
        Harness.clickRoom(hall, "Board room");
        enterPassword(hall, "board");
        h.next(RoomActivity.class);
    }

    /**
     * Native graphics are needed so the drawables decode to real bitmaps that sameAs can compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRoomWithAPasswordShowsTheLock() {
        HallActivity hall = h.toHall("bob", "bob123");
        Harness.idleUntil("the rooms", () -> Harness.findCell(hall, "Board room") != null && Harness.findCell(hall, "Weekly meeting") != null);
        assertTrue(shows(hall, "Board room", R.drawable.ic_hall_locked));
        assertTrue(shows(hall, "Weekly meeting", R.drawable.ic_hall_unlocked));
    }

    /** Whether the room's cell shows the picture res as its lock mark. */
    static boolean shows(HallActivity hall, String room, int res) {
        ImageView key = Harness.findCell(hall, room).findViewById(R.id.iv_key);
        // getCurrent resolves a container drawable to the one it is showing, whose pixels are then
        // compared with the bitmap of res.
        return ((BitmapDrawable) key.getDrawable().getCurrent()).getBitmap().sameAs(((BitmapDrawable) hall.getDrawable(res)).getBitmap());
    }

    /**
     * Rect intersection and measureText need native graphics for real sizes; each text must also
     * fit its view's width so neither is clipped.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWelcomeLineAndTheTitleDoNotOverlap() {
        HallActivity hall = h.toHall("bob", "bob123");
        TextView welcome = hall.findViewById(R.id.tv_welcome), title = hall.findViewById(R.id.tv_title);
        Harness.idleUntil("the welcome line", () -> welcome.isShown() && welcome.getWidth() > 0);
        Rect w = new Rect(), t = new Rect();
        welcome.getGlobalVisibleRect(w);
        title.getGlobalVisibleRect(t);
        assertFalse(w + " and " + t, Rect.intersects(w, t));
        for (TextView v : new TextView[]{welcome, title}) {
            assertTrue(v.getText() + " shown whole", v.getWidth() >= v.getPaint().measureText(v.getText().toString()));
        }
    }

    /**
     * The room is left through hang-up and the logout confirm button, and the hall must then still
     * start a room on a tap.
     */
    @Test
    public void afterLeavingARoomTheHallTakesATapOnAnother() {
        HallActivity hall = h.toHall("bob", "bob123");
        Harness.clickRoom(hall, "Weekly meeting");
        RoomActivity room = h.next(RoomActivity.class);
        View[] hangUp = new View[1];
        Harness.idleUntil("the hang-up button", () -> (hangUp[0] = Harness.findRow(room.findViewById(R.id.rv_room_button), room.getString(R.string.pt_room_hang_up))) != null);
        Harness.click(hangUp[0]);
        Harness.click(room.findViewById(R.id.btn_logout_enter));
        h.awaitFinished(room);
        Harness.clickRoom(hall, "Town hall");
        h.next(RoomActivity.class);
    }

    @Test
    public void aRoomWithApprovalShowsTheWaitingDialogWhichCancels() {
        h.peer("alice", "alice123").enter(1003, ""); // the owner is in: others wait for approval
        HallActivity hall = h.toHall("bob", "bob123");
        Harness.clickRoom(hall, "Town hall");
        Harness.idleUntil("the waiting dialog", () -> Harness.dialogText().contains(hall.getString(R.string.xml_hall_dialog_wait_join)));
        Harness.click(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_room_dialog_cancel));
        Harness.awaitDialog(ErrorMessages.getErrorMessage((short) -5471));
        assertTrue(h.started().isEmpty());
    }

    @Test
    public void aFullRoomIsRefused() {
        // Three entries by alice, each returning 0, take all the places, so bob's correct password
        // still ends with the message for -5492.
        for (int i = 0; i < 3; i++) assertEquals(0, h.peer("alice", "alice123").enter(1002, "board"));
        HallActivity hall = h.toHall("bob", "bob123");
        Harness.clickRoom(hall, "Board room");
        enterPassword(hall, "board");
        Harness.awaitDialog(ErrorMessages.getErrorMessage((short) -5492));
        assertTrue(h.started().isEmpty());
    }
}
