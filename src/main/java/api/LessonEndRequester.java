/*
 * Posts the lesson's end to the backend through a SessionClient built from the student's token and
 * name, and once the backend accepts it asks the screen to leave; a refusal only shows a message,
 * so the screen stays.
 */
package api;

import android.content.Context;

import org.json.JSONObject;

import helper.RoomExitHandler;

/**
 * Tells the backend that the lesson ended; once it accepts, the screen (a RoomExitCallback) leaves through
 * onExitRequested.
 */
public class LessonEndRequester {
    private final Context context;
    private final SessionClient sessionClient;

    public LessonEndRequester(Context context, String accessToken, String username) {
        this.context = context;
        this.sessionClient = new SessionClient(context, accessToken, username);
    }

    public void request(String lessonId) {
        // The context given to the constructor must implement RoomExitHandler.RoomExitCallback,
        // because the success path casts it.
        sessionClient.endLesson(lessonId, new SessionClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                ((RoomExitHandler.RoomExitCallback) context).onExitRequested();
            }
        });
    }
}
