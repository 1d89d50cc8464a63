/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private final CameraCapturer capturer;

    private LocalVideoTrack(String name, boolean enabled, CameraCapturer capturer) {
        super(name, enabled);
        this.capturer = capturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, CameraCapturer capturer, String name) {
        // Ignores the context and starts no camera; the frames are the capturer's colour.
        return new LocalVideoTrack(name, enabled, capturer);
    }

    public void enable(boolean enabled) {
        setEnabled(enabled);
    }

    /** Stops the camera: the track draws no more. */
    public void release() {
        renderers.clear();
    }

    @Override
    int frame() {
        return capturer.frame();
    }
}
