/*
 * When the app's task is removed, disconnects the static VideoCallActivity.room if there is one,
 * then stops itself.
 */
package net.evritix.study;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Disconnects the lesson's video room when the app is swiped away from the recent apps.
 */
public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The room is null until a join, so the check avoids calling disconnect on nothing.
        if (VideoCallActivity.room != null) {
            VideoCallActivity.room.disconnect();
        }
        stopSelf();
    }
}
