/*
 * Sends JSON POSTs to the backend, whose base address is read from settings on every call, and
 * hands results to callbacks on the main thread. The instance methods add the student's username
 * and bearer token; the static post and json helpers are also used by RoomReconnector without a
 * token. Failures never reach the callback: they only show a toast, so a caller simply hears
 * nothing.
 */
package api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The student's calls to the app's backend, made with the student's access token. The backend's address is
 * the setting "backend_url" in the app's settings.
 */
public class SessionClient {
    /** The app's settings, which also hold the chat socket's address ("chat_socket_url"). */
    public static final String SETTINGS = "settings";
    private static final String DEFAULT_BACKEND_URL = "https://backend.example/api/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client shared by all calls, so connections and threads are pooled across requests.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Called only when the backend accepts the request, and always on the main thread.
     */
    public interface ResultCallback {
        void onSuccess(JSONObject result);
    }

    private final Context context;
    private final String accessToken;
    private final String username;

    public SessionClient(Context context, String accessToken, String username) {
        this.context = context;
        this.accessToken = accessToken;
        this.username = username;
    }

    /**
     * Posts to lessons/{id}/rating; for example, student rating lesson-1 with 4 sends
     * {"username":"student","rating":4}.
     */
    public void rateLesson(String lessonId, int rating, ResultCallback callback) {
        post(context, "lessons/" + lessonId + "/rating", accessToken, json("username", username, "rating", rating), callback);
    }

    public void endLesson(String lessonId, ResultCallback callback) {
        post(context, "lessons/" + lessonId + "/end", accessToken, json("username", username), callback);
    }

    /**
     * A JSON object of the given names and values, in pairs.
     */
    static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Names sit at even indexes and values at the next odd ones, so the arguments must
            // come in pairs with String names: json("identity", "s", "room", "r") gives
            // {"identity":"s","room":"r"}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // put throws JSONException for a value JSON can't hold, such as a non-finite number;
            // it is rethrown unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Posts the body to the backend. The answer comes back on the main thread: to the callback when the
     * backend accepts it, as a message to the student when it refuses it or can't be reached.
     */
    static void post(final Context context, String path, String accessToken, JSONObject body, final ResultCallback callback) {
        // The path is appended directly, so the stored base must end with a slash, giving for
        // example base + "lessons/lesson-1/end".
        String url = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString("backend_url", DEFAULT_BACKEND_URL) + path;
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(body.toString(), JSON));
        // Token requests pass null and go out with no Authorization header.
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        // OkHttp runs its callbacks on its own threads, so results and messages are posted through
        // this handler to the main thread, where views and toasts may be touched.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        httpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showMessage(mainHandler, context, "The server could not be reached");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final JSONObject result;
                // The body is read and the response closed before the status is checked, so a
                // refusal can show the backend's "error" text; a body that isn't JSON gives the
                // read message even for an error status.
                try (Response answer = response) {
                    result = new JSONObject(answer.body().string());
                } catch (JSONException e) {
                    showMessage(mainHandler, context, "The server's answer could not be read");
                    return;
                }
                if (!response.isSuccessful()) {
                    showMessage(mainHandler, context, result.optString("error", "The server refused"));
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    private static void showMessage(Handler mainHandler, final Context context, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
