/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import java.nio.ByteBuffer;

/** A data track; this stand-in carries none, so none is ever subscribed and no message arrives. */
public class RemoteDataTrack extends Track {
    private RemoteDataTrack(String name) {
        super(name, true);
    }

    public void setListener(Listener listener) {
    }

    public interface Listener {
        void onMessage(RemoteDataTrack remoteDataTrack, String message);

        void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer message);
    }
}
