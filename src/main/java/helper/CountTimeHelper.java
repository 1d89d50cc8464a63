/*
 * Runs one CountDownTimer from now to the end time and writes minutes and seconds into a text view
 * each second. At the end it shows "End" on the time button and asks the callback to leave the
 * room at once. It also asks the callback to finish 30 s later, unless cancel runs first, which
 * stops both the timer and that delayed request.
 */
package helper;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Counts the lesson's time down to its end in a text view. At the end the time button shows "End" again and
 * the screen is asked for the room out; if it is still there 30 s later, it is asked to finish the lesson.
 */
public class CountTimeHelper {
    private static final long FINISH_DELAY = 30000;
    private final Button timeButton;
    private final TextView countTimeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CountDownTimer timer;

    public interface CountTimeCallback {
        void onFinishRequested();

        void onRoomOutRequested();
    }

    public CountTimeHelper(Button timeButton, TextView countTimeText) {
        this.timeButton = timeButton;
        this.countTimeText = countTimeText;
    }

    /**
     * The times are epoch seconds; the time left runs from now to endSeconds.
     */
    public void start(long startSeconds, long endSeconds, final CountTimeCallback callback) {
        // Epoch milliseconds are the same in every time zone, so GMT only names the calendar; with
        // endSeconds 90 s ahead, timeLeft is about 90000. An end already past gives a negative
        // value, and CountDownTimer then calls onFinish at once.
        long timeLeft = endSeconds * 1000 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        timer = new CountDownTimer(timeLeft, 1000) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                // 90000 ms shows "1:30" and 59000 shows "0:59"; minutes aren't capped at 59, so an
                // hour shows "60:00".
                countTimeText.setText(String.format("%d:%02d", millisUntilFinished / 60000, millisUntilFinished / 1000 % 60));
            }

            @Override
            public void onFinish() {
                countTimeText.setText("0:00");
                timeButton.setText("End");
                timeButton.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinishRequested();
                    }
                }, FINISH_DELAY);
                callback.onRoomOutRequested();
            }
        }.start();
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
    }
}
