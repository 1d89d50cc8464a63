/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** A named track, enabled or not. A local track tells the rooms that it is published in when that changes. */
public abstract class Track {
    private final String name;
    private boolean enabled;
    LocalParticipant publisher;

    Track(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (publisher != null) {
            publisher.room.toPeers((peer, sender) -> sender.enabledChanged(this));
        }
    }
}
