/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

/** An audio codec that a room connection prefers; no media is encoded in this stand-in. */
public abstract class AudioCodec {
}
