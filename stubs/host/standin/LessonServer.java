/*
 * Stand-in for the app's backend and the lesson chat socket server, which are not part of this project:
 * a small server on this machine (OkHttp's MockWebServer) that does their work for runs and tests.
 *
 * Backend, under /api/ (JSON in and out; refusals answer {"error": ...}):
 *   POST video/token {identity, room}          -> {token}: a JWT whose grants name the identity and room
 *   POST lessons/{id}/rating {username, rating} and POST lessons/{id}/end {username}, each with
 *   "Authorization: Bearer <access token>": accepted only for a known student's token and a known lesson.
 * Chat socket, at /chat: "joinroom" {roomId} joins the room and is answered with an "Id"; "sendMessage"
 * {content, Id, avatar} goes to everyone in the room; "ping" keeps the connection; "backToBoard" passes to
 * the others in the room.
 */
package standin;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import api.SessionClient;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class LessonServer extends Dispatcher {
    private static final Pattern LESSON_CALL = Pattern.compile("/api/lessons/([^/]+)/(rating|end)");
    private final MockWebServer server = new MockWebServer();
    private final byte[] secret = new SecureRandom().generateSeed(32);
    private final Map<String, String> students = new ConcurrentHashMap<>();
    private final Set<String> lessons = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<WebSocket>> chatRooms = new ConcurrentHashMap<>();
    private final AtomicInteger members = new AtomicInteger();
    /** The rating given to each lesson. */
    public final Map<String, Integer> ratings = new ConcurrentHashMap<>();
    /** The lessons that were ended. */
    public final Set<String> endedLessons = ConcurrentHashMap.newKeySet();
    /** Every chat socket message that came in, in order. */
    public final List<JSONObject> chatLog = new CopyOnWriteArrayList<>();

    public LessonServer start() throws IOException {
        server.setDispatcher(this);
        server.start();
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public void addStudent(String accessToken, String username) {
        students.put(accessToken, username);
    }

    public void addLesson(String lessonId) {
        lessons.add(lessonId);
    }

    /** Points the app's settings at this server. */
    public void configure(Context context) {
        context.getSharedPreferences(SessionClient.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("backend_url", server.url("/api/").toString())
                .putString("chat_socket_url", chatUrl())
                .commit();
    }

    public String chatUrl() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/chat";
    }

    /** A video access token for the identity and room, as the backend would make it. */
    public String videoToken(String identity, String room) throws JSONException, GeneralSecurityException {
        JSONObject grants = new JSONObject().put("identity", identity).put("video", new JSONObject().put("room", room));
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(new JSONObject().put("grants", grants).toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("/chat".equals(request.getPath())) {
            return new MockResponse().withWebSocketUpgrade(new ChatMember());
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if ("/api/video/token".equals(request.getPath())) {
                return answer(200, new JSONObject().put("token", videoToken(body.getString("identity"), body.getString("room"))));
            }
            Matcher call = LESSON_CALL.matcher(request.getPath());
            if (!call.matches()) {
                return refuse(404, "Not found");
            }
            String authorization = String.valueOf(request.getHeader("Authorization"));
            String username = students.get(authorization.replaceFirst("^Bearer ", ""));
            if (username == null || !username.equals(body.optString("username"))) {
                return refuse(401, "Invalid access token");
            }
            String lessonId = call.group(1);
            if (!lessons.contains(lessonId)) {
                return refuse(404, "Unknown lesson");
            }
            if (call.group(2).equals("end")) {
                endedLessons.add(lessonId);
            } else {
                int rating = body.optInt("rating");
                if (rating < 1 || rating > 5) {
                    return refuse(400, "Please rate the lesson from one to five stars");
                }
                ratings.put(lessonId, rating);
            }
            return answer(200, new JSONObject().put("lessonId", lessonId));
        } catch (JSONException | GeneralSecurityException e) {
            return refuse(400, "Bad request: " + e.getMessage());
        }
    }

    private static MockResponse answer(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse refuse(int code, String error) {
        try {
            return answer(code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** One chat socket connection. */
    private final class ChatMember extends WebSocketListener {
        private final String id = "member-" + members.incrementAndGet();
        private String roomId;

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                chatLog.add(message);
                String action = message.optString("action");
                if (action.equals("joinroom")) {
                    roomId = message.getString("roomId");
                    chatRooms.computeIfAbsent(roomId, key -> ConcurrentHashMap.newKeySet()).add(socket);
                    socket.send(new JSONObject().put("action", "joinroom").put("roomId", roomId).put("Id", id).toString());
                } else if (roomId != null && action.equals("sendMessage")) {
                    JSONObject chat = new JSONObject().put("action", "sendMessage").put("content", message.optString("content"))
                            .put("Id", message.optString("Id")).put("avatar", message.optString("avatar"));
                    for (WebSocket member : chatRooms.get(roomId)) {
                        member.send(chat.toString());
                    }
                } else if (roomId != null && action.equals("backToBoard")) {
                    for (WebSocket member : chatRooms.get(roomId)) {
                        if (member != socket) {
                            member.send(text);
                        }
                    }
                }
            } catch (JSONException e) {
                socket.send("{\"error\":\"Bad message\"}");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            leave(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, okhttp3.Response response) {
            leave(socket);
        }

        private void leave(WebSocket socket) {
            if (roomId != null) {
                chatRooms.get(roomId).remove(socket);
            }
        }
    }
}
