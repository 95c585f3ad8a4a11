/*
 * Drives the app's screen sharing end to end under Robolectric. The Harness rule brings up the
 * meeting server and Alice's screens, and a Peer named Bob joins the same room; each test then has
 * one side share while the other views, marks or saves. Static helpers build multi-pointer
 * MotionEvents and feed them to the share and canvas views, read overlay windows and the
 * notification through Robolectric shadows, and poll the viewer's ScrShareAdapter for frames, zoom
 * and offsets. Waits go through Harness.idleUntil, because the engine and the peer answer
 * asynchronously. The float service is built by hand and handed to the room's own connection, so
 * endServices destroys each one afterwards.
 */
package com.wh2007.meeting.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.wh2007.cloudworld.R;
import com.wh2007.common.audio.ScreenShareNotifier;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.service.FloatViewService;
import com.wh2007.meeting.support.Harness;
import com.wh2007.meeting.support.Peer;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.Packet;
import com.wh2007.media.stream.GLDrawScale;
import com.wh2007.scrshare.widget.WHGLScrShareLayout;
import com.wh2007.scrshare.adapter.ScrShareAdapter;
import com.wh2007.scrshare.mark.MarkMoveInfo;
import com.wh2007.scrshare.mark.MarkView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.host.HostScreen;
import stubs.server.ms2.Ms2Probe;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public Harness h = new Harness();

    @Before
    public void overlays() {
        // The room asks to draw over other apps, and the float controls and marking canvas are
        // added as overlay windows, so the grant is given before any test starts.
        ShadowSettings.setCanDrawOverlays(true);
        new GLDrawScale(); // loads the drawing library whose counters Ms2Probe reads
    }

    /** The screen size the share is captured at (the capture makes it even). */
    static int[] screen(Application app) {
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        // Clearing the lowest bit rounds an odd size down by one: a width of 1081 becomes 1080,
        // while 1080 stays 1080. The result is {width, height}.
        return new int[]{m.widthPixels & ~1, m.heightPixels & ~1};
    }

    /** A peer starts sharing; the host grants its capture. */
    static void peerShares(Peer peer) {
        // startScreenShare must return 0. The granted capture result is handed over only after Bob
        // sees a destination message result whose fourth argument is his own id.
        assertEquals(0, peer.api.startScreenShare());
        peer.await("onDestinationMessageResult", e -> (Long) e[3] == peer.id());
        peer.api.onCaptureResult(Activity.RESULT_OK, HostScreen.grant());
    }

    static MotionEvent touch(long down, int action, float... xy) {
        // xy holds one x,y pair per pointer. An odd trailing value is dropped by the integer
        // division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, so the pointer index placed into
            // ACTION_POINTER_DOWN/UP names the same finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All events of a gesture share the caller's down time, which ties them into one gesture.
        // The event time is the current uptime, and the remaining arguments are zero or one (meta,
        // buttons, precision, device, edges, source, flags).
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on a line through (cx, cy) spread from gap0 to gap1 px apart in one move. */
    static void pinch(View v, float cx, float cy, float gap0, float gap1) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx - gap0 / 2, cy));
        // Pointer index 1 is shifted into the action bits, marking the second finger as the one
        // going down.
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - gap0 / 2, cy, cx + gap0 / 2, cy));
        // A single move takes the fingers from gap0 to gap1 apart. For example, 40 to 80 doubles
        // the distance, and the tests expect zoom 2 from it.
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx - gap1 / 2, cy, cx + gap1 / 2, cy));
        Harness.idle(250); // a finger held 150 ms or less is a tap
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - gap1 / 2, cy, cx + gap1 / 2, cy));
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx - gap1 / 2, cy));
    }

    /**
     * One move from the start point to the end point, then a 250 ms hold before lifting so the
     * gesture is not taken as a tap. The expected pan is (x1 - x0, y1 - y0).
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x0, y0));
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x1, y1));
        Harness.idle(250);
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x1, y1));
    }

    /** Taps the room's bottom button that shows text. */
    static void clickMenu(RoomActivity room, String text) {
        ViewGroup buttons = room.findViewById(R.id.rv_room_button);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Matches on a substring of all visible texts of the child, and the first matching
            // child wins.
            if (texts(buttons.getChildAt(i)).contains(text)) {
                Harness.click(buttons.getChildAt(i));
                return;
            }
        }
        // The failure message lists every text in the button row, to show what was there instead.
        throw new AssertionError("no button " + text + " in " + texts(buttons));
    }

    /** The app asked the system for the screen capture; the host's user allows it. */
    static void allowCapture(RoomActivity room) {
        // A one-element array lets the lambda keep the intent it polled.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Each poll pops one started-for-result intent. Any with another request code are dropped
        // until the capture request appears.
        Harness.idleUntil("the capture asked for", () -> (asked[0] = shadowOf(room).getNextStartedActivityForResult()) != null
                && asked[0].requestCode == 2007);
        // Returns RESULT_OK with HostScreen's grant data to the room, as the system would; the
        // short idle lets the app start capturing.
        shadowOf(room).receiveResult(asked[0].intent, Activity.RESULT_OK, HostScreen.grant());
        Harness.idle(100);
    }

    /** Frames the viewer's adapter hands to the tag within ms. */
    static int framesIn(ScrShareAdapter adapter, String tag, long ms) {
        int n = 0;
        long end = System.currentTimeMillis() + ms;
        // Ends by the wall clock. Each 20 ms looper step makes one getFrame call, so the result
        // counts calls that returned a frame.
        while (System.currentTimeMillis() < end) {
            Packet p = adapter.getFrame(tag);
            if (p != null) {
                n++;
            }
            Harness.idle(20);
        }
        return n;
    }

    /** The screen-share notification shown, or null. */
    static Notification notification(Application app) {
        // Looked up by ScreenShareNotifier's id; the shadow returns null when none is posted.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(ScreenShareNotifier.getNotificationId());
    }

    /** Taps a button of the screen-share notification. */
    static void tapNotification(Application app, int viewId) {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the button
        // with viewId can be found and clicked.
        View shown = notification(app).contentView.apply(app, new FrameLayout(app));
        shown.findViewById(viewId).performClick();
        Harness.idle(200);
    }

    /** A view of the overlay windows (float controls, marking canvas), or null. */
    static <V extends View> V overlay(Application app, int id) {
        // Robolectric's window manager shadow lists every view added as a window. The first
        // attached match is returned, cast unchecked to the caller's type.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE));
        for (View w : windows.getViews()) {
            View v = w.findViewById(id);
            if (v != null && v.isAttachedToWindow()) return (V) v;
        }
        return null;
    }

    /** A tap on a control of the float window (it takes the touches of its registered controls). */
    static void tapFloat(Application app, int id) {
        View control = overlay(app, id);
        assertNotNull("no float control " + app.getResources().getResourceEntryName(id), control);
        // Touches go to the float window's root through onTouchEvent, not dispatchTouchEvent,
        // because the root decides which registered control a point hits.
        View floatView = control.getRootView();
        int[] xy = new int[2];
        control.getLocationOnScreen(xy);
        // The tap lands on the control's centre in screen coordinates. For example, a control at
        // (100, 200) measuring 60x40 is tapped at (130, 220).
        float x = xy[0] + control.getMeasuredWidth() / 2f, y = xy[1] + control.getMeasuredHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        floatView.onTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        floatView.onTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        Harness.idle(100);
    }

    static void stroke(View v, float... xy) {
        long down = SystemClock.uptimeMillis();
        // The first pair is the down, each later pair a move, and the last pair is also the up.
        // Three pairs give six point values, which the marking tests expect.
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
        }
        v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
        Harness.idle(100);
    }

    /** The names shown in the four seats. */
    static String seats(RoomActivity room) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.ml_big_video, R.id.ml_small_one, R.id.ml_small_two, R.id.ml_small_three}) {
            // Only visible seats are listed, each as its texts in brackets. Unlike Harness.seats,
            // newlines are kept and hidden seats are left out.
            if (room.findViewById(id).getVisibility() == View.VISIBLE) {
                b.append('[').append(texts(room.findViewById(id))).append(']');
            }
        }
        return b.toString();
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        Harness.texts(v, b);
        return b.toString();
    }

    private Peer bob;
    private RoomActivity room;
    /**
     * Each float service built by connectFloat, kept so that endServices can destroy it.
     */
    private final java.util.List<ServiceController<FloatViewService>> services = new java.util.ArrayList<>();

    @After
    public void endServices() {
        for (ServiceController<FloatViewService> s : services) s.destroy();
    }

    /** Bob (a peer) and Alice (the app, through its screens) in the room, Bob in a seat. */
    private void inTheRoom() {
        // Bob enters room 1001 first, so he is already there when Alice arrives through the hall.
        bob = h.peerIn("bob", "bob123", 1001);
        room = h.toRoom("alice", "alice123", "Weekly meeting");
        Harness.idleUntil("Bob in a seat", () -> seats(room).contains("Bob"));
    }

    /** Bob shares; Alice's room shows it and draws his screen. Returns the share view. */
    private View bobShares() {
        peerShares(bob);
        View share = room.findViewById(R.id.sl_share);
        Harness.idleUntil("the share shown", () -> share.getVisibility() == View.VISIBLE);
        int[] size = screen(h.app);
        // The baseline is read at the capture size after the share view shows. Waiting for more
        // than two new frames shows drawing goes on, rather than one stray frame.
        long drawn = Ms2Probe.framesDrawnAt(size[0], size[1]);
        Harness.idleUntil("Bob's screen drawn", () -> Ms2Probe.framesDrawnAt(size[0], size[1]) > drawn + 2);
        return share;
    }

    /** Alice shares from the room's button; the host's user allows the capture. */
    private void aliceShares() {
        clickMenu(room, room.getString(R.string.act_menu_screen_share));
        allowCapture(room);
    }

    /** The room bound the float (marking) service: the host creates it and connects it. */
    private FloatViewService connectFloat() {
        ServiceConnection[] bound = new ServiceConnection[1];
        Harness.idleUntil("the float service bound", () -> {
            // Robolectric records the room's bind but creates no service, so the connection is
            // found by its class's simple name.
            for (ServiceConnection c : shadowOf(h.app).getBoundServiceConnections()) {
                if (c.getClass().getSimpleName().equals("FloatServiceConnection")) bound[0] = c;
            }
            return bound[0] != null;
        });
        Intent intent = new Intent(h.app, FloatViewService.class);
        ServiceController<FloatViewService> service = Robolectric.buildService(FloatViewService.class, intent).create();
        services.add(service);
        // Hands the created service's binder to the room's own connection, as the system would
        // after binding.
        bound[0].onServiceConnected(new ComponentName(h.app, FloatViewService.class), service.get().onBind(intent));
        Harness.idle(100);
        return service.get();
    }

    @Test
    public void viewerSeesTheShareZoomsAndPansIt() {
        inTheRoom();

        View share = bobShares();
        // While the share shows, the seats' container is hidden.
        assertEquals(View.GONE, room.findViewById(R.id.ll_video_content_one).getVisibility());
        assertTrue(texts(share), texts(share).contains("Bob"));

        ScrShareAdapter adapter = ConfManager.getInstance().getShareAdapter();
        assertNotNull(adapter);
        // The fit scale is kept so the test can check that zooming leaves it alone; only getZoom
        // changes.
        float fit = adapter.getBaseScale();
        assertEquals(1f, adapter.getZoom(), 0f);
        // A pinch from 40 to 80 px doubles the finger distance, so zoom goes from 1 to 2.
        pinch(share, share.getWidth() / 2f, share.getHeight() / 2f, 40, 80);
        Harness.idleUntil("zoomed in", () -> adapter.getZoom() == 2f);
        assertEquals(fit, adapter.getBaseScale(), 0f);
        // the zoomed picture is narrower than the view and taller: a drag moves it up only
        int x = adapter.getOffsetX(), y = adapter.getOffsetY();
        // The drag moves by (-30, -20). Only the Y offset follows, by -20, while X stays put.
        drag(share, share.getWidth() / 2f, share.getHeight() / 2f, share.getWidth() / 2f - 30, share.getHeight() / 2f - 20);
        Harness.idleUntil("panned", () -> adapter.getOffsetY() == y - 20);
        assertEquals(x, adapter.getOffsetX());

        bob.api.stopScreenShare();
        Harness.idleUntil("the seats back", () -> share.getVisibility() == View.GONE
                && room.findViewById(R.id.ll_video_content_one).getVisibility() == View.VISIBLE);
        // Once Bob stops, the engine drops the share adapter, and the seats come back with Bob in
        // one.
        assertEquals(null, ConfManager.getInstance().getShareAdapter());
        Harness.idleUntil("Bob in a seat again", () -> seats(room).contains("Bob"));
    }

    @Test
    public void sharerCapturesPausesFromTheNotificationAndStops() {
        inTheRoom();
        long alice = ConfManager.getInstance().getLocalUserId();

        aliceShares();
        // Bob's side acknowledges Alice's start: a destination message result carrying her id.
        bob.await("onDestinationMessageResult", e -> (Long) e[3] == alice);
        assertNotNull(notification(h.app));
        ScrShareAdapter seen = bob.api.getShareAdapter();
        // The adapter is read by tag, so Bob binds "bob" before counting frames.
        seen.bind("bob");
        assertTrue(framesIn(seen, "bob", 1500) > 0);

        tapNotification(h.app, R.id.iv_play);
        Harness.idleUntil("paused", () -> ConfManager.getInstance().getScreenShareState() == 2);
        // The first half-second drains frames still in flight when the pause took effect; only the
        // next second must be empty.
        framesIn(seen, "bob", 500);
        assertEquals(0, framesIn(seen, "bob", 1000));
        tapNotification(h.app, R.id.iv_play);
        // Share state 2 is awaited as paused, 1 as sending, and 0 once stopped.
        Harness.idleUntil("sending again", () -> ConfManager.getInstance().getScreenShareState() == 1);
        assertTrue(framesIn(seen, "bob", 1500) > 0);

        // Once sharing, the same menu shows the stop text instead of the share text.
        clickMenu(room, room.getString(R.string.pt_chat_details_share_stop));
        bob.await("onDestinationResult", e -> (Long) e[3] == alice);
        Harness.idleUntil("the notification gone", () -> notification(h.app) == null);
        assertEquals(0, ConfManager.getInstance().getScreenShareState());
        assertEquals(null, bob.api.getShareAdapter());
    }

    @Test
    public void viewersMarkIsDrawnOnTheSharersScreenWithItsTools() {
        inTheRoom();
        aliceShares();
        connectFloat();

        // the sharer opens marking; a viewer asks to mark and may
        tapFloat(h.app, R.id.ll_start_mark);
        MarkView canvas = overlay(h.app, R.id.dv_canvas);
        assertNotNull(canvas);
        // Bob waits for any destination message result, then for an op result carrying Alice's id,
        // before he sends a mark.
        bob.await("onDestinationMessageResult", e -> true);
        bob.api.stopCapture();
        bob.await("onOpResult", e -> (Long) e[1] == ConfManager.getInstance().getLocalUserId());
        bob.api.updateMark(new MarkMoveInfo(0, 2, Color.RED, 5, new float[]{10, 20, 30, 40}));
        Harness.idleUntil("Bob's mark on the canvas", () -> canvas.getListDrawMove().size() == 1);
        MarkMoveInfo got = canvas.getListDrawMove().get(0);
        assertEquals(bob.id(), got.getUserID());
        assertEquals(Color.RED, got.getColor());
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        // Bob's points arrive in screen px and are stored relative to the canvas. For example,
        // with the canvas at (0, 60), x 10 stays 10 and y 40 becomes -20.
        assertEquals(10 - at[0], got.getPoints()[0], 0.01f);
        assertEquals(40 - at[1], got.getPoints()[3], 0.01f);

        // the sharer's own tools: blue light pen 8 px wide; its stroke stays on its screen (captured)
        tapFloat(h.app, R.id.ll_spread);
        tapFloat(h.app, R.id.rl_blue);
        tapFloat(h.app, R.id.ll_light_pen);
        SeekBar width = overlay(h.app, R.id.sb_pen_width);
        // The test expects progress 16 to give a stroke width of 8 and the light pen to give pen
        // type 3.
        width.setProgress(16);
        stroke(canvas, 50, 50, 80, 90, 120, 100);
        assertEquals(2, canvas.getListDrawMove().size());
        MarkMoveInfo own = canvas.getListDrawMove().get(1);
        assertEquals(Color.BLUE, own.getColor());
        assertEquals(3, own.getPenType());
        assertEquals(8f, own.getStrokeWidth(), 0f);
        // Three touched points give six values (x, y each).
        assertEquals(6, own.getPoints().length);
    }

    @Test
    public void sharerSavesTheMarkedScreen() throws Exception {
        inTheRoom();
        aliceShares();
        FloatViewService service = connectFloat();
        tapFloat(h.app, R.id.ll_start_mark);
        stroke(overlay(h.app, R.id.dv_canvas), 50, 50, 80, 90, 120, 100);
        // Waits until a screen picture has been captured, so a save has something to write.
        Harness.idleUntil("the screen captured", () -> HostScreen.picturesMirrored() > 0);

        // Save twice (the menu takes one tap a second, by the real clock): two pictures of the screen
        for (int i = 0; i < 2; i++) {
            // The menu accepts one tap a second by the real clock, which looper idling does not
            // advance, so the test sleeps in real time.
            Thread.sleep(1100);
            tapFloat(h.app, R.id.ll_spread);
            tapFloat(h.app, R.id.ll_save);
        }
        // Each save writes one file into the service's mark directory, so two saves give exactly
        // two files.
        File[] saved = new File(service.getMarkDirPath()).listFiles();
        assertNotNull(saved);
        assertEquals(2, saved.length);
        int[] size = screen(h.app);
        for (File f : saved) {
            java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(f);
            // ImageIO decodes each file, and its size must equal the capture size from screen().
            assertEquals(size[0] + "x" + size[1], picture.getWidth() + "x" + picture.getHeight());
        }
    }

    /**
     * Two down/up pairs at one point with fresh down times and no idle between them, so they fall
     * within one double-tap window.
     */
    static void doubleTap(View v, float x, float y) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
            v.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
        }
    }

    @Test
    public void gestureRules() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
        // A bare activity holds the share view at 320x240, so gestures are checked without a room
        // or server.
        WHGLScrShareLayout view = new WHGLScrShareLayout(screen.get(), null);
        screen.get().setContentView(view, new ViewGroup.LayoutParams(320, 240));
        screen.start().resume().visible();
        ScrShareAdapter adapter = new ScrShareAdapter(77);
        view.setScrShareAdapter(adapter);
        // Three frames are pushed, each sized 640*480*3/2 = 460800 bytes, with channel and layer
        // carrying the picture's width and height.
        for (int i = 0; i < 3; i++) {
            Packet frame = new Packet();
            frame.header = new FrameHeader();
            frame.header.channel = 640;
            frame.header.layer = 480;
            frame.payload = new byte[640 * 480 * 3 / 2];
            frame.size = frame.payload.length;
            adapter.pushFrame(frame);
        }
        // the 640x480 picture fits the 320x240 view at half size
        Harness.idleUntil("the picture fitted", () -> adapter.getBaseScale() == 0.5f);

        // a double tap toggles 1 <-> 1.8 around the tap
        doubleTap(view, 160, 120);
        Harness.idleUntil("zoomed by the double tap", () -> adapter.getZoom() == 1.8f);
        // Waits 400 ms so the next pair of taps starts a new double tap instead of extending the
        // last one.
        Harness.idle(400);
        doubleTap(view, 160, 120);
        // A tolerance is used because toggling back from 1.8 in floats may not land exactly on 1.
        Harness.idleUntil("back to the fit", () -> Math.abs(adapter.getZoom() - 1f) < 1e-5f);
        // a drag of the fitted picture moves nothing
        drag(view, 160, 120, 100, 60);
        Harness.idle(200);
        assertEquals(0, adapter.getOffsetX());
        assertEquals(0, adapter.getOffsetY());
        // a pinch zooms up to 3 view px a picture px (zoom x fit <= 3), and back not below the fit
        pinch(view, 160, 120, 20, 200);
        // A pinch from 20 to 200 px asks for x10, but the cap is 3 view px a picture px: 3 / 0.5 =
        // 6.
        Harness.idleUntil("zoomed to the cap", () -> adapter.getZoom() == 6f);
        // a drag moves the zoomed picture, and stops at its edges
        int x = adapter.getOffsetX(), y = adapter.getOffsetY();
        drag(view, 160, 120, 130, 100);
        Harness.idleUntil("panned", () -> adapter.getOffsetX() == x - 30 && adapter.getOffsetY() == y - 20);
        for (int i = 0; i < 10; i++) {
            // Each drag moves (+290, +220). Ten of them push both offsets up to their limit of 0,
            // the top-left edge.
            drag(view, 10, 10, 300, 230);
        }
        Harness.idleUntil("at the top-left edge", () -> adapter.getOffsetX() == 0 && adapter.getOffsetY() == 0);
        // The reverse pinch shrinks the zoom, but it stops at the fit, and the offsets return to
        // 0.
        pinch(view, 160, 120, 200, 20);
        Harness.idleUntil("back to the fit", () -> adapter.getZoom() == 1f && adapter.getOffsetX() == 0 && adapter.getOffsetY() == 0);
        // Releases the view's drawing resources before the next test.
        view.release();
    }

    @Test
    public void viewersMarkNeedsTheSharersLeaveAndLandsInItsScreenPx() {
        inTheRoom();
        View share = bobShares();
        connectFloat();
        ScrShareAdapter adapter = ConfManager.getInstance().getShareAdapter();
        pinch(share, share.getWidth() / 2f, share.getHeight() / 2f, 40, 80);
        Harness.idleUntil("zoomed in", () -> adapter.getZoom() == 2f);

        // Bob marks: Alice's request is granted and her canvas opens over the share
        bob.api.setCaptureEnabled(true);
        tapFloat(h.app, R.id.ll_start_mark);
        Harness.idleUntil("Alice's canvas", () -> overlay(h.app, R.id.dv_canvas) != null);
        MarkView canvas = overlay(h.app, R.id.dv_canvas);
        int[] at = new int[2];
        canvas.getLocationOnScreen(at);
        stroke(canvas, 150, 60, 170, 70);
        MarkMoveInfo got = (MarkMoveInfo) bob.await("onMarkMoved", e -> true)[2];
        // The sent points are in Bob's screen px: (canvas x + canvas origin - offset) / (zoom x
        // fit). For example, zoom 2, fit 0.5, origin 0 and offset -100 turn x 150 into 250.
        float scale = adapter.getZoom() * adapter.getBaseScale();
        assertEquals((150 + at[0] - adapter.getOffsetX()) / scale, got.getPoints()[0], 0.01f);
        assertEquals((70 + at[1] - adapter.getOffsetY()) / scale, got.getPoints()[3], 0.01f);
        assertEquals(ConfManager.getInstance().getLocalUserId(), got.getUserID());

        // Bob stops marking: a new request is refused with a notice
        tapFloat(h.app, R.id.ll_stop_mark);
        // After Bob pauses his capture, Alice's next request to mark is refused, and the refusal
        // is checked as the latest toast.
        bob.api.pauseCapture();
        tapFloat(h.app, R.id.ll_start_mark);
        Harness.idleUntil("the refusal shown", () -> room.getString(R.string.act_menu_screen_share_not_ready).equals(ShadowToast.getTextOfLatestToast()));
    }
}
