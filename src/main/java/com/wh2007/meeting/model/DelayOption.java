/*
 * Pairs a delay in seconds with whether it is the chosen entry. Its label comes from
 * MeetingFormatter, so the picker and toString show the same text.
 */
package com.wh2007.meeting.model;

import com.wh2007.meeting.util.MeetingFormatter;

import java.io.Serializable;

/**
 * One round-robin interval in seconds, as shown in the delay picker.
 */
public class DelayOption implements Serializable {

    private long delay;
    private boolean select;

    public DelayOption(long delay, boolean select) {
        this.delay = delay;
        this.select = select;
    }

    public long getDelay() {
        return delay;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * Only this flag changes after construction; the delay stays fixed.
     */
    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getPickerViewText() {
        return MeetingFormatter.formatDuration(delay);
    }

    /**
     * Returns the formatted duration, so a widget that prints the object shows the label instead
     * of the class name.
     */
    @Override
    public String toString() {
        return getPickerViewText();
    }
}
