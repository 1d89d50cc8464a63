/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A plain SurfaceView that renders video tracks: it shows the colour of the last frame. */
public class VideoView extends SurfaceView implements VideoRenderer {
    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        // Flips the whole view rather than only the frames drawn in it.
        setScaleX(mirror ? -1 : 1);
    }

    /** A solid frame looks the same at any scale. */
    public void setVideoScaleType(VideoScaleType videoScaleType) {
    }

    @Override
    public void renderFrame(int color) {
        setBackgroundColor(color);
    }
}
