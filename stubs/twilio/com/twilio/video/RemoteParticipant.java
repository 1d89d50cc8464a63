/*
 * Stand-in for the Twilio Video Android SDK, which needs Android native libraries and Twilio's cloud,
 * neither of which runs here. Only the members that the lesson screen (or this stand-in) calls.
 */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/** Another connection to the same room, as this side sees it; every track that it publishes arrives subscribed. */
public class RemoteParticipant {
    private final String identity;
    private final List<RemoteVideoTrackPublication> videoTracks = new ArrayList<>();
    private final List<RemoteAudioTrackPublication> audioTracks = new ArrayList<>();
    private Listener listener = new Listener() {
    };

    RemoteParticipant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * The list is a copy, so adding to or removing from it changes nothing here.
     */
    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        return new ArrayList<>(videoTracks);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Publication and subscription are reported together in one handler turn, because subscribing
     * never waits or fails here.
     */
    void subscribe(Track source) {
        if (source instanceof VideoTrack) {
            RemoteVideoTrack track = new RemoteVideoTrack((VideoTrack) source);
            RemoteVideoTrackPublication publication = new RemoteVideoTrackPublication(track, source);
            videoTracks.add(publication);
            listener.onVideoTrackPublished(this, publication);
            listener.onVideoTrackSubscribed(this, publication, track);
        } else {
            RemoteAudioTrack track = new RemoteAudioTrack(source);
            RemoteAudioTrackPublication publication = new RemoteAudioTrackPublication(track, source);
            audioTracks.add(publication);
            listener.onAudioTrackPublished(this, publication);
            listener.onAudioTrackSubscribed(this, publication, track);
        }
    }

    void unsubscribe(Track source) {
        RemoteVideoTrackPublication video = find(videoTracks, source);
        RemoteAudioTrackPublication audio = find(audioTracks, source);
        if (video != null) {
            videoTracks.remove(video);
            video.subscribed = false;
            listener.onVideoTrackUnsubscribed(this, video, video.getRemoteVideoTrack());
            listener.onVideoTrackUnpublished(this, video);
        } else if (audio != null) {
            audioTracks.remove(audio);
            audio.subscribed = false;
            listener.onAudioTrackUnsubscribed(this, audio, (RemoteAudioTrack) audio.track);
            listener.onAudioTrackUnpublished(this, audio);
        }
    }

    void enabledChanged(Track source) {
        RemoteVideoTrackPublication video = find(videoTracks, source);
        RemoteAudioTrackPublication audio = find(audioTracks, source);
        if (video != null && source.isEnabled()) {
            listener.onVideoTrackEnabled(this, video);
        } else if (video != null) {
            listener.onVideoTrackDisabled(this, video);
        } else if (audio != null && source.isEnabled()) {
            listener.onAudioTrackEnabled(this, audio);
        } else if (audio != null) {
            listener.onAudioTrackDisabled(this, audio);
        }
    }

    private static <T extends TrackPublication> T find(List<T> publications, Track source) {
        for (T publication : publications) {
            if (publication.source == source) {
                return publication;
            }
        }
        return null;
    }

    /**
     * Of these callbacks, this stub fires only audio and video publishing, subscribing, enabling
     * and their reverses; data, priority, network quality, switching and subscription failure
     * never fire.
     */
    public interface Listener {
        default void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {}
        default void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {}
        default void onAudioTrackPublishPriorityChanged(RemoteParticipant participant, RemoteAudioTrackPublication publication, TrackPriority priority) {}
        default void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication) {}
        default void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track) {}
        default void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication, TwilioException exception) {}
        default void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication) {}
        default void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track) {}
        default void onDataTrackPublishPriorityChanged(RemoteParticipant participant, RemoteDataTrackPublication publication, TrackPriority priority) {}
        default void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {}
        default void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track) {}
        default void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication, TwilioException exception) {}
        default void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {}
        default void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track) {}
        default void onNetworkQualityLevelChanged(RemoteParticipant participant, NetworkQualityLevel level) {}
        default void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {}
        default void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {}
        default void onVideoTrackPublishPriorityChanged(RemoteParticipant participant, RemoteVideoTrackPublication publication, TrackPriority priority) {}
        default void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication) {}
        default void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track) {}
        default void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication, TwilioException exception) {}
        default void onVideoTrackSwitchedOff(RemoteParticipant participant, RemoteVideoTrack track) {}
        default void onVideoTrackSwitchedOn(RemoteParticipant participant, RemoteVideoTrack track) {}
        default void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication) {}
        default void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track) {}
    }
}
