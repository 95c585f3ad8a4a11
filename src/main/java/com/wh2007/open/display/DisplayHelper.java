/*
 * Turns the default display's Surface rotation constant into an angle in degrees; it needs
 * AppContext.init to have run.
 */
package com.wh2007.open.display;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.wh2007.open.AppContext;

public final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * The default display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation() {
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0 and any value not listed above both give 0.
            default:
                return 0;
        }
    }
}
