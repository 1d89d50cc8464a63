/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/** A video track and the renderers that it draws to. */
public abstract class VideoTrack extends Track {
    final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    /** The colour of this track's frames. */
    abstract int frame();

    public void addRenderer(VideoRenderer renderer) {
        if (!renderers.contains(renderer)) {
            renderers.add(renderer);
        }
        // Draws one frame when the renderer is added and never again, where the SDK keeps sending
        // frames.
        renderer.renderFrame(frame());
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public List<VideoRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }
}
