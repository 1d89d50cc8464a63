/*
 * Runs a one-to-one video lesson screen. It shows the local camera in a waiting view and counts
 * down to the lesson start; on Join it starts a RoomReconnector, and once onTokenReceived supplies
 * a token it connects to the Twilio room named by the lesson's Id and opens a chat WebSocket. Room
 * and participant listeners route each remote video track into teacherView, or, while a track
 * named "screen" is subscribed, into shareScreenView and shareTeacherView. The static room and
 * audioManager, the local tracks and activeRenderer are shared state that onPause, onResume,
 * releaseMedia and onDestroy read and tear down. Chat frames arrive on socket threads and are
 * posted to the main looper before the list changes, and leaving goes through
 * RoomExitHandler.exitRoom with this activity as its callback.
 */
package net.evritix.study;

import api.LessonEndRequester;
import api.RoomReconnector;
import api.SessionClient;
import api.VideoCallListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helper.CameraHelper;
import helper.CountTimeHelper;
import helper.RoomExitHandler;
import helper.SocketMessenger;
import helper.ViewSizeHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.twilio.video.AudioCodec;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.EncodingParameters;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.NetworkQualityLevel;
import com.twilio.video.OpusCodec;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TrackPriority;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoCodec;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;
import com.twilio.video.Vp8Codec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import adapter.ChatAdapter;
import model.ChatMessage;

/**
 * None of onTokenReceived, onConnectRequested, onExitRequested, onFinishRequested,
 * onRoomOutRequested or onRatingSuccess is called from inside this class, so they run only when an
 * outside object holding this activity calls them.
 */
public class VideoCallActivity extends Activity implements VideoCallListener, CountTimeHelper.CountTimeCallback, RoomExitHandler.RoomExitCallback {

    private static final String TAG = "VideoActivity";
    private static final String[] videoCodecNames = {"VP8", "H264", "VP9"};
    private static final String[] audioCodecNames = {"isac", "opus", "PCMA", "PCMU", "G722"};
    /**
     * Static, so one AudioManager is shared by every instance and by the static setAudioRoute; it
     * stays null until onCreate assigns it, so setAudioRoute and hasHeadset must not run before
     * that.
     */
    public static AudioManager audioManager;
    SessionClient sessionClient;
    private RecyclerView chatRecycler;
    private ChatAdapter chatAdapter;
    ChatSocketListener socketListener;
    ArrayList<ChatMessage> chatMessages;
    private ImageView sendButton;
    Request socketRequest;
    private OkHttpClient socketClient;
    WebSocket webSocketConnection;
    EditText messageInput;
    private Button timeButton;
    private CountTimeHelper countTimeHelper;
    private FloatingActionButton showChatButton;
    private LinearLayout chatMessageLayout;
    private RelativeLayout chatLayout;
    private ZoomLinearLayout zoomLayout;
    private TextView countTimeText;
    Timer pingTimer;
    private RoomReconnector reconnector;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabMic;
    private FloatingActionButton fabReconnection;
    private FloatingActionButton fabToggleCamera;
    private FloatingActionButton fabRoomOut;
    String defaultRoomName = "user1-user2";
    /**
     * Static handle to the current room, or null: connectRoom sets it, onDisconnected clears it
     * only when the disconnected room is still this one, and onReconnecting clears it before
     * starting a replacement connection. releaseMedia, onDestroy and onResume all read it.
     */
    public static Room room;
    /**
     * These maps start empty but readIntentExtras replaces them with the intent's maps;
     * lessonData's "Id", "user_id", "start_time" and "end_time" keys drive room names, chat
     * payloads and both timers.
     */
    HashMap<String, String> lessonData = new HashMap<>();
    HashMap<String, String> teacherData = new HashMap<>();
    HashMap<String, String> accountData = new HashMap<>();
    String accessToken = "";
    private VideoView studentView;
    private VideoView teacherView;
    private VideoView waitingCameraView;
    private VideoView shareScreenView;
    private VideoView shareTeacherView;
    private LocalParticipant localParticipant;
    private EncodingParameters encodingParameters;
    private CameraHelper cameraHelper;
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;
    CountDownTimer countDownTimer;
    /**
     * Holds whichever VideoView currently shows the local camera: null until startLocalMedia sets
     * waitingCameraView, then studentView once showLocalPreview or restoreLocalPreview runs.
     * onResume compares it by reference to decide where to rebuild the camera track.
     */
    private VideoRenderer activeRenderer;
    private boolean disconnectRequested;
    /**
     * Set by onTokenReceived just before it calls connectRoom, which builds ConnectOptions from
     * it; onConnectRequested connects with whatever value was stored last.
     */
    private String sessionToken = "";
    private boolean roomJoined = false;
    private boolean chatHidden = true;
    /**
     * Volume stream in force before the activity switched to STREAM_VOICE_CALL; releaseMedia and
     * onDestroy pass it back to setVolumeControlStream.
     */
    private int previousVolumeStream;
    /**
     * Identity of the participant bound most recently; each bindParticipant call overwrites it,
     * and onParticipantLeft ignores departures of anyone else.
     */
    private String remoteIdentity;
    /**
     * Becomes true when the Join button starts the lesson, and from then on the camera toggle
     * hides and shows studentView instead of waitingCameraView. Nothing in this class sets it back
     * to false.
     */
    private boolean lessonJoined = false;

    /**
     * One listener shared by every subscribed data track; text messages are logged as received,
     * while binary messages only produce an empty log line and their bytes are not read.
     */
    RemoteDataTrack.Listener dataTrackListener = new RemoteDataTrack.Listener() {
        @Override
        public void onMessage(RemoteDataTrack remoteDataTrack, String message) {
            Log.i(TAG,message);
        }

        @Override
        public void onMessage(RemoteDataTrack remoteDataTrack, ByteBuffer message) {
            Log.i(TAG, "");
        }
    };

    /**
     * Called from onDataTrackSubscribed, so each newly subscribed data track gets the one shared
     * dataTrackListener.
     */
    private void bindDataTrack(RemoteDataTrack dataTrack) {
        dataTrack.setListener(dataTrackListener);
    }
    /**
     * Records the participant's identity, shows its first video track in teacherView when that
     * track is already subscribed, and attaches a fresh listener for later track events. Tracks
     * that are not yet subscribed are picked up later by onVideoTrackSubscribed; only index 0 is
     * checked here, so a second video track already subscribed at bind time is not rendered by
     * this method.
     */
    @SuppressLint("SetTextI18n")
    private void bindParticipant(RemoteParticipant participant) {

        remoteIdentity = participant.getIdentity();

        if (participant.getRemoteVideoTracks().size() > 0) {
            RemoteVideoTrackPublication remoteVideoTrackPublication =
                    participant.getRemoteVideoTracks().get(0);

            if (remoteVideoTrackPublication.isTrackSubscribed()) {
                showTeacherVideo(remoteVideoTrackPublication.getRemoteVideoTrack());
            }
        }
        participant.setListener(createParticipantListener());
    }

    /**
     * Attaches the remote track to teacherView and then calls showLocalPreview, so the first
     * remote video shown also moves the local camera out of waitingCameraView into studentView.
     */
    private void showTeacherVideo(VideoTrack videoTrack){
        Log.e("TAG", "rung to setview");
        teacherView.setVisibility(View.VISIBLE);
        videoTrack.addRenderer(teacherView);
        showLocalPreview();
    }

    /**
     * Renders a shared screen at twice the screen width, with a height of 0.5625 of that width,
     * and offsets it from the top by the screen height minus half the view height, halved;
     * zoomLayout.reset runs after the size is set.
     */
    private void showScreenShare(VideoTrack videoTrack) {
        shareScreenView.setVisibility(View.VISIBLE);
        videoTrack.addRenderer(shareScreenView);
        shareScreenView.setVideoScaleType(VideoScaleType.ASPECT_FIT);
        Size size = ViewSizeHelper.getScreenSize(this);
        ViewGroup.LayoutParams layoutParams = shareScreenView.getLayoutParams();
        layoutParams.width = size.getWidth() * 2;
        // Example: a 1080 x 1920 screen gives width 2160 and height ceil(2160 * 0.5625) = 1215.
        layoutParams.height = (int) Math.ceil(layoutParams.width * 0.5625);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) shareScreenView.getLayoutParams();
        // Continuing the example, topMargin = ceil((1920 - 1215 * 0.5) / 2) = ceil(656.25) = 657.
        // The MarginLayoutParams cast requires the parent layout to supply margin-capable params,
        // or it throws ClassCastException.
        marginLayoutParams.topMargin = (int)Math.ceil(
                (size.getHeight() - layoutParams.height * 0.5) / 2
        );
        zoomLayout.reset();
    }

    /**
     * Used while a screen share is subscribed, for the participant's other video tracks, which
     * then render in shareTeacherView instead of teacherView.
     */
    private void showShareTeacher(VideoTrack videoTrack) {
        shareTeacherView.setVisibility(View.VISIBLE);
        videoTrack.addRenderer(shareTeacherView);
    }

    /**
     * True only when both CAMERA and RECORD_AUDIO are granted; onCreate uses it to choose between
     * requesting permissions and starting local media, and onResume checks it too.
     */
    private boolean hasMediaPermissions() {
        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultCamera == PackageManager.PERMISSION_GRANTED && resultAudio == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Joins the room named roomName with whichever local tracks exist at the time; a track still
     * null is left out of ConnectOptions. Opus and VP8 are the single preferred codecs, automatic
     * subscription makes remote tracks arrive through the subscribe callbacks, and the returned
     * Room goes into the static room at once, before onConnected fires.
     */
    private void connectRoom(String roomName) {

        ConnectOptions.Builder connectOptionsBuilder = new ConnectOptions.Builder(sessionToken)
                .roomName(roomName);

        if (localAudioTrack != null) {
            connectOptionsBuilder
                    .audioTracks(Collections.singletonList(localAudioTrack));
        }

        if (localVideoTrack != null) {
            connectOptionsBuilder
                    .videoTracks(Collections.singletonList(localVideoTrack));
        }
        connectOptionsBuilder.preferAudioCodecs(Collections.singletonList(preferredAudioCodec()));
        connectOptionsBuilder.preferVideoCodecs(Collections.singletonList(preferredVideoCodec()));

        // The parameters built here are also kept in the field so onResume can tell whether newly
        // built parameters differ before applying them.
        connectOptionsBuilder.encodingParameters(encodingParameters = buildEncodingParameters());
        connectOptionsBuilder.enableAutomaticSubscription(true);
        room = Video.connect(this, connectOptionsBuilder.build(), createRoomListener());
    }
    /**
     * This moves the camera from the waiting view into studentView. Without a local video track
     * nothing is moved.
     */
    private void showLocalPreview() {
        if (localVideoTrack == null) {
            return;
        }
        localVideoTrack.removeRenderer(waitingCameraView);
        teacherView.setVisibility(View.VISIBLE);
        waitingCameraView.setVisibility(View.GONE);
        studentView.setVisibility(View.VISIBLE);
        // setZOrderOnTop places this view's surface above the window's other surfaces, so
        // studentView stays visible over teacherView.
        studentView.setZOrderOnTop(true);
        studentView.setMirror(true);
        localVideoTrack.addRenderer(studentView);
        activeRenderer = studentView;
    }
    /**
     * Creates the microphone and camera tracks and shows the camera in waitingCameraView while no
     * remote video is shown; studentView stays hidden until showLocalPreview moves the preview. It
     * is called only from onCreate and onRequestPermissionsResult, both times after both
     * permissions are granted and only when the lesson has an end_time.
     */
    private void startLocalMedia() {
        studentView.setVisibility(View.GONE);
        localAudioTrack = LocalAudioTrack.create(this, true, "mic");
        // cameraHelper keeps the chosen source, which restoreLocalPreview reads for mirroring, so
        // it must be set before that method runs.
        cameraHelper = new CameraHelper(this, pickCameraSource());
        localVideoTrack = LocalVideoTrack.create(this, true, cameraHelper.createCapturer(), "camera");
        waitingCameraView.setMirror(true);
        localVideoTrack.addRenderer(waitingCameraView);
        activeRenderer = waitingCameraView;
        // The current stream is saved before it is changed, so releaseMedia and onDestroy can put
        // it back.
        previousVolumeStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
    private AudioCodec preferredAudioCodec() {
        return new OpusCodec();
    }
    /**
     * Falls back to the back camera when no front camera is available; the chosen source later
     * decides mirroring in restoreLocalPreview.
     */
    private CameraCapturer.CameraSource pickCameraSource() {
        boolean cameraAvailable = CameraCapturer.isSourceAvailable(CameraCapturer.CameraSource.FRONT_CAMERA);
        return cameraAvailable ? CameraCapturer.CameraSource.FRONT_CAMERA : CameraCapturer.CameraSource.BACK_CAMERA;
    }
    /**
     * Both bitrate arguments are 0. Each call returns a new instance, and connectRoom and onResume
     * both take their parameters from here.
     */
    private EncodingParameters buildEncodingParameters() {
        return new EncodingParameters(0, 0);
    }
    private VideoCodec preferredVideoCodec() {
        return new Vp8Codec();
    }
    /**
     * Only wired headphones and wired headsets count; any other output type, or an empty device
     * list, gives false, and the loop stops at the first wired match.
     */
    private boolean hasHeadset() {
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }
        }
        return false;
    }
    /**
     * Puts the local camera back into studentView after the tracked participant leaves. Removing
     * and then adding the renderer leaves studentView attached once whether or not it was attached
     * before; mirroring is on for the front camera and off for the back one, and it needs
     * cameraHelper set by startLocalMedia or onResume.
     */
    private void restoreLocalPreview() {
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(studentView);
            localVideoTrack.addRenderer(studentView);
        }
        activeRenderer = studentView;
        studentView.setMirror(cameraHelper.getSource() == CameraCapturer.CameraSource.FRONT_CAMERA);
    }
    /**
     * Builds one listener per bound participant. Audio events and most data events only log; video
     * events move tracks between teacherView, shareScreenView and shareTeacherView depending on
     * whether a track named "screen" is involved, and a newly subscribed data track gets
     * dataTrackListener.
     */
    @SuppressLint("SetTextI18n")
    private RemoteParticipant.Listener createParticipantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
                Log.e("TAG", "onAudioTrackDisabled");
            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
                Log.e("TAG", "onAudioTrackEnabled");
            }

            @Override
            public void onAudioTrackPublishPriorityChanged(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TrackPriority trackPriority) {
                // This and the other overrides that only call the interface's default method
                // behave as if they were not overridden.
                RemoteParticipant.Listener.super.onAudioTrackPublishPriorityChanged(remoteParticipant, remoteAudioTrackPublication, trackPriority);
            }

            @Override
            public void onAudioTrackPublished(
                                                                                  RemoteParticipant participant, RemoteAudioTrackPublication publication) {
                Log.i(TAG, String.format("onAudioTrackPublished: " +
                                "[RemoteParticipant: identity=%s], " +
                                "[RemoteAudioTrackPublication: sid=%s, enabled=" +
                                "%b, subscribed=%b, name=%s]",
                        participant.getIdentity(),
                        publication.getTrackSid(),
                        publication.isTrackEnabled(),
                        publication.isTrackSubscribed(),
                        publication.getTrackName()));
            }

            @Override
            public void onAudioTrackSubscribed(
                                                                                   RemoteParticipant participant,
                                                                                   RemoteAudioTrackPublication remoteAudioTrackPublication,
                                                                                   RemoteAudioTrack remoteAudioTrack) {
                Log.i(TAG,
                        String.format("onAudioTrackSubscribed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteAudioTrack: enabled=%b, " +
                                        "playbackEnabled=%b, name=%s]",
                                participant.getIdentity(),
                                remoteAudioTrack.isEnabled(),
                                remoteAudioTrack.isPlaybackEnabled(),
                                remoteAudioTrack.getName()));
            }

            @Override
            public void onAudioTrackSubscriptionFailed(
                                                                                           RemoteParticipant participant,
                                                                                           RemoteAudioTrackPublication remoteAudioTrackPublication,
                                                                                           TwilioException twilioException) {
                Log.i(TAG,
                        String.format("onAudioTrackSubscriptionFailed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteAudioTrackPublication: sid=%s, name=%s]" +
                                        "[TwilioException: code=%d, message=%s]",
                                participant.getIdentity(),
                                remoteAudioTrackPublication.getTrackSid(),
                                remoteAudioTrackPublication.getTrackName(),
                                twilioException.getCode(),
                                twilioException.getMessage()));
            }

            @Override
            public void onAudioTrackUnpublished(
                    RemoteParticipant participant,
                    RemoteAudioTrackPublication remoteAudioTrackPublication) {
                Log.i(TAG,
                        String.format("onAudioTrackUnpublished: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteAudioTrackPublication: sid=%s, enabled=" +
                                        "%b, subscribed=%b, name=%s]",
                                participant.getIdentity(),
                                remoteAudioTrackPublication.getTrackSid(),
                                remoteAudioTrackPublication.isTrackEnabled(),
                                remoteAudioTrackPublication.isTrackSubscribed(),
                                remoteAudioTrackPublication.getTrackName()));
            }

            @Override
            public void onAudioTrackUnsubscribed(
                    RemoteParticipant participant,
                    RemoteAudioTrackPublication remoteAudioTrackPublication,
                    RemoteAudioTrack remoteAudioTrack) {
                Log.i(TAG,
                        String.format("onAudioTrackUnsubscribed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteAudioTrack: enabled=%b, " +
                                        "playbackEnabled=%b, name=%s]",
                                participant.getIdentity(),
                                remoteAudioTrack.isEnabled(),
                                remoteAudioTrack.isPlaybackEnabled(),
                                remoteAudioTrack.getName()));
            }

            @Override
            public void onDataTrackPublishPriorityChanged(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TrackPriority trackPriority) {
                RemoteParticipant.Listener.super.onDataTrackPublishPriorityChanged(remoteParticipant, remoteDataTrackPublication, trackPriority);
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {
                Log.i(TAG, String.format("onDataTrackPublished: " +
                                "[RemoteParticipant: identity=%s], " +
                                "[RemoteDataTrackPublication: sid=%s, enabled=" +
                                "%b, subscribed=%b, name=%s]",
                        participant.getIdentity(),
                        publication.getTrackSid(),
                        publication.isTrackEnabled(),
                        publication.isTrackSubscribed(),
                        publication.getTrackName()));
            }


            @Override
            public void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
                    Log.i(TAG,
                            String.format("onDataTrackSubscribed: [RemoteParticipant: identity=%s], " +
                                            "[RemoteDataTrack: enabled=%b, name=%s]",
                                    participant.getIdentity(),
                                    remoteDataTrack.isEnabled(),
                                    remoteDataTrack.getName()));
                // Binding follows the log for every subscribed data track, whatever its name, so
                // all of them share one listener.
                bindDataTrack(remoteDataTrack);
            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication, TwilioException twilioException) {
                Log.i(TAG,
                        String.format("onDataTrackSubscriptionFailed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteDataTrackPublication: sid=%s, name=%s]" +
                                        "[TwilioException: code=%d, message=%s]",
                                participant.getIdentity(),
                                publication.getTrackSid(),
                                publication.getTrackName(),
                                twilioException.getCode(),
                                twilioException.getMessage()));
            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {
                Log.i(TAG,
                        String.format("onDataTrackUnpublished: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteDataTrackPublication: sid=%s, enabled=" +
                                        "%b, subscribed=%b, name=%s]",
                                participant.getIdentity(),
                                publication.getTrackSid(),
                                publication.isTrackEnabled(),
                                publication.isTrackSubscribed(),
                                publication.getTrackName()));
            }


            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack remoteDataTrack) {
                Log.i(TAG,
                        String.format("onDataTrackUnsubscribed: [RemoteParticipant: identity=%s], " +
                                        "[RemoteDataTrack: enabled=%b, name=%s]",
                                participant.getIdentity(),
                                remoteDataTrack.isEnabled(),
                                remoteDataTrack.getName()));
            }

            @Override
            public void onNetworkQualityLevelChanged(RemoteParticipant remoteParticipant, NetworkQualityLevel networkQualityLevel) {
                RemoteParticipant.Listener.super.onNetworkQualityLevelChanged(remoteParticipant, networkQualityLevel);
            }

            // The view hidden depends on the participant's whole set of tracks, not on the
            // publication passed in: with one "screen" track and one camera track, disabling
            // either hides shareTeacherView; with only a camera track, teacherView is hidden.
            @Override
            public void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.e("TAG", "onVideoTrackDisabled");
                    // An odd number of "screen" tracks selects the shared view.
                    boolean shouldDisplaySharedTrack = false;
                    for (RemoteVideoTrackPublication publication : participant.getRemoteVideoTracks()) {
                        if (publication.getRemoteVideoTrack().getName().equals("screen")) {
                            shouldDisplaySharedTrack = !shouldDisplaySharedTrack;
                        }
                    }
                    if (shouldDisplaySharedTrack) {
                        shareTeacherView.setVisibility(View.GONE);
                    }
                    else { teacherView.setVisibility(View.GONE); }
            }

            // Uses the same parity count as onVideoTrackDisabled to decide whether
            // shareTeacherView or teacherView is made visible again; the renderers attached to
            // those views are left as they were.
            @Override
            public void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.e("TAG", "onVideoTrackEnabled");
                // An odd number of "screen" tracks selects the shared view.
                boolean shouldDisplaySharedTrack = false;
                for (RemoteVideoTrackPublication publication : participant.getRemoteVideoTracks()) {

                    if (publication.getRemoteVideoTrack().getName().equals("screen")) {
                        shouldDisplaySharedTrack = !shouldDisplaySharedTrack;
                    }
                }
                if (shouldDisplaySharedTrack) {
                    shareTeacherView.setVisibility(View.VISIBLE);
                }
                else {teacherView.setVisibility(View.VISIBLE);}
            }

            @Override
            public void onVideoTrackPublishPriorityChanged(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TrackPriority trackPriority) {
                RemoteParticipant.Listener.super.onVideoTrackPublishPriorityChanged(remoteParticipant, remoteVideoTrackPublication, trackPriority);
            }

            @Override
            public void onVideoTrackPublished(
                                                                                  RemoteParticipant participant,
                                                                                  RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.i(TAG, String.format("onVideoTrackPublished: " +
                                "[RemoteParticipant: identity=%s], " +
                                "[RemoteVideoTrackPublication: sid=%s, enabled=" +
                                "%b, subscribed=%b, name=%s]",
                        participant.getIdentity(),
                        remoteVideoTrackPublication.getTrackSid(),
                        remoteVideoTrackPublication.isTrackEnabled(),
                        remoteVideoTrackPublication.isTrackSubscribed(),
                        remoteVideoTrackPublication.getTrackName()));
            }

            @Override
            public void onVideoTrackSubscribed(
                                                                                   RemoteParticipant participant,
                                                                                   RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                                                   RemoteVideoTrack remoteVideoTrack) {
                Log.i(TAG,
                        String.format("onVideoTrackSubscribed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteVideoTrack: enabled=%b, name=%s]",

                                participant.getIdentity(),
                                remoteVideoTrack.isEnabled(),
                                remoteVideoTrack.getName()));
                // A new "screen" track re-lays out every video the participant has: screen tracks
                // go to shareScreenView and all others to shareTeacherView, and teacherView is
                // hidden only once the loop finishes. If anything in the loop throws, the error is
                // logged, views already assigned keep their tracks and teacherView stays as it
                // was.
                if (remoteVideoTrack.getName().equals("screen")) {
                    List<RemoteVideoTrackPublication> currentTracks = participant.getRemoteVideoTracks();
                    try {
                        for (RemoteVideoTrackPublication publication: currentTracks) {
                            VideoTrack videoTrack = publication.getRemoteVideoTrack();
                            if (videoTrack.getName().equals("screen")) {
                                showScreenShare(videoTrack);
                            }
                            else {
                                showShareTeacher(videoTrack);
                            }
                        }
                        teacherView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.e(TAG, "video subscribed failed");
                    }
                }
                else {
                    // Any non-screen track goes to teacherView and both share views are hidden;
                    // their renderers stay attached to whatever tracks they had.
                    showTeacherVideo(remoteVideoTrack);
                    shareScreenView.setVisibility(View.GONE);
                    shareTeacherView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onVideoTrackSubscriptionFailed(
                                                                                           RemoteParticipant participant,
                                                                                           RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                                                           TwilioException twilioException) {
                Log.e("TAG", "onVideoTrackSubscriptionFailed");
                Log.i(TAG,
                        String.format("onVideoTrackSubscriptionFailed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteVideoTrackPublication: sid=%s, name=%s]" +
                                        "[TwilioException: code=%d, message=%s]",
                                participant.getIdentity(),
                                remoteVideoTrackPublication.getTrackSid(),
                                remoteVideoTrackPublication.getTrackName(),
                                twilioException.getCode(),
                                twilioException.getMessage()));
            }

            @Override
            public void onVideoTrackSwitchedOff(RemoteParticipant remoteParticipant, RemoteVideoTrack remoteVideoTrack) {
                RemoteParticipant.Listener.super.onVideoTrackSwitchedOff(remoteParticipant, remoteVideoTrack);
            }

            @Override
            public void onVideoTrackSwitchedOn(RemoteParticipant remoteParticipant, RemoteVideoTrack remoteVideoTrack) {
                RemoteParticipant.Listener.super.onVideoTrackSwitchedOn(remoteParticipant, remoteVideoTrack);
            }

            @Override
            public void onVideoTrackUnpublished(
                                                                                    RemoteParticipant participant,
                                                                                    RemoteVideoTrackPublication remoteVideoTrackPublication) {
                Log.i(TAG,
                        String.format("onVideoTrackUnpublished: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteVideoTrackPublication: sid=%s, enabled=" +
                                        "%b, subscribed=%b, name=%s]",
                                participant.getIdentity(),
                                remoteVideoTrackPublication.getTrackSid(),
                                remoteVideoTrackPublication.isTrackEnabled(),
                                remoteVideoTrackPublication.isTrackSubscribed(),
                                remoteVideoTrackPublication.getTrackName()));
            }

            @Override
            public void onVideoTrackUnsubscribed(
                                                                                     RemoteParticipant participant,
                                                                                     RemoteVideoTrackPublication remoteVideoTrackPublication,
                                                                                     RemoteVideoTrack remoteVideoTrack) {
                Log.e("TAG", "onVideoTrackUnsubscribed");
                Log.i(TAG,
                        String.format("onVideoTrackUnsubscribed: " +
                                        "[RemoteParticipant: identity=%s], " +
                                        "[RemoteVideoTrack: enabled=%b, name=%s]",
                                participant.getIdentity(),
                                remoteVideoTrack.isEnabled(),
                                remoteVideoTrack.getName()));

                // When the screen track goes away its renderer is removed, and each remaining
                // non-screen track is detached from shareTeacherView and given back to teacherView
                // through showTeacherVideo. On an exception both share views are hidden so the
                // screen layout is not left on show, and teacherView is left however far the loop
                // got.
                if (remoteVideoTrack.getName().equals("screen")) {
                    removeScreenShare(remoteVideoTrack);
                    List<RemoteVideoTrackPublication> currentTracks = participant.getRemoteVideoTracks();
                    try {
                        for (RemoteVideoTrackPublication publication: currentTracks) {
                            VideoTrack videoTrack = publication.getRemoteVideoTrack();
                            if (!videoTrack.getName().equals("screen")) {
                                removeShareTeacher(videoTrack);
                                showTeacherVideo(videoTrack);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        shareTeacherView.setVisibility(View.GONE);
                        shareScreenView.setVisibility(View.GONE);
                    }

                }
                else {
                    // A non-screen track leaving only clears teacherView; shareTeacherView is not
                    // touched here.
                    removeTeacherVideo(remoteVideoTrack);
                }
            }
        };
    }

    /**
     * Detaches teacherView from the given track and hides it; used when a camera track is
     * unsubscribed and when the tracked participant leaves.
     */
    private void removeTeacherVideo(VideoTrack videoTrack) {
        Log.e("TAG", "remove view from .....");
        videoTrack.removeRenderer(teacherView);
        teacherView.setVisibility(View.GONE);
    }

    /**
     * Reacts only to the participant recorded last in remoteIdentity. If that participant's first
     * video track is still subscribed it is removed from teacherView, and the local preview is
     * re-attached to studentView in either case.
     */
    @SuppressLint("SetTextI18n")
    private void onParticipantLeft(RemoteParticipant participant) {
        Log.e("TAG", remoteIdentity);
        Log.e("TAG", participant.getIdentity());
        // With several participants bound, only the one bound last can clear teacherView;
        // departures of any other identity return here.
        if (!participant.getIdentity().equals(remoteIdentity)) {
            Log.e("TAG", "IS TRACK khac");

            return;
        }
        if (!participant.getRemoteVideoTracks().isEmpty()) {
            Log.e("TAG", "NOT EMPTY");
            RemoteVideoTrackPublication remoteVideoTrackPublication =
                    participant.getRemoteVideoTracks().get(0);


            if (remoteVideoTrackPublication.isTrackSubscribed()) {
                Log.e("TAG", "IS TRACK");
                removeTeacherVideo(remoteVideoTrackPublication.getRemoteVideoTrack());
            }
        }
        // Runs even when no remote video track was removed, so the local preview is restored on
        // every matching departure.
        restoreLocalPreview();
    }

    private void removeScreenShare(VideoTrack videoTrack) {
        Log.e("TAG", "remove view from .....");
        videoTrack.removeRenderer(shareScreenView);
        shareScreenView.setVisibility(View.GONE);
    }

    private void removeShareTeacher(VideoTrack videoTrack) {
        videoTrack.removeRenderer(shareTeacherView);
        shareTeacherView.setVisibility(View.GONE);
    }

    /**
     * Asks for CAMERA and RECORD_AUDIO together with request code 1, the code
     * onRequestPermissionsResult checks. Both branches make the same request; the rationale branch
     * only shows a toast first.
     */
    private void requestMediaPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, "Please accept permissons", Toast.LENGTH_LONG).show();
            ActivityCompat
                    .requestPermissions(
                            VideoCallActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                            1
                    );
        } else {
            ActivityCompat
                    .requestPermissions(
                            VideoCallActivity.this,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                            1
                    );
        }
    }

    /**
     * Connecting stores the local participant and binds the first remote participant, arrivals are
     * bound and departures passed to onParticipantLeft. For the two listed reconnection error
     * codes the room is dropped and a fresh RoomReconnector connection is started; every other
     * event only logs or defers to the interface default.
     */
    @SuppressLint("SetTextI18n")
    private Room.Listener createRoomListener() {
        return new Room.Listener() {
            @Override
            public void onConnectFailure(Room room, TwilioException e) { Log.e(TAG, "Connect fail");}
            @Override
            public void onConnected(Room room) {
                // localParticipant is what onPause and onResume use to unpublish and republish the
                // local tracks.
                localParticipant = room.getLocalParticipant();
                for (RemoteParticipant participant : room.getRemoteParticipants()) {
                    VideoCallActivity.this.bindParticipant(participant);
                    // The break means only one participant already in the room is bound on
                    // connect; any others get no listener from here.
                    break;
                }
            }
            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // A room that has been replaced by a reconnection leaves the new one in place.
                if (VideoCallActivity.room == room) {
                    localParticipant = null;
                    VideoCallActivity.room = null;
                }
            }
            @Override
            public void onDominantSpeakerChanged(Room room, RemoteParticipant remoteParticipant) {
                Room.Listener.super.onDominantSpeakerChanged(room, remoteParticipant);
            }
            @Override
            public void onParticipantConnected(Room room, RemoteParticipant participant) {
                VideoCallActivity.this.bindParticipant(participant);
            }
            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant participant) {
                VideoCallActivity.this.onParticipantLeft(participant);
            }
            @Override
            public void onReconnected(Room room) {
                Log.e(TAG, "Reconected");
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
                Log.e(TAG, "Reconnecting");
                Log.e(TAG,""+twilioException.getCode());
                Log.e(TAG, twilioException.getExplanation());
                // Only these two codes trigger a rebuilt connection; for any other code this
                // method only logs. The new RoomReconnector is created with true, where the Join
                // handler uses false, and connects with the same user_id and lesson Id.
                if((twilioException.getCode() == 20104) || (twilioException.getCode() == 53002)){
                    // The room being replaced is disconnected and the static room is cleared before
                    // reconnecting, so releaseMedia and onResume do not act on it.
                    room.disconnect();
                    VideoCallActivity.room = null;
                    reconnector = new RoomReconnector(VideoCallActivity.this, true);
                    String user_id = lessonData.get("user_id");
                    String roomName = lessonData.get("Id");
                    reconnector.connect(user_id, roomName);
                }
            }

            @Override
            public void onRecordingStarted(Room room) {
                Log.d(TAG, "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                Log.d(TAG, "onRecordingStopped");
            }
        };
    }
    /**
     * Jumps to the last item, then, after the pending layout, switches the layout manager to stack
     * from the end once that item has a view. It needs a LinearLayoutManager and an adapter, as
     * setupChatList provides.
     */
    private void scrollToBottom(final RecyclerView recyclerView) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // With an empty adapter lastItem would be -1; the chat caller adds a message before
        // calling, so it is at least 0 there.
        final int lastItem = recyclerView.getAdapter().getItemCount() - 1;
        layoutManager.scrollToPositionWithOffset(lastItem,0);
        // The posted runnable runs after the layout pass, so findViewByPosition can find the item;
        // if the item still has no view, stack-from-end is left unchanged.
        recyclerView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        View lastChildView = layoutManager.findViewByPosition(lastItem);

                        if (lastChildView != null) {
                            layoutManager.setStackFromEnd(true);
                        }
                    }
                });
    }
    /**
     * 0 routes audio to the speakerphone and any other value to the wired headset. Static and
     * reading the static audioManager, it works only after some instance's onCreate has set it.
     */
    public static void setAudioRoute(int audioRoute){
        Log.e("TAG", ""+audioRoute);
        if(audioRoute == 0) {
            audioManager.setWiredHeadsetOn(false);
            audioManager.setSpeakerphoneOn(true);
        }else {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setWiredHeadsetOn(true);
        }
    }
    /**
     * Sends one chat message as JSON with the sender under "Id", the lesson Id as "roomId", the
     * trimmed input as "content" and the account avatar, and clears the input only after send
     * returns. If a put throws, nothing is sent and the input keeps its text. The message is not
     * added to chatMessages here; only incoming "sendMessage" frames fill the list.
     */
    private void sendChatMessage() {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "sendMessage");
            object.put("Id", lessonData.get("user_id"));
            object.put("roomId", lessonData.get("Id"));
            object.put("content", messageInput.getText().toString().trim());
            object.put("avatar", accountData.get("avatar"));
            webSocketConnection.send(object.toString());
            messageInput.setText("");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the three maps and the access token with the launching intent's "lesson",
     * "teacher", "account" and "token" extras through unchecked casts. A missing extra leaves its
     * field null, and lessonData and accountData are dereferenced in onCreate and many callbacks,
     * so those extras must be present.
     */
    public void readIntentExtras() {
        Intent intent = getIntent();
        lessonData = (HashMap<String, String>) intent.getSerializableExtra("lesson");
        teacherData = (HashMap<String, String>) intent.getSerializableExtra("teacher");
        accessToken = intent.getStringExtra("token");
        accountData = (HashMap<String, String>) intent.getSerializableExtra("account");
    }
    /**
     * Leaves without ending the lesson: media and the room are released, pings stop, a
     * "backToBoard" message goes out when SocketMessenger.instance is set
     * (ChatSocketListener.onOpen sets it), and the activity finishes.
     */
    @Override
    public void onExitRequested() {
        this.releaseMedia();
        if(pingTimer != null){
            pingTimer.cancel();
        }
        if(SocketMessenger.instance != null){
            Log.e("data","this is method chancel");
            SocketMessenger.instance.send("backToBoard",null);
        }
        VideoCallActivity.this.finish();
    }
    /**
     * Releases media and asks LessonEndRequester to end the lesson by its Id with the stored
     * access token and username; the activity is not finished here.
     */
    @Override
    public void onFinishRequested() {
        this.releaseMedia();
        new LessonEndRequester(this, accessToken, accountData.get("username")).request(lessonData.get("Id"));
    }
    /**
     * Each call builds a new, empty list and a new adapter, so any chat history shown before is
     * dropped.
     */
    public void setupChatList() {
        chatMessages = new ArrayList<>();
        chatRecycler.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatAdapter(VideoCallActivity.this, chatMessages, lessonData);
        chatRecycler.setAdapter(chatAdapter);
    }
    /**
     * Hands the room-out request to RoomExitHandler with the lesson Id, the session client and
     * this activity as callback, the same call the End button and the room-out dialog make.
     */
    @Override
    public void onRoomOutRequested() {
        RoomExitHandler.exitRoom(this, lessonData.get("Id"), sessionClient, this);
    }
    /**
     * Looks up every view and wires the click handlers. countTimeHelper is created here, so
     * releaseMedia and onDestroy, which cancel it, rely on onCreate having called this first; the
     * handlers read lessonData only when clicked, which lets readIntentExtras run after this.
     */
    public void bindViews(){
        studentView = findViewById(R.id.vvStudent);
        teacherView = findViewById(R.id.vvTeacher);
        shareScreenView = findViewById(R.id.vvShareScreen);
        shareTeacherView = findViewById(R.id.vvShareTeacher);
        sendButton = findViewById(R.id.imgSend);
        countTimeText = findViewById(R.id.tvCountTime30);
        messageInput = findViewById(R.id.edContent);
        showChatButton = findViewById(R.id.imgShowChat);
        chatMessageLayout = findViewById(R.id.rlMessage);
        chatRecycler = findViewById(R.id.rcvChat);
        chatLayout = findViewById(R.id.llChat);
        waitingCameraView = findViewById(R.id.waitingCamera);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs the socket made in onTokenReceived, and blank or whitespace-only
                // text is not sent.
                if (webSocketConnection == null) {
                    return;
                }
                if (messageInput.getText().toString().trim().equals("")) {
                    return;
                }
                Log.e(TAG, "onClick: send"+messageInput.getText().toString().trim());
                sendChatMessage();
            }
        });
        fabMenu = findViewById(R.id.floatingActionMenu);
        fabMic = findViewById(R.id.fabMic);
        fabReconnection = findViewById(R.id.fabReconnection);
        fabToggleCamera = findViewById(R.id.fabToggleCamera);
        fabRoomOut = findViewById(R.id.fabRoomOut);
        timeButton = findViewById(R.id.tvCountTime);
        // CountTimeHelper gets both the time button and countTimeText; startCountdown in this
        // class writes only to timeButton.
        countTimeHelper = new CountTimeHelper(timeButton, countTimeText);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("TAG", "run to here");
                // Only "End" or "END" acts in this first test: it exits through RoomExitHandler
                // and returns, while the empty branch lets every other label fall through to the
                // Join test.
                if(!timeButton.getText().equals("End") && !timeButton.getText().equals("END")){

                }
                else{
                    RoomExitHandler.exitRoom(VideoCallActivity.this, lessonData.get("Id"), sessionClient, VideoCallActivity.this);
                    return;
                }
                // "Join" is the label startCountdown's onFinish sets, so while countdown text such
                // as "8:5" is shown a tap does nothing. end_time must be present, and start_time
                // must parse as a long too or parseLong throws.
                if(timeButton.getText().equals("Join") || timeButton.getText().equals("JOIN")) {
                    if(lessonData.get("end_time") != null ){
                        lessonJoined = true;
                        timeButton.setVisibility(View.GONE);
                        countTimeHelper.start(Long.parseLong(lessonData.get("start_time")),Long.parseLong(lessonData.get("end_time")), VideoCallActivity.this);
                        // socketClient is created here and onTokenReceived opens the chat socket
                        // with it, so a token arriving before Join would find it null.
                        socketClient = new OkHttpClient();
                        // This connection is made with false; onReconnecting builds its
                        // replacement with true.
                        reconnector = new RoomReconnector(VideoCallActivity.this,false);
                        String user_id = lessonData.get("user_id");
                        String roomName = lessonData.get("Id");
                        Log.e("TAG", user_id);
                        Log.e("TAG", roomName);
                        reconnector.connect(user_id, roomName);
                    }
                }
            }
        });
        fabToggleCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Join the preview sits in waitingCameraView and after it in studentView,
                // so lessonJoined chooses which view is hidden or shown along with the track.
                // Nothing happens until startLocalMedia has created the track.
                if(lessonJoined ){
                    if(localVideoTrack == null){
                        return;
                    }
                    if (localVideoTrack.isEnabled()) {
                        studentView.setVisibility(View.GONE);
                        localVideoTrack.enable(false);
                    } else {
                        studentView.setVisibility(View.VISIBLE);
                        localVideoTrack.enable(true);
                    }
                }
                else{
                    if(localVideoTrack == null){
                        return;
                    }
                    if (localVideoTrack.isEnabled()) {
                        waitingCameraView.setVisibility(View.GONE);
                        localVideoTrack.enable(false);
                    } else {
                        waitingCameraView.setVisibility(View.VISIBLE);
                        localVideoTrack.enable(true);
                    }
                }
            }
        });
        // Only the mic track's enabled flag flips, and the icon follows it, showing ic_btn_03_off
        // while disabled. Nothing happens before startLocalMedia creates the track.
        fabMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (localAudioTrack != null) {
                    if (localAudioTrack.isEnabled()) {
                        localAudioTrack.enable(false);
                        fabMic.setImageResource(R.drawable.ic_btn_03_off);
                    } else {
                        localAudioTrack.enable(true);
                        fabMic.setImageResource(R.drawable.ic_btn_03);
                    }
                }
            }
        });

        fabRoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Room-out needs confirmation: OK leads to the same RoomExitHandler.exitRoom call,
                // and Cancel, having no listener, only dismisses the dialog.
                new AlertDialog
                        .Builder(VideoCallActivity.this)
                        .setTitle("Warning")
                        .setMessage("Do you really want to room out?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                RoomExitHandler.exitRoom(VideoCallActivity.this, lessonData.get("Id"), sessionClient, VideoCallActivity.this);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

            }
        });
        showChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // chatHidden is true when the next tap will show the chat layout. It starts true
                // with the layout hidden.
                if(chatHidden){
                    chatHidden = false ;
                    chatLayout.setVisibility(View.VISIBLE);
                }
                else{
                    chatHidden = true;
                    chatLayout.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Connects to the room named by the lesson's Id, as onTokenReceived does, using whatever
     * sessionToken is stored at that point.
     */
    @Override
    public void onConnectRequested(String roomName) {
        connectRoom(lessonData.get("Id"));
    }
    /**
     * Decides after a rating whether the lesson has ended: end_time is in seconds, so it is scaled
     * by 1000 and compared with the current epoch milliseconds. Example: end_time 1000 becomes
     * 1000000 ms; at a current time of 1000000 ms or later the end request is sent, and earlier
     * the activity is left the way onExitRequested leaves it.
     */
    @Override
    public void onRatingSuccess() {
        // Date.getTime is epoch milliseconds whatever zone the Calendar uses, so the GMT zone does
        // not change the comparison.
        Date GMTDate = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        Log.e(TAG,"callBackRatingSuccess: ");
        if(Long.parseLong(lessonData.get("end_time")) * 1000 <= GMTDate.getTime()){
            new LessonEndRequester(VideoCallActivity.this, accessToken, accountData.get("username")).request(lessonData.get("Id"));
            Log.e(TAG,"finish lesson");
        }
        else{
            VideoCallActivity.this.releaseMedia();
            if(pingTimer != null){
                pingTimer.cancel();
            }
            if(SocketMessenger.instance != null){
                Log.e("data","this is method chancel");
                SocketMessenger.instance.send("backToBoard",null);
            }
            VideoCallActivity.this.finish();
        }
    }

    /**
     * Stops the lesson timer, restores the old volume stream, disconnects the room unless it is
     * already disconnected, and releases both local tracks, nulling them so later checks see no
     * track. Callers such as onExitRequested and onRatingSuccess cancel pingTimer themselves.
     */
    public void releaseMedia(){
        countTimeHelper.cancel();
        setVolumeControlStream(previousVolumeStream);
        // The state test skips a room that is already disconnected; for a room still connected,
        // onDisconnected later clears the static room once the disconnect completes.
        if (VideoCallActivity.room != null && VideoCallActivity.room.getState() != Room.State.DISCONNECTED) {
            VideoCallActivity.room.disconnect();
            disconnectRequested = true;
        }
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }

    /**
     * Runs once a session token is available: the token is stored, the room is joined, the chat
     * list is reset, and a WebSocket is opened with a new ChatSocketListener to the URL stored
     * under "chat_socket_url" in the SessionClient.SETTINGS preferences, or a built-in default. It
     * needs socketClient from the Join handler.
     */
    @Override
    public void onTokenReceived(String token){
        sessionToken = token;
        Log.e("call back token", "received");
        Log.e("TAG LESSON ID", lessonData.get("Id"));
        connectRoom(lessonData.get("Id"));
        // The chat list and adapter are created before the socket opens, so onMessage always
        // finds chatMessages and chatAdapter set.
        this.setupChatList();
        socketListener = new ChatSocketListener();
        socketRequest = new Request
                .Builder()
                .url(getSharedPreferences(SessionClient.SETTINGS, MODE_PRIVATE).getString("chat_socket_url", "wss://chat-socket.example/ws"))
                .build();

        // OkHttp's newWebSocket returns the socket at once and connects in the background;
        // ChatSocketListener.onOpen sends the join message when the connection is up.
        webSocketConnection = socketClient.newWebSocket(socketRequest, socketListener);
        if(webSocketConnection != null) {
            // Pings run on the Timer's own thread, first immediately and then every 5000 ms, until
            // onExitRequested, onRatingSuccess or onDestroy cancels the timer.
            pingTimer = new Timer();
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Log.e("send socket","ping");
                        JSONObject object = new JSONObject();
                        object.put("action", "ping");
                        webSocketConnection.send(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000);
        }
        socketClient.dispatcher().executorService().shutdown();
    }
    /**
     * Counts down to two minutes before the given time: endTime is epoch seconds, scaled to
     * milliseconds, and 120000 ms is subtracted. onCreate and onRequestPermissionsResult pass
     * lessonData's start_time, so Join appears two minutes before the lesson starts; a start_time
     * 600 s ahead gives 480000 ms and a first tick of 8:0.
     */
    public void startCountdown(long endTime) {
        Date GMTDate = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        // If the moment is already within two minutes, countDownTime is zero or negative and
        // CountDownTimer goes straight to onFinish, setting Join at once.
        long countDownTime = endTime*1000 - GMTDate.getTime() - 120000;
        Log.e("TAG", ""+countDownTime);
        countDownTimer = new CountDownTimer(countDownTime,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("TAG", ""+millisUntilFinished);
                // Minutes are the whole minutes left and seconds the remainder, neither
                // zero-padded: 65000 ms gives 1 minute and 65 - 60 = 5 seconds, shown as 1:5.
                timeButton.setText(String.format("%d:%d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))));
            }
            @Override
            public void onFinish() {
                Log.e("TAG","finished");
                // This label is what the time button's click handler checks for before starting
                // the lesson.
                timeButton.setText("Join");
            }
        }.start();
    }
    /**
     * super is not called, so the back key only logs and leaving goes through the room-out, End or
     * exit paths.
     */
    @Override
    public void onBackPressed() {
        Log.e("back", "back");
    }

    /**
     * Sets up the screen in order: views and handlers, intent extras, the audio route, the
     * SessionClient, two background services, then either a permission request or local media plus
     * the countdown. Local media starts here only when both permissions are already granted and
     * the lesson has an end_time; when permissions are missing, onRequestPermissionsResult starts
     * it after they are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Keeps the display on for as long as this window is shown.
        VideoCallActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.bindViews();
        this.readIntentExtras();
        // audioManager has to be assigned before hasHeadset reads it on the next line.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Speakerphone when no wired headset is plugged in, wired headset otherwise; setAudioRoute
        // applies the same two routes later.
        if(!hasHeadset()){
            audioManager.setWiredHeadsetOn(false);
            audioManager.setSpeakerphoneOn(true);
        }
        else{
            audioManager.setSpeakerphoneOn(false);
            audioManager.setWiredHeadsetOn(true);
        }
        sessionClient = new SessionClient(this, accessToken, accountData.get("username"));
        Intent serviceIntent = new Intent(getBaseContext(), OnClearFromRecentService.class);
        startService(serviceIntent);

        Intent headsetIntent = new Intent(getBaseContext(), HeadsetMonitoringService.class);
        startService(headsetIntent);

        if (!hasMediaPermissions()) {
            this.requestMediaPermissions();
        }
        else{
            if(lessonData.get("end_time") != null) {
                VideoCallActivity.this.startLocalMedia();
                VideoCallActivity.this.startCountdown(Long.parseLong(lessonData.get("start_time")));
            }
        }
        zoomLayout = findViewById(R.id.zoom_linear_layout);
        // Each touch calls attach with this activity and returns false, so the touch is not
        // consumed and still reaches the layout's own handling.
        zoomLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                zoomLayout.attach(VideoCallActivity.this);
                return false;
            }
        });
    }

    /**
     * Tears everything down whatever state the lesson is in: disconnects a room still set, cancels
     * the lesson timer, the countdown and the ping timer, closes the socket, restores the volume
     * stream and releases the local tracks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.e("TAG", "on Destroy");

        if (room != null) {
            Log.e("TAG", "disconnect room");
            room.disconnect();
            disconnectRequested = true;
        }

        countTimeHelper.cancel();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if(pingTimer!= null){
            pingTimer.cancel();
        }
        if (webSocketConnection != null) {
            // 1000 is the WebSocket normal-closure status code.
            webSocketConnection.close(1000, null);
        }
        setVolumeControlStream(previousVolumeStream);
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }

        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }

    /**
     * Takes the local tracks out of the room while the activity is not in front; both are
     * unpublished only when a local participant and a video track exist, and onResume later
     * rebuilds the video track and republishes both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Pause", "Pause");
        if(localParticipant != null && localVideoTrack != null){
            localParticipant.unpublishTrack(localVideoTrack);
            localParticipant.unpublishTrack(localAudioTrack);
        }
    }

    /**
     * Handles only request code 1. Every result must be granted; with an empty results array the
     * loop runs zero times and the request counts as granted. When granted and the lesson has an
     * end_time, local media and the countdown start as in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        if (requestCode == 1) {
            boolean permissionsGranted = true;
            // The AND accumulates across all results, so one denial among them makes the whole
            // request count as denied.
            for (int grantResult : grantResults) {
                permissionsGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (permissionsGranted) {
                if(lessonData.get("end_time") != null) {
                    VideoCallActivity.this.startLocalMedia();
                    VideoCallActivity.this.startCountdown(Long.parseLong(lessonData.get("start_time")));
                }
            } else {
                Toast.makeText(this, "Please accept permissons", Toast.LENGTH_LONG).show();
                // Each denial shows the toast. Both permissions are asked for again while the system
                // still asks the user; a refusal for good would be answered at once, over and over.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    this.requestMediaPermissions();
                }
            }
        }
    }
    /**
     * Rebuilds the camera track on each resume and republishes both tracks to the room. Trace:
     * after onCreate with permissions granted, activeRenderer is waitingCameraView, so the track
     * from startLocalMedia is released and a new one is created there; after a remote video moved
     * the preview, the new track goes to studentView. The microphone track is not rebuilt, only
     * republished.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("resume", "resume");
        // Built fresh so it can be compared with the parameters stored at the last connect or
        // resume.
        EncodingParameters encodingParameters = buildEncodingParameters();

        // The local video track is rebuilt into whichever view was active before, and the one it
        // replaces is released. Before startLocalMedia, activeRenderer is null and neither branch runs.
        if (activeRenderer != null && localVideoTrack != null) {
            localVideoTrack.release();
        }
        if (activeRenderer == studentView) {
            cameraHelper = new CameraHelper(this, pickCameraSource());
            localVideoTrack = LocalVideoTrack.create(this, true, cameraHelper.createCapturer(), "camera");
            studentView.setMirror(true);
            localVideoTrack.addRenderer(studentView);
            activeRenderer = studentView;
            // previousVolumeStream is updated only when the current stream is not already the
            // voice-call one, so repeated resumes keep the stream from before the call.
            if (getVolumeControlStream() != AudioManager.STREAM_VOICE_CALL) {
                previousVolumeStream = getVolumeControlStream();
            }
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
        else if(activeRenderer == waitingCameraView){
            cameraHelper = new CameraHelper(this, pickCameraSource());
            localVideoTrack = LocalVideoTrack.create(this, true, cameraHelper.createCapturer(), "camera");
            waitingCameraView.setMirror(true);
            localVideoTrack.addRenderer(waitingCameraView);
            activeRenderer = waitingCameraView;
            if (getVolumeControlStream() != AudioManager.STREAM_VOICE_CALL) {
                previousVolumeStream = getVolumeControlStream();
            }
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }
        if (localVideoTrack == null && hasMediaPermissions()) {
            showLocalPreview();
        }

        // A room set here replaces localParticipant, which also picks up a room created by a
        // reconnection; when room is null, the earlier localParticipant is kept and used below.
        if (room != null) {
            Log.e("room resume", "room resume khac null");
            localParticipant = room.getLocalParticipant();
        }
        Log.e("room resume", "room resume");
        if (localParticipant != null) {
            Log.e("room resume", "room resume publish");
            localParticipant.publishTrack(localVideoTrack);
            localParticipant.publishTrack(localAudioTrack);
            // New parameters are pushed only when they differ from the stored ones, and the stored
            // field is then overwritten either way.
            if (!encodingParameters.equals(this.encodingParameters)) {
                localParticipant.setEncodingParameters(encodingParameters);
            }
        }
        this.encodingParameters = encodingParameters;
    }
    /**
     * Handles the chat socket of one connection. onOpen registers the socket with SocketMessenger
     * and joins the lesson's chat room; text frames with action "sendMessage" become ChatMessage
     * items in the chat list and other frames are only logged. Its callbacks run on OkHttp's
     * threads, not the main thread.
     */
    public final class ChatSocketListener extends WebSocketListener {
        /**
         * Stays empty until a text frame carries a non-empty "Id"; it only selects which message
         * onOpen sends.
         */
        private String receivedId = "";

        @Override
        public void onOpen(WebSocket socket, Response response) {
            Log.e("TAG", "run to here");
            // Overwrites the shared SocketMessenger.instance, which onExitRequested and
            // onRatingSuccess use to send "backToBoard".
            SocketMessenger.instance = new SocketMessenger(socket);
            // receivedId is set only by onMessage, so when a fresh listener's socket opens it is
            // still empty and the join message for the lesson's room is sent.
            if(receivedId.equals("")) {
                try {
                    Log.e("TAG",lessonData.toString());
                    JSONObject object = new JSONObject();
                    object.put("action", "joinroom");
                    object.put("roomId", lessonData.get("Id"));
                    object.put("content", "hello");
                    socket.send(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // This branch runs only if receivedId was set before onOpen; it sends a fixed text
            // with the sender under "senderId".
            if(!receivedId.equals("")){
                Log.e("TAG", "run to here with id");
                Log.e("TAG", receivedId);
                try {
                    JSONObject object = new JSONObject();
                    object.put("action", "sendMessage");
                    object.put("senderId", lessonData.get("user_id"));
                    object.put("roomId", lessonData.get("Id"));
                    object.put("content", "Send message!");
                    socket.send(object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses each text frame twice, once for the sender Id and once for the action. Every
         * parsing error or missing key is swallowed, so a malformed frame only reaches the final
         * log line.
         */
        @Override
        public void onMessage(
                                    WebSocket webSocket,
                                    String text) {
            try {
                JSONObject object = new JSONObject(text);
                // A frame without "Id" throws here and leaves receivedId as it was.
                String userId = object.getString("Id");
                if(userId != null && !userId.equals("")){
                    receivedId = userId;
                    Log.e("TAG",receivedId);
                }
            } catch (Exception ignored) {
            }
            try{
                JSONObject object = new JSONObject(text);
                Log.e("TAG",object.toString());
                String action = object.getString("action");
                if (action != null) {
                    // A "sendMessage" frame needs content, Id and avatar; if any is missing
                    // getString throws and the message is dropped.
                    if (action.equals("sendMessage")) {
                        Log.e("TAG", "in action");
                        String content = object.getString("content");
                        String senderId = object.getString("Id");
                        String avatar = object.getString("avatar");
                        ChatMessage message = new ChatMessage("sendMessage", content, senderId, avatar);
                        // The list that the adapter shows, the adapter refresh and the scroll are
                        // posted to the main looper instead of running on the socket callback thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                chatMessages.add(message);
                                chatAdapter.notifyDataSetChanged();
                                scrollToBottom(chatRecycler);
                            }
                        });
                    }
                }
            }catch (Exception ignored) {
            }
            Log.e("TAG", "Receiving : " + text);
        }
        /**
         * Binary frames are only logged as hex and never reach the chat list.
         */
        @Override
        public void onMessage(
                                                                                   WebSocket webSocket,
                                                                                   ByteString bytes) {
            Log.e("TAG", "Receiving bytes : " + bytes.hex());
        }
        /**
         * Closing and failure are only logged; webSocketConnection and pingTimer are left as they
         * are.
         */
        @Override
        public void onClosing(
                WebSocket webSocket,
                int code,
                String reason) {
            Log.e("TAG", "Closing : " + code + " / " + reason);
        }
        @Override
        public void onFailure(
                WebSocket webSocket,
                Throwable t,
                Response response) {
            Log.e("TAG", "Error : " + t.getMessage());
        }
    }
}
