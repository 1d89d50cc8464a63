/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/** This side of a room connection: the tracks that it publishes reach every other connection to the room. */
public class LocalParticipant {
    final Room room;
    final String identity;
    final List<Track> tracks = new ArrayList<>();

    LocalParticipant(Room room, String identity) {
        this.room = room;
        this.identity = identity;
    }

    /**
     * Publishes at once and tells only the peers; this stub has no local listener, where the SDK
     * reports publication through LocalParticipant.Listener.
     */
    public boolean publishTrack(Track track) {
        if (tracks.contains(track)) {
            return false;
        }
        tracks.add(track);
        track.publisher = this;
        room.toPeers((peer, sender) -> sender.subscribe(track));
        return true;
    }

    public boolean unpublishTrack(Track track) {
        if (!tracks.remove(track)) {
            return false;
        }
        track.publisher = null;
        room.toPeers((peer, sender) -> sender.unsubscribe(track));
        return true;
    }

    /** No media is encoded here. */
    public void setEncodingParameters(EncodingParameters encodingParameters) {
    }
}
