/*
 * Drives the chat screen under Robolectric the way a signed-in user would, while other accounts
 * sit in the same room as Peer clients whose received events the tests wait for. Each test signs
 * in and enters a room through the Harness rule, opens the chat from the room's button bar, and
 * then types, picks emoji or receivers, or watches for notices. The helpers at the bottom wrap
 * those steps and poll the views with idleUntil until the expected row, label or state appears.
 * The rule's seed lines supply the three accounts, the two rooms and the chat privilege entry on
 * room 1002 that the speech-right test depends on.
 */
package com.wh2007.meeting.chat;

import static com.wh2007.meeting.support.Harness.click;
import static com.wh2007.meeting.support.Harness.idle;
import static com.wh2007.meeting.support.Harness.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.model.ChatMessage;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.activities.PickReceiverActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Each comma-separated line is seed data for the rule; the login and password pairs given here
     * are the ones peerIn and toRoom use below.
     */
    @Rule
    public Harness h = new Harness("account, alice, alice123, Alice", "account, bob, bob123, Bob",
            "account, carol, carol123, Carol", "room, 1001, Weekly meeting", "room, 1002, Speakers only",
            "privilege, 1002, chat, 1");

    @Test
    public void publicReachesAllPrivateOnlyThePickedOneEmojiAsImage() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        Peer carol = h.peerIn("carol", "carol123", 1001);
        ChatActivity chat = openChat(h.toRoom("alice", "alice123", "Weekly meeting"));
        EditText input = chat.findViewById(R.id.et_chat);

        click(chat.findViewById(R.id.btn_send)); // empty: nothing is sent
        type(input, "hello ");
        click(chat.findViewById(R.id.iv_emotion));
        pickEmoji(chat, 1);
        // The chosen emoji must appear in the input as an ImageSpan, while the text that reaches
        // the peers carries a textual token in its place.
        assertTrue(hasImage(input.getText()));
        click(chat.findViewById(R.id.btn_send));
        // Event arguments are read by position: index 4 is the text, index 3 is true for this send
        // to everyone and false for the private one below, index 1 is the sender's id and index 2
        // is the picked receiver's id.
        Object[] got = bob.await("onChatReceived", e -> true);
        assertEquals("hello [$/emo:^001*]", got[4]);
        assertEquals(true, got[3]);
        assertEquals(selfId(), got[1]);
        assertEquals("hello [$/emo:^001*]", carol.await("onChatReceived", e -> true)[4]);
        // A successful send also clears the input.
        assertEquals("", input.getText().toString());

        // Picking Carol makes the next send private; alice's own row then shows its title on the
        // right, beginning with Me to Carol.
        receiver(chat, "Carol");
        send(chat, "psst");
        got = carol.await("onChatReceived", e -> true);
        assertEquals("psst", got[4]);
        assertEquals(false, got[3]);
        assertEquals(carol.id(), got[2]);
        String own = ((TextView) message(chat, "psst").findViewById(R.id.tv_title_right)).getText().toString();
        assertTrue(own, own.startsWith("Me to Carol"));
        // Picking the everyone entry again switches back to sending to the whole room.
        receiver(chat, chat.getString(R.string.xml_act_chat_all));
        send(chat, "all again");
        assertEquals("all again", bob.await("onChatReceived", e -> true)[4]); // not "psst"

        // bob sends through his engine's queryFull with a receiver list that holds only alice's
        // id, yet the row must be titled Bob to Everyone followed by an hh:mm:ss time, and its
        // content must render the token as an image.
        ArrayList<Long> everyone = new ArrayList<>();
        everyone.add(selfId());
        bob.api.queryFull(false, "Sans", 14, false, false, false, 0, "hi [$/emo:^002*]", 0, everyone);
        View row = message(chat, "hi [$/emo:^002*]");
        String title = ((TextView) row.findViewById(R.id.tv_title_left)).getText().toString();
        assertTrue(title, title.matches("Bob to Everyone\\s+\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(hasImage(((TextView) row.findViewById(R.id.tv_content_left)).getText()));
    }

    @Test
    public void chatFollowsTheRoomsRightAndTheSpeechRight() {
        Peer alice = h.peerIn("alice", "alice123", 1002);
        Peer carol = h.peerIn("carol", "carol123", 1002);
        ChatActivity chat = openChat(h.toRoom("bob", "bob123", "Speakers only"));
        EditText input = chat.findViewById(R.id.et_chat);
        // In room 1002 bob starts without the right to chat, so the input and the send button are
        // both disabled and the hint shows the forbidden text.
        assertFalse(input.isEnabled());
        assertFalse(chat.findViewById(R.id.btn_send).isEnabled());
        assertEquals(chat.getString(R.string.ui2_chat_forbidden), input.getHint().toString());

        // carol's message goes out before alice's getCountOf call on bob's id, so alice's first
        // chat event must be bob's later message once the test has waited for the input to become
        // enabled.
        carol.api.queryFull(false, "Sans", 14, false, false, false, 0, "not a speaker", 0, null);
        alice.api.getCountOf(selfId());
        idleUntil("chat allowed", input::isEnabled);
        send(chat, "now a speaker");
        assertEquals("now a speaker", alice.await("onChatReceived", e -> true)[4]); // carol's was dropped
    }

    @Test
    public void anAdministratorsLockRightAndNameAreShownInTheChatAndTheTitle() {
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ChatActivity chat = openChat(room);
        EditText input = chat.findViewById(R.id.et_chat);
        assertTrue(input.isEnabled());
        // The three changes go through h.meeting while alice has the chat open; the chat must list
        // a locked notice and a privilege notice naming the forbidden level, disable the input,
        // and the room's title bar must follow the rename.
        h.meeting.lockRoom(1001, true);
        h.meeting.setPrivilege(1001, "chat", 4);
        h.meeting.renameRoom(1001, "Renamed meeting");
        notice(chat, chat.getString(R.string.ui2_chat_room_locked));
        notice(chat, chat.getString(R.string.ui2_chat_privilege_text, chat.getString(R.string.privs_level_forbidden)));
        idleUntil("chat forbidden", () -> !input.isEnabled());
        TextView title = room.findViewById(R.id.tv_title_center);
        idleUntil("the new name", () -> "Renamed meeting".contentEquals(title.getText()));
    }

    @Test
    public void inputIsLimitedTo500BytesAWideCharacterCountingTwo() {
        ChatActivity chat = openChat(h.toRoom("alice", "alice123", "Weekly meeting"));
        EditText input = chat.findViewById(R.id.et_chat);
        // 500 'a' characters use the whole 500-byte limit, so the appended 'b' is refused and the
        // text stays unchanged.
        String ascii = new String(new char[500]).replace('\0', 'a');
        type(input, ascii);
        input.append("b");
        assertEquals(ascii, input.getText().toString());
        // 250 wide characters at 2 bytes each also make 500, so one more is refused; type(input,
        // "") clears the ASCII text first so the two cases don't add up.
        String wide = new String(new char[250]).replace('\0', '\u4e2d');
        type(input, "");
        type(input, wide);
        input.append("\u4e2d");
        assertEquals(wide, input.getText().toString());
    }

    @Test
    public void receiversAreEveryoneThenTheOthersAndALeaverFallsBackToEveryone() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        Peer carol = h.peerIn("carol", "carol123", 1001);
        ChatActivity chat = openChat(h.toRoom("alice", "alice123", "Weekly meeting"));
        String everyone = chat.getString(R.string.xml_act_chat_all);

        // The picker lists the everyone entry first and then the other attendees, which gives 3
        // rows with bob and carol in the room.
        click(chat.findViewById(R.id.tv_receiver));
        PickReceiverActivity pick = h.next(PickReceiverActivity.class);
        List<String> shown = names((ListView) pick.findViewById(R.id.lv_receivers));
        assertEquals(everyone, shown.get(0));
        assertEquals(3, shown.size());
        assertTrue(shown.contains("Bob") && shown.contains("Carol"));
        // Neither Bob nor Carol contains an e, so the search leaves only the everyone entry;
        // tapping the title's left area closes the picker.
        type(pick.findViewById(R.id.et_search), "e");
        assertEquals(java.util.Arrays.asList(everyone), names((ListView) pick.findViewById(R.id.lv_receivers)));
        click(pick.findViewById(R.id.rl_title_left));
        h.awaitFinished(pick);

        // With bob picked as the receiver, his leaving must reset the label to everyone, and the
        // next send then reaches carol.
        receiver(chat, "Bob");
        bob.leave();
        TextView label = chat.findViewById(R.id.tv_receiver);
        idleUntil("back to everyone", () -> chat.getString(R.string.ui2_chat_receiver, everyone).contentEquals(label.getText()));
        send(chat, "still here?");
        assertEquals("still here?", carol.await("onChatReceived", e -> true)[4]);
    }

    @Test
    public void anOpenRoomsChatSaysItIsUnlocked() {
        ChatActivity chat = openChat(h.toRoom("alice", "alice123", "Weekly meeting"));
        notice(chat, chat.getString(R.string.ui2_chat_room_unlocked));
    }

    @Test
    public void theBadgeCountsOnlyWhatCameAfterTheChatWasRead() {
        Peer bob = h.peerIn("bob", "bob123", 1001);
        RoomActivity room = h.toRoom("alice", "alice123", "Weekly meeting");
        ChatActivity chat = openChat(room);
        bob.api.queryFull(false, "Sans", 14, false, false, false, 0, "read here", 0, null);
        message(chat, "read here");
        click(chat.findViewById(R.id.rl_title_left));
        h.awaitFinished(chat);
        bob.api.queryFull(false, "Sans", 14, false, false, false, 0, "new", 0, null);
        TextView[] badge = new TextView[1];
        // The one-slot array carries the badge view out of the lambda so its text can be checked
        // after the wait.
        idleUntil("the badge", () -> (badge[0] = button(room, room.getString(R.string.xml_chat_title)).findViewById(R.id.tv_msg_count)).getVisibility() == View.VISIBLE);
        assertEquals("1", badge[0].getText().toString());
    }

    // ---- the screens as a user works them ----

    static long selfId() {
        // The signed-in user's id as the conference engine reports it; tests compare it with the
        // sender and receiver ids in peer events.
        return ConfManager.getInstance().getLocalUserId();
    }

    /**
     * Taps the chat entry in the room's button bar, which button() polls for until it is shown,
     * and returns the chat activity that the tap starts.
     */
    ChatActivity openChat(RoomActivity room) {
        click(button(room, room.getString(R.string.xml_chat_title)));
        return h.next(ChatActivity.class);
    }

    /**
     * Replaces the whole text and puts the cursor at the end, so a following append adds after it;
     * the input's length filter still applies to setText.
     */
    static void type(EditText input, String text) {
        input.setText(text);
        input.setSelection(input.length());
    }

    static void send(ChatActivity chat, String text) {
        type((EditText) chat.findViewById(R.id.et_chat), text);
        click(chat.findViewById(R.id.btn_send));
    }

    /** Taps the emoji at index on the panel's first page. */
    static void pickEmoji(ChatActivity chat, int index) {
        // The pager creates its pages only in a layout pass, so the decor view is measured and
        // laid out again on each poll until a page exists.
        ViewPager pager = chat.findViewById(R.id.vp_emotion);
        idleUntil("emoji page", () -> {
            layout(chat.getWindow().getDecorView());
            return pager.getChildCount() > 0;
        });
        GridView grid = (GridView) pager.getChildAt(0);
        // A null view is accepted here; the index serves as both position and id, and idle(10)
        // lets the click's posted work run before the caller checks the input.
        grid.performItemClick(null, index, index);
        idle(10);
    }

    /** Opens the receiver picker, taps the row showing name, back to the chat. */
    void receiver(ChatActivity chat, String name) {
        click(chat.findViewById(R.id.tv_receiver));
        PickReceiverActivity pick = h.next(PickReceiverActivity.class);
        ListView lv = pick.findViewById(R.id.lv_receivers);
        // indexOf gives -1 when no row shows the name; the final assertion checks that the label
        // reads the receiver string formatted with that name.
        int pos = names(lv).indexOf(name);
        lv.performItemClick(null, pos, pos);
        h.awaitFinished(pick);
        assertEquals(chat.getString(R.string.ui2_chat_receiver, name), ((TextView) chat.findViewById(R.id.tv_receiver)).getText().toString());
    }

    static List<String> names(ListView lv) {
        List<String> n = new ArrayList<>();
        // Each adapter item is read as UserInfo, the everyone entry included, and nicknames are
        // collected in list order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) n.add(((UserInfo) lv.getAdapter().getItem(i)).getNickName());
        return n;
    }

    /** Waits for the chat row of the text and returns it as the list draws it. */
    static View message(ChatActivity chat, String text) {
        // Matches items on getText exactly and builds the first matching row with getView, so its
        // title and content views can be inspected even when the list hasn't drawn it.
        ListView lv = chat.findViewById(R.id.lv_chat);
        View[] row = new View[1];
        idleUntil("message " + text, () -> {
            ListAdapter a = lv.getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                if (text.equals(((ChatMessage) a.getItem(i)).getText())) return (row[0] = a.getView(i, null, lv)) != null;
            }
            return false;
        });
        return row[0];
    }

    /** Waits for the room's notice text in the chat list. */
    static void notice(ChatActivity chat, String text) {
        // Unlike message, this matches on getMsgContent, which is where the room's notices carry
        // their text; the adapter is fetched once, before polling.
        ListAdapter a = ((ListView) chat.findViewById(R.id.lv_chat)).getAdapter();
        idleUntil("notice " + text, () -> {
            for (int i = 0; i < a.getCount(); i++) {
                if (text.equals(((ChatMessage) a.getItem(i)).getMsgContent())) return true;
            }
            return false;
        });
    }

    static boolean hasImage(CharSequence text) {
        // True only for a Spanned that holds at least one ImageSpan, so a plain String gives
        // false.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0;
    }

    static void layout(View v) {
        // A fixed 1080x1920 exact pass gives every child a real size without a display.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** The room's bottom button showing text. */
    static View button(RoomActivity room, String text) {
        View[] found = new View[1];
        // Harness.row returns null until the bar shows a row with the text, so idleUntil keeps
        // retrying and the one-slot array hands the view out.
        idleUntil("button " + text, () -> (found[0] = Harness.row((RecyclerView) room.findViewById(R.id.rv_room_button), text)) != null);
        return found[0];
    }
}
