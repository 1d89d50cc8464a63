/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** A track that a remote participant publishes, with the track that this side is subscribed to. */
public abstract class TrackPublication {
    private static int published;
    /**
     * SIDs here are MT followed by a counter for this process, not ones assigned by a server.
     */
    private final String sid = "MT" + (++published);
    final Track track;
    final Track source;
    boolean subscribed = true;

    TrackPublication(Track track, Track source) {
        this.track = track;
        this.source = source;
    }

    public String getTrackSid() {
        return sid;
    }

    public String getTrackName() {
        return track.getName();
    }

    public boolean isTrackEnabled() {
        return track.isEnabled();
    }

    public boolean isTrackSubscribed() {
        return subscribed;
    }
}
