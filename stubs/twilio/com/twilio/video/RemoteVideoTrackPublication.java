/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

public class RemoteVideoTrackPublication extends TrackPublication {
    RemoteVideoTrackPublication(RemoteVideoTrack track, Track source) {
        super(track, source);
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return (RemoteVideoTrack) track;
    }
}
