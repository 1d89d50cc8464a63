/*
 * While this service exists, every headset plug broadcast is handed to
 * VideoCallActivity.setAudioRoute with its "state" extra. The receiver is registered in onCreate
 * and removed in onDestroy, so broadcasts are heard only between the two; the service can't be
 * bound.
 */
package net.evritix.study;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Moves the lesson's audio when a wired headset is plugged in (state 1) or out (state 0).
 */
public class HeadsetMonitoringService extends Service {
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "state" counts as 0.
            VideoCallActivity.setAudioRoute(intent.getIntExtra("state", 0));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
