/*
 * Callbacks that RoomReconnector delivers on the main thread once the backend answers.
 */
package api;

/**
 * What RoomReconnector hands back to the lesson screen.
 */
public interface VideoCallListener {
    void onTokenReceived(String token);

    void onConnectRequested(String roomName);
}
