/*
 * Builds a dialog of five whole stars around a centred RatingBar and, when Send is pressed, posts
 * the stars through the given SessionClient. Only a rating the backend accepts reaches the
 * callback's onRatingSuccess; Cancel or a refused post leaves the caller where it was. What
 * follows the rating, such as leaving or ending the lesson, is up to the callback.
 */
package helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

import api.SessionClient;

/**
 * Leaving the lesson room: the student rates the lesson first.
 */
public class RoomExitHandler {

    public interface RoomExitCallback {
        void onRatingSuccess();

        void onExitRequested();
    }

    /**
     * Asks for a rating of one to five stars and sends it to the backend; once the backend accepts it, the
     * callback hears onRatingSuccess.
     */
    public static void exitRoom(Activity activity, final String lessonId, final SessionClient sessionClient,
                                final RoomExitCallback callback) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Step 1 keeps the rating whole, so the int cast below loses nothing; with no star touched
        // it is 0.
        ratingBar.setStepSize(1);
        FrameLayout ratingLayout = new FrameLayout(activity);
        ratingLayout.addView(ratingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        new AlertDialog.Builder(activity)
                .setTitle("Rate the lesson")
                .setView(ratingLayout)
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The rating is read when Send is clicked, not when the dialog opens.
                        sessionClient.rateLesson(lessonId, (int) ratingBar.getRating(), new SessionClient.ResultCallback() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                callback.onRatingSuccess();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
