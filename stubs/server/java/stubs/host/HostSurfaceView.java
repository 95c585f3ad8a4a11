/*
 * Stand-in for the host's window system as far as SurfaceView goes (Robolectric creates no
 * surfaces): a SurfaceView's surface exists while the view is attached to a window, visible and
 * laid out, as on a device. Its holder's callbacks hear surfaceCreated, then surfaceChanged with
 * the view's size (again on every resize), and surfaceDestroyed when it goes (hidden, detached).
 * The surface itself stays Robolectric's (no pixels). Registered for every test and the launcher
 * in src/test/resources/robolectric.properties.
 */
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    private boolean attached, created, listening;
    private int width, height;

    @Implementation
    protected void onAttachedToWindow() {
        attached = true;
        if (!listening) {
            listening = true;
            realView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> update());
        }
        realView.post(this::update);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        attached = false;
        update();
        reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    @Implementation
    protected void setVisibility(int visibility) {
        reflector(SurfaceViewReflector.class, realView).setVisibility(visibility);
        update();
    }

    private void update() {
        SurfaceHolder holder = getFakeSurfaceHolder();
        boolean want = attached && realView.getVisibility() == View.VISIBLE
                && realView.getWidth() > 0 && realView.getHeight() > 0;
        if (want && !created) {
            created = true;
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceCreated(holder);
            }
        }
        if (want && (width != realView.getWidth() || height != realView.getHeight())) {
            width = realView.getWidth();
            height = realView.getHeight();
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            }
        }
        if (!want && created) {
            created = false;
            width = height = 0;
            for (SurfaceHolder.Callback cb : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void setVisibility(int visibility);
    }
}
