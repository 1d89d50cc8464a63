/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends Track {
    private LocalAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        // Ignores the context and opens no microphone, so unlike the SDK it never fails or returns
        // null.
        return new LocalAudioTrack(name, enabled);
    }

    public void enable(boolean enabled) {
        setEnabled(enabled);
    }

    /** No microphone is held by this stand-in, so there is nothing to free. */
    public void release() {
    }
}
