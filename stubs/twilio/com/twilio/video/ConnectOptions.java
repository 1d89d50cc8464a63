/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class ConnectOptions {
    final String accessToken;
    final String roomName;
    final List<Track> tracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        tracks = builder.tracks;
    }

    /** Codecs, encoding and subscription are taken and not used: no media is encoded here, and every track is subscribed. */
    public static class Builder {
        private final String accessToken;
        private String roomName;
        private final List<Track> tracks = new ArrayList<>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            tracks.addAll(audioTracks);
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            tracks.addAll(videoTracks);
            return this;
        }

        public Builder preferAudioCodecs(List<AudioCodec> audioCodecs) {
            return this;
        }

        public Builder preferVideoCodecs(List<VideoCodec> videoCodecs) {
            return this;
        }

        public Builder encodingParameters(EncodingParameters encodingParameters) {
            return this;
        }

        public Builder enableAutomaticSubscription(boolean enable) {
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
