package com.wh2007.meeting.event;

/**
 * Audio mode/route report. enabled is true when the audio route actually changed (posted by the
 * route helper's owner), false for a request such as the mic switch (mode 4) from the settings.
 */
public class AudioModeEvent {
    private final int mode;
    private final int route;
    private final boolean enabled;

    public AudioModeEvent(int mode, int route, boolean enabled) {
        this.mode = mode;
        this.route = route;
        this.enabled = enabled;
    }

    /**
     * The mode is the audio route itself.
     */
    public AudioModeEvent(int mode, boolean enabled) {
        this(mode, mode, enabled);
    }

    public int getMode() {
        return mode;
    }

    public int getRoute() {
        return route;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
