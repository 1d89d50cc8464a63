/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * One connection to a room. Rooms are kept in this process by name, so every connection to the same name
 * is a RemoteParticipant to the others. Events reach each side's listeners later on the main thread.
 */
public class Room {
    public enum State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

    private static final Map<String, List<Room>> rooms = new HashMap<>();

    private final String name;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Room, RemoteParticipant> remoteParticipants = new LinkedHashMap<>();
    private LocalParticipant localParticipant;
    private State state = State.CONNECTING;

    Room(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        if (state == State.CONNECTED || state == State.RECONNECTING) {
            leave();
            handler.post(() -> listener.onDisconnected(this, null));
        }
    }

    /** The network drops this connection: the others see it leave, and it reports reconnecting with the cause. */
    public void loseConnection(TwilioException cause) {
        leave();
        state = State.RECONNECTING;
        handler.post(() -> listener.onReconnecting(this, cause));
    }

    /** Joins the room as the identity that the access token (a JWT with grants.identity) names. */
    void connect(ConnectOptions options) {
        String identity;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(options.accessToken.split("\\.")[1]),
                    StandardCharsets.UTF_8);
            identity = new JSONObject(payload).getJSONObject("grants").getString("identity");
        } catch (Exception e) {
            state = State.DISCONNECTED;
            handler.post(() -> listener.onConnectFailure(this,
                    new TwilioException(20101, "Invalid Access Token", String.valueOf(e.getMessage()))));
            return;
        }
        localParticipant = new LocalParticipant(this, identity);
        List<Room> connections = rooms.computeIfAbsent(name, key -> new ArrayList<>());
        for (Room peer : connections) {
            RemoteParticipant participant = new RemoteParticipant(peer.localParticipant.identity);
            for (Track track : peer.localParticipant.tracks) {
                participant.subscribe(track);
            }
            remoteParticipants.put(peer, participant);
            peer.remoteParticipants.put(this, new RemoteParticipant(identity));
        }
        connections.add(this);
        // The room is already connected, with its local participant set, when Video.connect
        // returns, where the SDK returns a room that is still connecting; only onConnected waits
        // for the main thread.
        state = State.CONNECTED;
        handler.post(() -> listener.onConnected(this));
        toPeers((peer, sender) -> peer.listener.onParticipantConnected(peer, sender));
        for (Track track : options.tracks) {
            localParticipant.publishTrack(track);
        }
    }

    /** Runs an event on each other connection to this room, with its view of this one, in the order sent. */
    void toPeers(BiConsumer<Room, RemoteParticipant> event) {
        for (Room peer : rooms.get(name)) {
            if (peer != this) {
                peer.handler.post(() -> {
                    RemoteParticipant sender = peer.remoteParticipants.get(this);
                    if (sender != null) {
                        event.accept(peer, sender);
                    }
                });
            }
        }
    }

    private void leave() {
        toPeers((peer, sender) -> {
            peer.remoteParticipants.remove(this);
            peer.listener.onParticipantDisconnected(peer, sender);
        });
        rooms.get(name).remove(this);
        state = State.DISCONNECTED;
    }

    public interface Listener {
        default void onConnectFailure(Room room, TwilioException twilioException) {}
        default void onConnected(Room room) {}
        default void onDisconnected(Room room, TwilioException twilioException) {}
        default void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant) {}
        default void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {}
        default void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {}
        default void onReconnected(Room room) {}
        default void onReconnecting(Room room, TwilioException twilioException) {}
        default void onRecordingStarted(Room room) {}
        default void onRecordingStopped(Room room) {}
    }
}
