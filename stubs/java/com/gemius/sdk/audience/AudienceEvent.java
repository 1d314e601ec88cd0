/*
 * Stand-in for the Gemius audience SDK, which no registry here serves. It accepts the settings
 * and the events and keeps the events in memory; it sends nothing. sendEvent() records the event in sent().
 */
package com.gemius.sdk.audience;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudienceEvent extends BaseEvent {
    private static final List<AudienceEvent> sent = new ArrayList<>();

    public AudienceEvent(Context context) {
    }

    public void sendEvent() {
        synchronized (sent) {
            sent.add(this);
        }
    }

    /** The events sent so far in this process. */
    public static List<AudienceEvent> sent() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
