/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

public class EncodingParameters {
    public final int maxAudioBitrate;
    public final int maxVideoBitrate;

    public EncodingParameters(int maxAudioBitrate, int maxVideoBitrate) {
        this.maxAudioBitrate = maxAudioBitrate;
        this.maxVideoBitrate = maxVideoBitrate;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EncodingParameters
                && ((EncodingParameters) other).maxAudioBitrate == maxAudioBitrate
                && ((EncodingParameters) other).maxVideoBitrate == maxVideoBitrate;
    }

    @Override
    public int hashCode() {
        return 31 * maxAudioBitrate + maxVideoBitrate;
    }
}
