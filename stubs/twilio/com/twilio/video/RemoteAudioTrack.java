/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** The other side's view of a published audio track; it is always played here. */
public class RemoteAudioTrack extends Track {
    private final Track source;

    RemoteAudioTrack(Track source) {
        super(source.getName(), source.isEnabled());
        this.source = source;
    }

    @Override
    public boolean isEnabled() {
        return source.isEnabled();
    }

    public boolean isPlaybackEnabled() {
        return true;
    }
}
