/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import android.content.Context;
import android.hardware.Camera;

/** A device camera; its frames are one colour for the front camera and another for the back one. */
public class CameraCapturer {
    public enum CameraSource { FRONT_CAMERA, BACK_CAMERA }

    private final CameraSource source;

    /**
     * The context is ignored and no camera is opened here, unlike Twilio's capturer, which
     * captures frames from the device camera.
     */
    public CameraCapturer(Context context, CameraSource source) {
        this.source = source;
    }

    /** Whether the device has a camera facing that way. */
    @SuppressWarnings("deprecation")
    public static boolean isSourceAvailable(CameraSource source) {
        int facing = source == CameraSource.FRONT_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    int frame() {
        return source == CameraSource.FRONT_CAMERA ? 0xFF4F7FA8 : 0xFF7FA84F;
    }
}
