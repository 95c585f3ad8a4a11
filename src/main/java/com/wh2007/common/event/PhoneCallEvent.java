package com.wh2007.common.event;

/**
 * Posted by PhoneCallReceiver; the action is the telephony broadcast action
 * (NEW_OUTGOING_CALL or PHONE_STATE).
 */
public class PhoneCallEvent {
    private final String action;

    public PhoneCallEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
