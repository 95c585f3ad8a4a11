/*
 * Robolectric tests of the member list and member details screens in a meeting room. They are
 * driven by clicks on list rows and checked against a second user's engine, the local ConfManager
 * and the views shown. Each test opens the room, often adds a peer, and opens the members screen
 * through the room's menu row. It then waits on list rows or peer events, since the UI updates
 * arrive asynchronously. The helpers at the end find a RecyclerView row by its text, either
 * waiting for it (row) or checking once (find), and read a row's text or its voice icon resource.
 */
package com.wh2007.meeting.attendee;

import static com.wh2007.meeting.support.Harness.click;
import static com.wh2007.meeting.support.Harness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.AttendeeActivity;
import com.wh2007.meeting.ui.activities.AttendeeDetailsActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.util.StatusCodeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.config.RoomInfo;

@RunWith(RobolectricTestRunner.class)
public class AttendeeTest {
    @Rule
    public Harness h = new Harness();

    @Test
    public void hostListsPeerLetsItSpeakAndFollowsItsRename() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001);
        AttendeeActivity list = openMembers(room);
        View bobRow = row(list, R.id.attendee_list, "Bob");
        // The peer's row shows the participant label, while the local user's row shows the system
        // admin label.
        assertEquals(list.getString(R.string.pt_chat_details_participant), text(bobRow, R.id.tv_attendeetype));
        assertEquals(list.getString(R.string.pt_chat_details_system_admin), text(row(list, R.id.attendee_list, "Alice"), R.id.tv_attendeetype));

        click(bobRow);
        AttendeeDetailsActivity details = h.next(AttendeeDetailsActivity.class);
        assertEquals("Bob", ((TextView) details.findViewById(R.id.tv_attendeename)).getText().toString());
        click(row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mac_up_other)));
        // Waits for the peer's onSpeakerResult with 0 as its second argument and the peer's own id
        // as its fourth, before its speaker state is read.
        bob.await("onSpeakerResult", e -> (Short) e[1] == 0 && (Long) e[3] == bob.id());
        assertTrue(bob.api.isSpeaker(bob.id()));
        click(row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mac_dowm_other)));
        bob.await("onCancelSpeakResult", e -> (Short) e[1] == 0 && (Long) e[3] == bob.id());
        assertFalse(bob.api.isSpeaker(bob.id()));

        // Bob's audio (status flag 128, told by his engine): the host opens it, he mutes, unmutes
        click(row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mute_cancel)));
        // row waits for its label, so these calls assert two flips of the row text: to mute_up
        // after the click, and back to mute_cancel after the peer's getValue(4, 0).
        row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mute_up));
        bob.api.getValue(4, 0);
        row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mute_cancel));
        click(details.findViewById(R.id.rl_title_left));
        h.awaitFinished(details);
        // Checked once the details screen has closed and the list shows again.
        assertEquals(R.drawable.ic_avoice_gray_no, voiceIcon(row(list, R.id.attendee_list, "Bob")));
        bob.api.getValue(4, 1);
        // Uses find rather than row, because the row text stays the same and only its icon
        // changes.
        idleUntil("Bob heard", () -> voiceIcon(find(list, R.id.attendee_list, "Bob")) == R.drawable.ic_avoice_gray);
        bob.api.updateUser(bob.id(), "bob", "Bobby", null);
        // Waits for the rename to reach the list.
        row(list, R.id.attendee_list, "Bobby");
        bob.leave();
        // find returns null at once when no row matches, which row would instead keep waiting on.
        idleUntil("Bobby gone", () -> find(list, R.id.attendee_list, "Bobby") == null);
    }

    @Test
    public void ownMuteRowFollowsTheAudioOutputItSwitches() {
        AttendeeActivity list = openMembers(h.toRoom("alice", "alice123", "Weekly meeting"));
        click(row(list, R.id.attendee_list, "Alice"));
        AttendeeDetailsActivity details = h.next(AttendeeDetailsActivity.class);
        click(row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mute_up)));
        // The own row is checked against the local ConfManager rather than a peer, and its label
        // must then switch to mute_cancel.
        assertEquals(0, ConfManager.getInstance().getIntByIndex(3));
        row(details, R.id.rv_attendee_details, details.getString(R.string.pt_chat_details_mute_cancel));
    }

    @Test
    public void ownApplicationWaitsForTheHostInAHostControlledRoom() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001);
        ConfManager.getInstance().setRoomType(1); // as the More screen sets it
        // Waits until the peer sees room type 1, so its application below is made in the
        // host-controlled room.
        bob.await("onRoomEvent", e -> ((RoomInfo) e[4]).getRoomType() == 1);
        AttendeeActivity list = openMembers(room);

        bob.api.applySpeech();
        // The application gets -5473 instead of 0, and the peer stays without speaker rights until
        // the host acts.
        bob.await("onSpeakerResult", e -> (Short) e[1] == -5473 && (Long) e[3] == bob.id());
        assertFalse(bob.api.isSpeaker(bob.id()));
        // The host's view of the peer must reach presence code 205 before the click on the voice
        // icon grants the speech.
        idleUntil("Bob waiting", () -> StatusCodeUtil.getPresenceCode(ConfManager.getInstance().getUser(bob.id())) == 205);
        click(row(list, R.id.attendee_list, "Bob").findViewById(R.id.im_voice));
        bob.await("onSpeakerResult", e -> (Short) e[1] == 0 && (Long) e[3] == bob.id());
        assertTrue(bob.api.isSpeaker(bob.id()));
    }

    @Test
    public void participantIsRefusedUntilTemporaryHost() {
        Peer alice = h.peerIn("alice", "alice123", 1001);
        // Here the peer joins first, and the local user is the participant.
        RoomActivity room = h.toRoom("bob", "bob123", "Weekly meeting");
        AttendeeActivity list = openMembers(room);
        View aliceRow = row(list, R.id.attendee_list, "Alice");
        click(aliceRow.findViewById(R.id.im_voice));
        String noRight = list.getString(R.string.wherror_no_per_to_do);
        // The refusal shows only as a toast with the no-permission text. Neither the peer nor the
        // local ConfManager then counts a speaker.
        idleUntil("refusal shown", () -> noRight.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alice.api.isSpeaker(alice.id()));
        assertFalse(ConfManager.getInstance().isSpeaker(alice.id()));

        ConfManager.getInstance().getIdOf("host1001"); // the More screen's host password
        String temporary = list.getString(R.string.pt_chat_details_temporary_admin);
        // The same voice click succeeds once the local row shows the temporary admin label.
        idleUntil("temporary host", () -> temporary.equals(text(row(list, R.id.attendee_list, "Bob"), R.id.tv_attendeetype)));
        click(row(list, R.id.attendee_list, "Alice").findViewById(R.id.im_voice));
        alice.await("onSpeakerResult", e -> (Short) e[1] == 0 && (Long) e[3] == alice.id());
        assertTrue(alice.api.isSpeaker(alice.id()));
    }

    @Test
    public void operatorsRollCallIsAnsweredOrEndedByTheOperator() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        Peer bob = h.peerIn("bob", "bob123", 1001);
        idleUntil("Bob known", () -> ConfManager.getInstance().getUser(bob.id()) != null);
        View dialog = room.findViewById(R.id.ll_dialog);
        h.meeting.rollCall(bob.id(), 30);
        idleUntil("the roll call", () -> dialog.getVisibility() == View.VISIBLE);
        // The dialog title is the peer's name followed by the custom roll-call title text.
        assertEquals("Bob " + room.getString(R.string.notice_dialog_callroll_custom_title), text(dialog, R.id.tv_dialog_title));
        // Seeing 29S shows that the countdown from 30 has ticked once.
        idleUntil("the countdown ticking", () -> "29S".equals(text(dialog, R.id.tv_dialog_content)));
        click(room.findViewById(R.id.btn_logout_enter));
        long self = ConfManager.getInstance().getLocalUserId();
        // Clicking the confirm button answers the roll call. The server side must then list the
        // local user id among the answers to the peer's roll call.
        idleUntil("the answer at the server", () -> h.meeting.rollCallAnswers(bob.id()).contains(self));

        h.meeting.rollCall(bob.id(), 30);
        idleUntil("the next roll call", () -> dialog.getVisibility() == View.VISIBLE);
        // A roll call with 0 while the dialog is shown must close it without a local answer.
        h.meeting.rollCall(bob.id(), 0);
        idleUntil("ended by the operator", () -> dialog.getVisibility() != View.VISIBLE);
    }

    // ---- the screens as a user works them ----

    AttendeeActivity openMembers(RoomActivity room) {
        // Opens the members screen through the room's menu row that carries the members label, and
        // takes the activity it started.
        click(row(room, R.id.rv_room_button, room.getString(R.string.xml_act_menu_members)));
        return h.next(AttendeeActivity.class);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the list row that shows text and returns it. */
    static View row(Activity a, int listId, String text) {
        // A one-element array lets the lambda hand back the found view, since captured locals must
        // be effectively final.
        View[] found = new View[1];
        idleUntil("row " + text, () -> (found[0] = find(a, listId, text)) != null);
        return found[0];
    }

    static int voiceIcon(View row) {
        // Returns 0 for a missing row. Otherwise it returns the drawable's source resource id as
        // recorded by Robolectric.
        return row == null ? 0 : shadowOf(((ImageView) row.findViewById(R.id.im_voice)).getDrawable()).getCreatedFromResId();
    }

    static View find(Activity a, int listId, String text) {
        // Searches the RecyclerView once through Harness.row and returns null when no row has the
        // text.
        return Harness.row((RecyclerView) a.findViewById(listId), text);
    }
}
