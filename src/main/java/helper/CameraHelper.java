/*
 * Holds a context and a camera source, and builds a new CameraCapturer for that source on each
 * createCapturer call, so every track gets its own capturer.
 */
package helper;

import android.content.Context;

import com.twilio.video.CameraCapturer;

/**
 * Makes capturers for one camera of the device.
 */
public class CameraHelper {
    private final Context context;
    private final CameraCapturer.CameraSource source;

    public CameraHelper(Context context, CameraCapturer.CameraSource source) {
        this.context = context;
        this.source = source;
    }

    public CameraCapturer createCapturer() {
        return new CameraCapturer(context, source);
    }

    public CameraCapturer.CameraSource getSource() {
        return source;
    }
}
