/*
 * Drives VideoCallActivity under Robolectric with the extras a caller would send. A LessonServer,
 * started for each test, answers the backend calls, the chat socket and video tokens, and a
 * teacher joins the same room through the video library. The server and sockets answer on other
 * threads, and their results reach the main looper only as posted work, so tests poll with await.
 * setUp clears the activity's static room and SocketMessenger.instance, because statics outlive a
 * test.
 */
package net.evritix.study;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import helper.SocketMessenger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import standin.LessonServer;

/**
 * The lesson screen's jobs, run as the app runs them: started with the caller's extras, against a
 * LessonServer on this machine and a teacher joining the same room through the video stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    /**
     * The two permissions the screen asks for, in the order its request lists them.
     */
    private static final String[] MEDIA = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Static, so each test in a run gets a new lesson id such as lesson-1, then lesson-2.
     */
    private static int lessonCount;
    private final Application app = RuntimeEnvironment.getApplication();
    private LessonServer server;
    private String lessonId;
    private ActivityController<VideoCallActivity> controller;
    private VideoCallActivity activity;

    @Before
    public void setUp() throws Exception {
        VideoCallActivity.room = null;
        SocketMessenger.instance = null;
        server = new LessonServer().start();
        server.configure(app);
        server.addStudent("student-token", "student");
        lessonId = "lesson-" + (++lessonCount);
        server.addLesson(lessonId);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Destroying the screen and idling lets its posted work finish before the server
            // stops.
            controller.pause().stop().destroy();
            idle();
        }
        server.stop();
    }

    @Test
    public void opensWithCameraPreviewAndCountsDownToJoin() {
        launch(600, 3600, "student-token");

        // A screen opened with no headset routes sound to the speaker.
        assertTrue(VideoCallActivity.audioManager.isSpeakerphoneOn());
        assertFalse(VideoCallActivity.audioManager.isWiredHeadsetOn());
        // The two services may start in either order, so both are read and checked by membership.
        List<String> services = Arrays.asList(shadowOf(app).getNextStartedService().getComponent().getClassName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(services.contains(OnClearFromRecentService.class.getName()));
        assertTrue(services.contains(HeadsetMonitoringService.class.getName()));
        assertEquals(View.VISIBLE, view(R.id.waitingCamera).getVisibility());
        assertNotNull("a camera frame shows", view(R.id.waitingCamera).getBackground());
        Button time = view(R.id.tvCountTime);
        // With the start 600 s away the button reads 7:5x, about 480 s, so its countdown ends
        // about 120 s before the start; eight minutes later it reads Join.
        assertTrue(time.getText().toString(), time.getText().toString().matches("7:5\\d"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals("Join", time.getText().toString());

        // The same lesson without end_time opens a screen whose waiting camera gets no frame.
        Intent noEnd = lessonIntent(600, 3600, "student-token");
        HashMap<String, String> lesson = (HashMap<String, String>) noEnd.getSerializableExtra("lesson");
        lesson.remove("end_time");
        ActivityController<VideoCallActivity> opened = Robolectric.buildActivity(VideoCallActivity.class,
                noEnd.putExtra("lesson", lesson)).setup();
        assertNull("no end_time, no camera", opened.get().findViewById(R.id.waitingCamera).getBackground());
        opened.pause().stop().destroy();
    }

    @Test
    public void refusedPermissionsAreAskedForAgainAndGrantedOnesStartTheCamera() {
        // Passing false leaves the permissions ungranted, so setup leads to a request with code 1
        // and no preview.
        launch(600, 3600, "student-token", false);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(MEDIA, request.requestedPermissions);
        assertNull(view(R.id.waitingCamera).getBackground());

        // A refused camera with a rationale allowed brings the toast and a new request; without a
        // rationale the last request stays the same object, so no new one was made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals("Please accept permissons", ShadowToast.getTextOfLatestToast());
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertNull(view(R.id.waitingCamera).getBackground());

        request = shadow.getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertSame("refused for good: not asked again", request, shadow.getLastRequestedPermission());

        // Once both permissions are granted, the preview shows and the join countdown runs.
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertNotNull(view(R.id.waitingCamera).getBackground());
        assertTrue(((Button) view(R.id.tvCountTime)).getText().toString().matches("7:5\\d"));
    }

    @Test
    public void joinConnectsTheLessonRoomAndTheChat() throws Exception {
        launch(600, 3600, "student-token");
        Button time = view(R.id.tvCountTime);
        // At 600 s before the start the button still counts down, so tapping it changes nothing.
        time.performClick();
        assertEquals("a countdown does not join", View.VISIBLE, time.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        time.performClick();
        assertEquals(View.GONE, time.getVisibility());
        awaitJoined();
        // After joining, the server logs two pings, and the logged joinroom names the lesson as
        // roomId.
        await(() -> chatActions().stream().filter("ping"::equals).count() == 2);
        assertEquals(lessonId, chat("joinroom").getString("roomId"));
        // With the end 3600 s away, the lesson clock reads 59:5x.
        assertTrue(((TextView) view(R.id.tvCountTime30)).getText().toString().matches("59:5\\d"));
        assertNotNull(((RecyclerView) view(R.id.rcvChat)).getAdapter());

        Room teacher = teacherJoins();
        // The teacher sees the student under the lesson's user_id, student-1.
        assertEquals("student-1", teacher.getRemoteParticipants().get(0).getIdentity());
    }

    @Test
    public void teacherVideoShowsHidesAndLeaves() throws Exception {
        join(3600);
        LocalVideoTrack camera = camera("camera");
        Room teacher = teacherJoins(camera);
        View teacherView = view(R.id.vvTeacher);
        List<VideoRenderer> renderers = seenTrack("camera").getRenderers();
        // The teacher's camera renders in vvTeacher, and the waiting camera gives way to the
        // student's own preview, which scaleX -1 mirrors.
        assertEquals(View.VISIBLE, teacherView.getVisibility());
        assertTrue(renderers.contains(teacherView));
        assertEquals(View.GONE, view(R.id.waitingCamera).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vvStudent).getVisibility());
        assertNotNull(view(R.id.vvStudent).getBackground());
        assertEquals("mirrored preview", -1f, view(R.id.vvStudent).getScaleX(), 0.001f);

        // Turning the teacher's track off and on hides and shows vvTeacher; idle lets the room
        // events reach the views.
        camera.enable(false);
        idle();
        assertEquals(View.GONE, teacherView.getVisibility());
        camera.enable(true);
        idle();
        assertEquals(View.VISIBLE, teacherView.getVisibility());

        // Read before the teacher leaves, since afterwards the participant is gone from the room.
        RemoteVideoTrackPublication seen = VideoCallActivity.room.getRemoteParticipants().get(0).getRemoteVideoTracks().get(0);
        teacher.disconnect();
        idle();
        assertEquals(View.GONE, teacherView.getVisibility());
        assertFalse(seen.getRemoteVideoTrack().getRenderers().contains(teacherView));
        assertEquals(View.VISIBLE, view(R.id.vvStudent).getVisibility());
        // After the teacher leaves, the renderer is removed and the preview shows at scale 1.
        assertEquals("the back camera's preview is not mirrored", 1f, view(R.id.vvStudent).getScaleX(), 0.001f);
    }

    @Test
    public void screenShareShowsCentredAndMovesTheTeacherCamera() throws Exception {
        join(3600);
        Room teacher = teacherJoins(camera("camera"));
        LocalVideoTrack screen = shareScreen(teacher);

        View share = view(R.id.vvShareScreen);
        // The share view sits inside the zoom layout at 640 by 360 with a top margin of 145; the
        // 100 ms idle lets layout run, so getLeft reports -160.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) share.getLayoutParams();
        assertEquals(View.VISIBLE, share.getVisibility());
        assertSame(view(R.id.zoom_linear_layout), share.getParent());
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        assertEquals(145, params.topMargin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(-160, share.getLeft());
        assertTrue(seenTrack("screen").getRenderers().contains(share));
        // During a share the teacher's camera moves from vvTeacher to vvShareTeacher, and
        // unpublishing the screen moves it back.
        assertTrue(seenTrack("camera").getRenderers().contains(view(R.id.vvShareTeacher)));
        assertEquals(View.VISIBLE, view(R.id.vvShareTeacher).getVisibility());
        assertEquals(View.GONE, view(R.id.vvTeacher).getVisibility());

        teacher.getLocalParticipant().unpublishTrack(screen);
        idle();
        assertEquals(View.GONE, share.getVisibility());
        assertEquals(View.GONE, view(R.id.vvShareTeacher).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.vvTeacher).getVisibility());
        assertTrue(seenTrack("camera").getRenderers().contains(view(R.id.vvTeacher)));
        assertFalse(seenTrack("camera").getRenderers().contains(view(R.id.vvShareTeacher)));
    }

    @Test
    public void sharedScreenPinchZoomsDragsAndResetsOnANewShare() throws Exception {
        join(3600);
        Room teacher = teacherJoins(camera("camera"));
        LocalVideoTrack screen = shareScreen(teacher);
        View zoom = view(R.id.zoom_linear_layout);
        View share = view(R.id.vvShareScreen);

        // Two fingers start at x 100 and 200 and spread to 0 and 300, tripling their distance, so
        // the scale ends above 1.2.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 200));
        // Index 0 lifts, so the drag resumes from the other finger at 300, and the single-finger
        // move to 300 adds no translation.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 200, 300, 200));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 200));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 200));
        assertTrue(share.getScaleX() > 1.2f);
        assertEquals(share.getScaleX(), share.getScaleY(), 0.001f);
        assertEquals(0, share.getTranslationX(), 0.001f);

        // A lone drag from 100,100 to 140,130 and then 150,130 translates by 50 and 30.
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 130));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
        zoom.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
        assertEquals(50, share.getTranslationX(), 0.001f);
        assertEquals(30, share.getTranslationY(), 0.001f);

        // Stopping the share and starting a new one resets scale and offsets.
        teacher.getLocalParticipant().unpublishTrack(screen);
        shareScreen(teacher);
        assertEquals(1, share.getScaleX(), 0.001f);
        assertEquals(0, share.getTranslationX(), 0.001f);
    }

    @Test
    public void chatPanelTogglesAndMessagesGoThroughTheRoom() throws Exception {
        // The lesson began a minute ago, so Join works at once; the text sent before joining is
        // dropped, as the later count of one row shows.
        launch(-60, 3600, "student-token");
        EditText input = view(R.id.edContent);
        input.setText("before the socket");
        view(R.id.imgSend).performClick();
        joinByTap();

        View panel = view(R.id.llChat);
        assertEquals(View.GONE, panel.getVisibility());
        view(R.id.imgShowChat).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        view(R.id.imgShowChat).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        view(R.id.imgShowChat).performClick();

        RecyclerView list = view(R.id.rcvChat);
        // Blank text is not sent; Hello is, and the input is cleared afterwards.
        input.setText("   ");
        view(R.id.imgSend).performClick();
        input.setText("Hello");
        view(R.id.imgSend).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("", input.getText().toString());

        // A second socket joins the lesson's chat as the teacher; its messages carry action,
        // content, Id and avatar.
        WebSocket teacherChat = chatMember(new ArrayList<>());
        await(() -> chatActions().stream().filter("joinroom"::equals).count() == 2);
        teacherChat.send("{\"action\":\"sendMessage\",\"content\":\"Welcome 1\",\"Id\":\"teacher-1\",\"avatar\":\"t.png\"}");
        // Waits up to 8 s for the main looper to hold queued work without running it; chatMessages
        // still holds only Hello, so the teacher's message is added by posted work on the main
        // thread.
        for (int i = 0; i < 800 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertEquals("the list changes on the main thread", 1, activity.chatMessages.size());
        for (int i = 2; i <= 12; i++) {
            teacherChat.send("{\"action\":\"sendMessage\",\"content\":\"Welcome " + i + "\",\"Id\":\"teacher-1\",\"avatar\":\"t.png\"}");
        }
        // Hello plus twelve teacher messages make 13 rows and 13 sendMessage entries in the
        // server's log.
        await(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(13, chatActions().stream().filter("sendMessage"::equals).count());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The list has scrolled to its newest row, 12, a teacher message aligned to the start; row
        // 0, the student's Hello, is aligned to the end.
        assertEquals(12, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        LinearLayout other = (LinearLayout) list.findViewHolderForAdapterPosition(12).itemView;
        assertEquals("Welcome 12", ((TextView) other.findViewById(R.id.tvMessage)).getText().toString());
        // The mask drops the vertical bits, so only START or END is compared.
        assertEquals(Gravity.START, other.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        LinearLayout own = (LinearLayout) list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Hello", ((TextView) own.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(Gravity.END, own.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void micAndCameraToggleBeforeAndAfterJoining() throws Exception {
        launch(-60, 3600, "student-token");
        View mic = view(R.id.fabMic);
        // Before joining, the mic button swaps its icon layer, and the camera button hides and
        // shows the waiting preview.
        mic.performClick();
        assertEquals(R.drawable.ic_btn_03_off, iconOf(mic));
        mic.performClick();
        assertEquals(R.drawable.ic_btn_03, iconOf(mic));

        View toggleCamera = view(R.id.fabToggleCamera);
        toggleCamera.performClick();
        assertEquals(View.GONE, view(R.id.waitingCamera).getVisibility());
        toggleCamera.performClick();
        assertEquals(View.VISIBLE, view(R.id.waitingCamera).getVisibility());

        joinByTap();
        Room teacher = teacherJoins();
        // After joining, the teacher sees the student's camera track; toggling hides vvStudent and
        // disables that track for the teacher.
        RemoteVideoTrackPublication studentCamera = teacher.getRemoteParticipants().get(0).getRemoteVideoTracks().get(0);
        toggleCamera.performClick();
        idle();
        assertEquals(View.GONE, view(R.id.vvStudent).getVisibility());
        assertFalse(studentCamera.isTrackEnabled());
        toggleCamera.performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.vvStudent).getVisibility());
        assertTrue(studentCamera.isTrackEnabled());
    }

    @Test
    public void roomOutBeforeTheEndRatesAndGoesBackToTheBoard() throws Exception {
        join(3600);
        List<String> teacherChat = new CopyOnWriteArrayList<>();
        chatMember(teacherChat);
        // Waiting for the member's first message makes sure its socket is open before the student
        // leaves.
        await(() -> teacherChat.size() == 1);

        // Room out asks for confirmation and then a rating. An accepted 4 finishes the screen
        // without ending the lesson, clears the static room and sends backToBoard to the chat.
        view(R.id.fabRoomOut).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to room out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rate(4);

        await(() -> activity.isFinishing());
        assertEquals(Integer.valueOf(4), server.ratings.get(lessonId));
        assertFalse(server.endedLessons.contains(lessonId));
        assertNull(VideoCallActivity.room);
        await(() -> teacherChat.stream().anyMatch(message -> message.contains("backToBoard")));
    }

    @Test
    public void endAfterTheLessonRatesThenEndsTheLesson() throws Exception {
        // An end 1 s in the past finishes the countdown at once, so the button reads End; tapping
        // it rates and then ends the lesson.
        join(-1);
        Button time = view(R.id.tvCountTime);
        assertEquals("End", time.getText().toString());
        time.performClick();
        rate(5);

        await(() -> activity.isFinishing());
        assertEquals(Integer.valueOf(5), server.ratings.get(lessonId));
        assertTrue(server.endedLessons.contains(lessonId));
    }

    @Test
    public void refusedRatingAndLessonEndShowAMessageAndStay() throws Exception {
        // The server refuses the wrong token, and its error text "Invalid access token" is what
        // the toast shows.
        launch(-60, 3600, "wrong-token");
        joinByTap();
        view(R.id.fabRoomOut).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rate(3);
        await(() -> "Invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.ratings.isEmpty());

        // Clearing the earlier toast lets the next await see a new one.
        ShadowToast.reset();
        activity.onFinishRequested();
        await(() -> "Invalid access token".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.endedLessons.isEmpty());
        // With the server stopped the post can't connect, giving the other toast, and the screen
        // still doesn't finish.
        server.stop();
        activity.onFinishRequested();
        await(() -> "The server could not be reached".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lessonTimeRunsOutThenAsksForRatingThenEndsTheLesson() throws Exception {
        join(90);
        // 90 s ahead, less the time spent joining, reads 1:2x or 1:3x.
        assertTrue(((TextView) view(R.id.tvCountTime30)).getText().toString().matches("1:[23]\\d"));

        // After 91 s the clock has run out: End shows and the rating dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Button time = view(R.id.tvCountTime);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("End", time.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RatingBar.class));
        // A real pause lets any request already sent reach the server; still nothing has ended
        // before the 30 s finish delay.
        Thread.sleep(300);
        idle();
        assertTrue("the lesson goes on for 30 s", server.endedLessons.isEmpty());

        // The delayed finish fires after 30 more seconds and ends the lesson.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> activity.isFinishing());
        assertTrue(server.endedLessons.contains(lessonId));
    }

    @Test
    public void reconnectsOnlyForItsTwoErrorCodes() throws Exception {
        join(3600);
        Room first = VideoCallActivity.room;
        // Error 53002 makes the screen connect a new room without joining the chat again; 53001
        // leaves the same room reconnecting.
        first.loseConnection(new TwilioException(53002, "Signaling connection error", "lost"));
        await(() -> VideoCallActivity.room != null && VideoCallActivity.room != first
                && VideoCallActivity.room.getState() == Room.State.CONNECTED);
        assertEquals("the chat is not opened again", 1, chatActions().stream().filter("joinroom"::equals).count());
        assertEquals(Room.State.DISCONNECTED, first.getState());

        Room second = VideoCallActivity.room;
        second.loseConnection(new TwilioException(53001, "Signaling connection disconnected", "lost"));
        idle();
        // A real pause gives any reconnect time to start before the check.
        Thread.sleep(200);
        idle();
        assertSame(second, VideoCallActivity.room);
        assertEquals(Room.State.RECONNECTING, second.getState());
    }

    @Test
    public void audioRouteFollowsTheWiredHeadset() {
        controller = Robolectric.buildActivity(VideoCallActivity.class, lessonIntent(600, 3600, "student-token"));
        // The headset is listed before setup, because the starting screen has already routed the
        // audio by the time setup returns.
        shadowOf(controller.get().getSystemService(AudioManager.class)).setOutputDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        activity = controller.setup().get();
        assertTrue(VideoCallActivity.audioManager.isWiredHeadsetOn());
        assertFalse(VideoCallActivity.audioManager.isSpeakerphoneOn());

        // With the service created, broadcasts of state 0 and 1 switch between speaker and
        // headset.
        Robolectric.buildService(HeadsetMonitoringService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertTrue(VideoCallActivity.audioManager.isSpeakerphoneOn());
        assertFalse(VideoCallActivity.audioManager.isWiredHeadsetOn());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(VideoCallActivity.audioManager.isWiredHeadsetOn());
        assertFalse(VideoCallActivity.audioManager.isSpeakerphoneOn());
    }

    @Test
    public void removingTheAppFromRecentsDisconnectsTheRoom() throws Exception {
        join(3600);
        Room teacher = teacherJoins();
        assertEquals(1, teacher.getRemoteParticipants().size());

        // onTaskRemoved is called directly, as when the app is swiped away; the room disconnects
        // and the teacher sees nobody.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(new Intent());
        idle();
        assertNull(VideoCallActivity.room);
        assertTrue(teacher.getRemoteParticipants().isEmpty());
    }

    @Test
    public void pauseUnpublishesAndResumePublishesAgain() throws Exception {
        join(3600);
        Room teacher = teacherJoins();
        RemoteParticipant student = teacher.getRemoteParticipants().get(0);
        assertEquals(1, student.getRemoteVideoTracks().size());

        // localVideoTrack is private, so reflection reads it to compare the track before and after
        // resume.
        Field cameraTrack = VideoCallActivity.class.getDeclaredField("localVideoTrack");
        cameraTrack.setAccessible(true);
        LocalVideoTrack before = (LocalVideoTrack) cameraTrack.get(activity);
        controller.pause();
        idle();
        assertTrue(student.getRemoteVideoTracks().isEmpty());
        controller.resume();
        idle();
        // Resume makes a new camera track: the old one renders nowhere, the new one renders to
        // waitingCamera, and the teacher again sees one track named camera.
        assertTrue("the camera from before is released", before.getRenderers().isEmpty());
        assertTrue(((LocalVideoTrack) cameraTrack.get(activity)).getRenderers().contains(view(R.id.waitingCamera)));
        assertEquals(1, student.getRemoteVideoTracks().size());
        assertEquals("camera", student.getRemoteVideoTracks().get(0).getTrackName());
    }

    /**
     * Times are epoch seconds relative to now, so startsIn -60 means a minute ago. The extras are
     * the lesson map, an empty teacher map, the account and the token.
     */
    private Intent lessonIntent(long startsIn, long endsIn, String token) {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        HashMap<String, String> lesson = new HashMap<>();
        lesson.put("Id", lessonId);
        lesson.put("user_id", "student-1");
        lesson.put("start_time", String.valueOf(now + startsIn));
        lesson.put("end_time", String.valueOf(now + endsIn));
        HashMap<String, String> account = new HashMap<>();
        account.put("username", "student");
        account.put("avatar", "s.png");
        return new Intent(app, VideoCallActivity.class).putExtra("lesson", lesson)
                .putExtra("teacher", new HashMap<>()).putExtra("account", account).putExtra("token", token);
    }

    private void launch(long startsIn, long endsIn, String token) {
        launch(startsIn, endsIn, token, true);
    }

    private void launch(long startsIn, long endsIn, String token, boolean granted) {
        if (granted) {
            // Granting before setup means the screen finds the permissions already held.
            shadowOf(app).grantPermissions(MEDIA);
        }
        controller = Robolectric.buildActivity(VideoCallActivity.class, lessonIntent(startsIn, endsIn, token)).setup();
        activity = controller.get();
    }

    private void join(long endsIn) throws Exception {
        launch(-60, endsIn, "student-token");
        joinByTap();
    }

    private void joinByTap() throws Exception {
        view(R.id.tvCountTime).performClick();
        awaitJoined();
    }

    private void awaitJoined() throws Exception {
        // Joined means the static room is connected, the socket messenger exists and the server
        // has logged a joinroom.
        await(() -> VideoCallActivity.room != null && VideoCallActivity.room.getState() == Room.State.CONNECTED
                && SocketMessenger.instance != null && chatActions().contains("joinroom"));
    }

    private Room teacherJoins(LocalVideoTrack... tracks) throws Exception {
        // The teacher gets a video token from the server for teacher-1 and joins the room named
        // after the lesson, publishing any tracks given.
        ConnectOptions options = new ConnectOptions.Builder(server.videoToken("teacher-1", lessonId))
                .roomName(lessonId).videoTracks(Arrays.asList(tracks)).build();
        Room teacher = Video.connect(app, options, new Room.Listener() {
        });
        // Idling lets the student's room deliver the join to the screen.
        idle();
        return teacher;
    }

    private LocalVideoTrack camera(String name) {
        // Teacher tracks use the back camera; the name tells them apart in seenTrack.
        return LocalVideoTrack.create(app, true, new CameraCapturer(app, CameraCapturer.CameraSource.BACK_CAMERA), name);
    }

    private LocalVideoTrack shareScreen(Room teacher) {
        LocalVideoTrack screen = camera("screen");
        teacher.getLocalParticipant().publishTrack(screen);
        idle();
        return screen;
    }

    /** The teacher's track of that name as the student's room has it. */
    private com.twilio.video.RemoteVideoTrack seenTrack(String name) {
        // The teacher is taken to be the room's first remote participant.
        for (RemoteVideoTrackPublication publication : VideoCallActivity.room.getRemoteParticipants().get(0).getRemoteVideoTracks()) {
            if (publication.getTrackName().equals(name)) {
                return publication.getRemoteVideoTrack();
            }
        }
        throw new AssertionError("no track " + name);
    }

    /** Another member of the lesson's chat room, such as the teacher. */
    private WebSocket chatMember(List<String> received) {
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(server.chatUrl()).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        });
        // The same joinroom the screen sends, naming the lesson as roomId.
        socket.send("{\"action\":\"joinroom\",\"roomId\":\"" + lessonId + "\"}");
        return socket;
    }

    /** The system's answer to the screen's permission request. */
    private void answerPermissions(int... results) {
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, MEDIA)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered for request code 1, the code the screen used.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
        idle();
    }

    /** The icon layer of a menu button. */
    private static int iconOf(View button) {
        LayerDrawable layers = (LayerDrawable) button.getBackground();
        // The icon is the top layer, and its resource id tells which icon the button shows.
        return shadowOf(layers.getDrawable(layers.getNumberOfLayers() - 1)).getCreatedFromResId();
    }

    private void rate(int stars) {
        // Idle first, so that posted work opening the dialog has run.
        idle();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rating.getWindow().getDecorView(), RatingBar.class).setRating(stars);
        rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<String> chatActions() {
        List<String> actions = new ArrayList<>();
        for (JSONObject message : server.chatLog) {
            actions.add(message.optString("action"));
        }
        return actions;
    }

    private JSONObject chat(String action) {
        for (JSONObject message : server.chatLog) {
            if (message.optString("action").equals(action)) {
                return message;
            }
        }
        throw new AssertionError("no " + action);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth first, returning the first match, or null if none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static MotionEvent touch(int action, float... xy) {
        // xy holds x and y for each pointer, so touch(MOVE, 50, 200, 250, 200) is two pointers
        // with ids 0 and 1.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times 10 ms, about 8 s, idling the main looper each time so that work
        // posted by server and socket threads runs; fails if still false.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
