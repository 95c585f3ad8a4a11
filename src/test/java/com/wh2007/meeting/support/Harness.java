package com.wh2007.meeting.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.wh2007.cloudworld.R;
import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.mvp.config.PrefsUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.Launcher;
import stubs.server.AppHttpServer;
import stubs.server.MeetingServer;

/**
 * Test rule: starts the stand-in meeting server (with the test's data, by default
 * stubs/server/meeting.txt) and the HTTP app-server/update stand-in on 127.0.0.1, grants the
 * permissions, stores the app-server address as the IP settings screen does, and follows the
 * screens the app starts (a stack, as the system would keep it). See /work/plan/harness.md.
 */
public class Harness extends ExternalResource {
    private final List<String> data;
    private final boolean pointApp;
    public MeetingServer meeting;
    public AppHttpServer http;
    public Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    final List<Peer> peers = new ArrayList<>();

    /** Data lines in the format of stubs/server/meeting.txt; none: that file. */
    public Harness(String... data) {
        this(true, data);
    }

    /** pointApp false: no server address is stored (tests of the address setting itself). */
    public Harness(boolean pointApp, String... data) {
        this.pointApp = pointApp;
        this.data = Arrays.asList(data);
    }

    @Override
    protected void before() throws Throwable {
        meeting = new MeetingServer(0, data.isEmpty() ? Files.readAllLines(Paths.get("stubs/server/meeting.txt")) : data);
        http = new AppHttpServer(meetingAddress());
        http.start();
        app = RuntimeEnvironment.getApplication();
        // the host device (the room needs a camera and asks to draw over other apps)
        Launcher.prepareDevice(app);
        if (pointApp) {
            useServer(http.getAddress());
        }
        // FileProvider keeps the roots it resolved in a static cache; each test has new dirs
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Override
    protected void after() {
        for (Peer p : new ArrayList<>(peers)) p.close();
        com.wh2007.mvp.app.AppActivityManager.getInstance().finishAllActivities(); // its stack is static: empty it for the next test
        for (int i = stack.size() - 1; i >= 0; i--) end(stack.get(i));
        ConfManager.getInstance().stop();
        http.stop();
        try {
            meeting.close();
        } catch (Exception ignored) {
        }
    }

    public String meetingAddress() {
        return "127.0.0.1:" + meeting.getPort();
    }

    /** Stores host:port in the server-address list the way the IP settings screen does. */
    public void useServer(String hostPort) {
        PrefsUtils.addListItem("service_address", hostPort);
    }

    // ---- looper and screens ----

    /** Runs the main looper in small steps (the engine's keep-alive reads the same clock) until cond holds (10 s). */
    public static void idleUntil(String what, BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            idle(50);
        }
    }

    /** Runs the main looper for ms of its clock, in real time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(Math.max(1, ms / 2));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static long lastClick;

    /**
     * Clicks a view at a person's pace (the screens drop clicks within 300 ms of the last, by the
     * real clock) and lets the main looper run (butterknife's debounce needs it). The pause before
     * the click is real time only: running the looper there could lay the list out again and
     * hand the row view the caller found to another item.
     */
    public static void click(View v) {
        assertNotNull(v);
        long wait = lastClick + 350 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        lastClick = System.currentTimeMillis();
        v.performClick();
        idle(10);
    }

    /** Waits until the latest dialog shows text containing expected, then closes it (a person reading it). */
    public static void awaitDialog(String expected) {
        idleUntil("a dialog saying \"" + expected + "\" (showing: \"" + dialogText() + "\")", () -> dialogText().contains(expected));
        closeDialog();
    }

    /** Dismisses the latest dialog if it shows (a person pressing its button). */
    public static void closeDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        idle(10);
    }

    /** The text of every visible TextView in the latest dialog (v7 AlertDialogs too), "" if none. */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        StringBuilder b = new StringBuilder();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    /** Appends the text of every visible TextView under v. */
    public static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.widget.TextView) b.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), b);
        }
    }

    /**
     * Runs action and the looper until the app calls System.exit (CommonApplication.exitApp), which
     * a SecurityManager turns into an exception so this JVM lives on; returns the exit status.
     */
    @SuppressWarnings("removal")
    public static int awaitExit(Runnable action) {
        int[] status = {Integer.MIN_VALUE};
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("System.exit(" + code + ")");
            }
        });
        try {
            try {
                action.run();
                idleUntil("System.exit", () -> status[0] != Integer.MIN_VALUE);
            } catch (SecurityException e) {
                // thrown out of System.exit
            }
        } finally {
            System.setSecurityManager(before);
        }
        return status[0];
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The screen on top (finished screens are popped first, their result handed down). */
    public Activity top() {
        pollFinished();
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user leaves the app (Home): the screen on top is paused and stopped. */
    public void toBackground() {
        stack.get(stack.size() - 1).pause().stop();
        idle(10);
    }

    /** The user comes back to the app: the screen on top is started and resumed again. */
    public void toForeground() {
        stack.get(stack.size() - 1).restart().resume();
        idle(10);
    }

    /** Starts the launcher (splash) screen. */
    public CallUpActivity launch() {
        return push(Robolectric.buildActivity(CallUpActivity.class));
    }

    /** Starts the splash screen with an intent (extras or a link, as another app would call it up). */
    public CallUpActivity launch(Intent intent) {
        return push(Robolectric.buildActivity(CallUpActivity.class, intent.setClass(app, CallUpActivity.class)));
    }

    /** Waits until the app starts a screen of this class and creates it on top of the stack. */
    public <A extends Activity> A next(Class<A> cls) {
        Intent[] found = new Intent[1];
        idleUntil(cls.getSimpleName() + " started", () -> {
            collectStarted();
            for (Intent i : started) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    started.remove(i);
                    return true;
                }
            }
            return false;
        });
        // as the system does: the screen below is paused, the new one comes up, then the one below
        // stops (so the app never looks as if it went to the background in between)
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.pause();
        A a = push(Robolectric.buildActivity(cls, found[0]));
        if (below != null) below.stop();
        return a;
    }

    /** The intents the app has started since the last call to next() (not yet created). */
    public List<Intent> started() {
        collectStarted();
        return started;
    }

    private void collectStarted() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
    }

    private <A extends Activity> A push(ActivityController<A> c) {
        stack.add(c);
        c.setup();
        idle(10);
        return c.get();
    }

    /** Pauses, stops and destroys a screen, each step skipped if already done (so its presenter leaves ConfManager). */
    private static void end(ActivityController<? extends Activity> c) {
        for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
            try {
                step.run();
            } catch (RuntimeException ignored) {
                // that step was done already
            }
        }
    }

    /** Pops finished screens: each is destroyed and the one below gets its result and resumes. */
    private void pollFinished() {
        for (int i = stack.size() - 2; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) end(stack.remove(i)); // finished under others
        }
        while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Activity a = done.get();
            done.pause();
            try {
                if (!stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    shadowOf(below.get()).receiveResult(done.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    below.start().resume();
                }
            } finally {
                end(done); // also when the result ends the app (System.exit)
            }
            idle(10);
        }
    }

    /** Waits until the given screen has finished, then pops it (see top()). */
    public void awaitFinished(Activity a) {
        idleUntil(a.getClass().getSimpleName() + " finished", a::isFinishing);
        top();
    }

    // ---- the app's own paths ----

    /** Splash -> login screen. */
    public LoginActivity openLogin() {
        launch();
        return next(LoginActivity.class);
    }

    /** Fills account and password on the login screen and presses login. */
    public static void loginAccount(LoginActivity login, String user, String password) {
        if (login.findViewById(R.id.rl_account).getVisibility() != View.VISIBLE) click(login.findViewById(R.id.tv_type));
        type(login, R.id.et_account, user);
        type(login, R.id.et_password, password);
        click(login.findViewById(R.id.btn_login));
    }

    /** Fills invite code and nickname on the login screen and presses login. */
    public static void loginInvite(LoginActivity login, String code, String nickName) {
        if (login.findViewById(R.id.rl_invite).getVisibility() != View.VISIBLE) click(login.findViewById(R.id.tv_type));
        type(login, R.id.et_code, code);
        type(login, R.id.et_nickname, nickName);
        click(login.findViewById(R.id.btn_login));
    }

    /** Splash -> login -> account login -> hall. */
    public HallActivity toHall(String user, String password) {
        loginAccount(openLogin(), user, password);
        return next(HallActivity.class);
    }

    /** Splash -> login -> invite login -> room. */
    public RoomActivity toRoomByInvite(String code, String nickName) {
        loginInvite(openLogin(), code, nickName);
        return next(RoomActivity.class);
    }

    /** Splash -> login -> hall -> taps the room named roomName (no password) -> room. */
    public RoomActivity toRoom(String user, String password, String roomName) {
        HallActivity hall = toHall(user, password);
        clickRoom(hall, roomName);
        return next(RoomActivity.class);
    }

    /** Taps the hall's grid cell that shows roomName (waits for the list, and for no dialog of the hall over it). */
    public static void clickRoom(HallActivity hall, String roomName) {
        View[] cell = new View[1];
        idleUntil("room " + roomName + " in the hall, uncovered", () -> (cell[0] = findCell(hall, roomName)) != null && !covered(hall));
        click(cell[0]);
    }

    /** Whether a dialog of the screen a shows (it takes the taps meant for the screen). */
    public static boolean covered(Activity a) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (c == a && d.isShowing()) return true;
        }
        return false;
    }

    /** The names shown on the room's four video seats: "[big][small 1][small 2][small 3]". */
    public static String seats(RoomActivity room) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.ml_big_video, R.id.ml_small_one, R.id.ml_small_two, R.id.ml_small_three}) {
            b.append('[');
            texts(room.findViewById(id), b);
            b.append(']');
        }
        return b.toString().replace("\n", "");
    }

    /** The hall grid's cell whose name is roomName, or null. */
    public static View findCell(HallActivity hall, String roomName) {
        return findRow(hall.findViewById(R.id.rv_hall), roomName);
    }

    /** The row of a list that shows text in one of its views (the list laid out first), or null. */
    public static View findRow(android.support.v7.widget.RecyclerView rv, String text) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder b = new StringBuilder("\n");
            texts(rv.getChildAt(i), b);
            if (b.indexOf("\n" + text + "\n") >= 0) return rv.getChildAt(i);
        }
        return null;
    }

    /** Same as findRow. */
    public static View row(android.support.v7.widget.RecyclerView list, String text) {
        return findRow(list, text);
    }

    /** A peer (see peer()) that has entered the room roomId (without password). */
    public Peer peerIn(String user, String password, int roomId) {
        Peer p = peer(user, password);
        org.junit.Assert.assertEquals("peer " + user + " enters " + roomId, 0, p.enter(roomId, ""));
        return p;
    }

    /** A second client in the same meeting server (see Peer). */
    public Peer peer(String user, String password) {
        Peer p = new Peer(this);
        p.login(user, password);
        return p;
    }
}
