package com.wh2007.media.codec;

/**
 * Listener of the media engine, registered through ConfigApi.setMediaListener.
 */
public interface MediaEventListener {

    /**
     * The current audio level of a user (higher is louder).
     */
    void onVolumeChanged(long userId, int level);
}
