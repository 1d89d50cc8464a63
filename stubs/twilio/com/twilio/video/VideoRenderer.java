/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** Takes the frames of a video track; a frame of this stand-in is one solid colour. */
public interface VideoRenderer {
    void renderFrame(int color);
}
