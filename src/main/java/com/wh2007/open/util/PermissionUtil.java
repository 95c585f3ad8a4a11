/*
 * Checks whether the current process, by its pid and uid, holds a given permission, as
 * PackageManager.PERMISSION_GRANTED reports.
 */
package com.wh2007.open.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
