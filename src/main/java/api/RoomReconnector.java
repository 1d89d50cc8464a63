/*
 * Asks the backend for a video token for an identity and a room, sending no access token, and
 * reports back to the activity, which must implement VideoCallListener. The reconnect flag fixed
 * at construction decides which listener method hears of success.
 */
package api;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Gets a video access token for an identity and a room from the app's backend, and hands it back to the
 * screen on the main thread: onTokenReceived on the first join, onConnectRequested when reconnecting.
 */
public class RoomReconnector {
    private final Activity activity;
    private final VideoCallListener listener;
    private final boolean reconnect;

    public RoomReconnector(Activity activity, boolean reconnect) {
        this.activity = activity;
        this.listener = (VideoCallListener) activity;
        this.reconnect = reconnect;
    }

    public void connect(String identity, final String roomName) {
        JSONObject body = SessionClient.json("identity", identity, "room", roomName);
        SessionClient.post(activity, "video/token", null, body, new SessionClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // When reconnecting only the room name is passed on and the returned token goes
                // unused; on a first join the token goes on, or an empty string if the answer has
                // no "token".
                if (reconnect) {
                    listener.onConnectRequested(roomName);
                } else {
                    listener.onTokenReceived(result.optString("token"));
                }
            }
        });
    }
}
