/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** This stand-in carries no data tracks, so none is ever published. */
public class RemoteDataTrackPublication extends TrackPublication {
    private RemoteDataTrackPublication() {
        super(null, null);
    }
}
