package com.wh2007.meeting.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wh2007.conf.api.ConfigNotifier;
import com.wh2007.conf.manager.ConfManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Another client of the same meeting server, for multi-client tests. The app's ConfManager is a
 * singleton, so the peer is a second instance of the app's own engine: a ConfManager made through
 * its private constructor, whose ConfSession2 is pointed at it (its "manager" field) instead of
 * the app's. The peer calls the same ConfManager methods the app does ({@link #api}), and the
 * engine's callbacks reach a recorder instead of presenters ({@link #await}).
 */
public class Peer {
    /** The peer's own engine proxy: connectAccount, setStringAt, leaveRoom, ... as the app calls them. */
    public final ConfManager api;
    private final Harness harness;
    private final List<Object[]> events = new ArrayList<>();

    Peer(Harness harness) {
        this.harness = harness;
        try {
            Constructor<ConfManager> c = ConfManager.class.getDeclaredConstructor();
            c.setAccessible(true);
            api = c.newInstance();
            api.start();
            Field impl = ConfManager.class.getDeclaredField("impl");
            impl.setAccessible(true);
            Object engine = impl.get(api);
            Field manager = engine.getClass().getDeclaredField("manager");
            manager.setAccessible(true);
            manager.set(engine, api);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        api.addListener((ConfigNotifier) Proxy.newProxyInstance(ConfigNotifier.class.getClassLoader(),
                new Class<?>[]{ConfigNotifier.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    Object[] e = new Object[(args == null ? 0 : args.length) + 1];
                    e[0] = method.getName();
                    if (args != null) System.arraycopy(args, 0, e, 1, args.length);
                    synchronized (events) {
                        events.add(e);
                        events.notifyAll();
                    }
                    return null;
                }));
        harness.peers.add(this);
    }

    /** Account login straight to the meeting server; waits for the login result 0. */
    public void login(String user, String password) {
        String[] hostPort = harness.meetingAddress().split(":");
        api.connectAccount(user, password, hostPort[0], Integer.parseInt(hostPort[1]));
        assertEquals("peer login result", (short) 0, await("onLoginResult", e -> true)[1]);
    }

    /** Enters a room; returns the enter result (0 = in the room). */
    public short enter(int roomId, String password) {
        api.setStringAt(roomId, password);
        return (Short) await("onUserJoinedRoom", e -> (Integer) e[2] == roomId && (Long) e[3] == api.getLocalUserId())[1];
    }

    public void leave() {
        api.leaveRoom();
    }

    public long id() {
        return api.getLocalUserId();
    }

    /**
     * Waits (10 s) for a callback by its ConfigNotifier name whose arguments match; returns
     * {name, args...}. Each recorded callback is handed out once.
     */
    public Object[] await(String callback, Predicate<Object[]> match) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            synchronized (events) {
                for (Object[] e : events) {
                    if (e[0].equals(callback) && match.test(e)) {
                        events.remove(e);
                        return e;
                    }
                }
                if (end - System.currentTimeMillis() <= 0) fail("peer: no " + callback + " among " + names());
            }
            // the main looper runs meanwhile, as on a device (the peer's camera posts to it too)
            Harness.idle(20);
        }
    }

    private List<String> names() {
        List<String> n = new ArrayList<>();
        for (Object[] e : events) n.add(e[0] + Arrays.toString(Arrays.copyOfRange(e, 1, e.length)));
        return n;
    }

    /**
     * Opens the peer's camera (cameraId of the host's, resolution a VideoSize id) with its preview
     * in a small view of the given screen's window (the peer's "screen"); waits for the start result.
     * Returns it (0 = started).
     */
    public short openCamera(android.app.Activity window, int cameraId, int resolution) {
        com.wh2007.base.widget.WHSurfaceView preview = new com.wh2007.base.widget.WHSurfaceView(window);
        window.addContentView(preview, new android.view.ViewGroup.LayoutParams(64, 64));
        Harness.idle(50);
        com.wh2007.hardware.camera.CameraConfig.CameraConfigBuilder b = new com.wh2007.hardware.camera.CameraConfig.CameraConfigBuilder();
        b.setCameraId(cameraId);
        b.setCameraType(0);
        b.setSurfaceView(preview);
        b.setResolution(resolution);
        b.setFps(15);
        int sent = api.openCamera(b.build());
        return sent != 0 ? (short) sent : (Short) await("onCameraChanged", e -> (Integer) e[2] == cameraId)[1];
    }

    public void close() {
        harness.peers.remove(this);
        api.stop();
    }
}
