/*
 * Wraps a WebSocket and sends each action as {"action": ..., "data": ...}. The public static
 * instance is how other code reaches the current socket, so it stays null until something sets it.
 */
package helper;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.WebSocket;

/**
 * Sends actions to the lesson's room over the chat socket. The screen makes the instance when the socket
 * opens.
 */
public class SocketMessenger {
    public static SocketMessenger instance;
    private final WebSocket socket;

    public SocketMessenger(WebSocket socket) {
        this.socket = socket;
    }

    public void send(String action, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("action", action);
            message.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        socket.send(message.toString());
    }
}
