/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** The other side's view of a published video track: the publisher's frames and enabling, its own renderers. */
public class RemoteVideoTrack extends VideoTrack {
    private final VideoTrack source;

    RemoteVideoTrack(VideoTrack source) {
        super(source.getName(), source.isEnabled());
        this.source = source;
    }

    @Override
    public boolean isEnabled() {
        return source.isEnabled();
    }

    @Override
    int frame() {
        return source.frame();
    }
}
