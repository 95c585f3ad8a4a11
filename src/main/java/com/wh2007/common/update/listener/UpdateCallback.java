package com.wh2007.common.update.listener;

import android.support.annotation.Keep;

/**
 * 更新回调: what the caller of an update check does next.
 */
@Keep
public interface UpdateCallback {
    /**
     * No update to do now (none offered, postponed, or the check failed quietly): go on.
     */
    void onProceed();

    /**
     * The update was accepted (or a silent forced update started): stop what was waiting on it.
     */
    void onCancel();

    /**
     * The check failed with this code; going on is up to the caller.
     */
    void onRetry(int errorCode);

    /**
     * The download failed with this code (≥ 3001); manual is true for a forced update.
     */
    void onUpdateError(int errorCode, boolean manual);

    /**
     * The installer was started; mustUpdate is true for a forced update (the app exits next).
     */
    void onFinished(boolean mustUpdate);
}
