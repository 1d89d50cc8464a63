/*
 * Stand-in for the app's other screen, which starts the lesson screen: under Robolectric (the host here) it
 * starts VideoCallActivity with the extras "lesson", "teacher", "account" and "token", with the app's
 * settings pointing at a LessonServer on this machine, and saves pictures of the screen under target/.
 * The lesson starts in -Dlesson.startsIn seconds (600 unless given) and lasts 50 minutes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.evritix.study.R;
import net.evritix.study.VideoCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLesson {
    @Test
    public void start() throws Exception {
        LessonServer server = new LessonServer().start();
        Application app = RuntimeEnvironment.getApplication();
        server.configure(app);
        server.addStudent("student-token", "student");
        server.addLesson("lesson-1");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        long startsIn = Long.getLong("lesson.startsIn", 600);
        long startTime = Calendar.getInstance().getTimeInMillis() / 1000 + startsIn;
        HashMap<String, String> lesson = new HashMap<>();
        lesson.put("Id", "lesson-1");
        lesson.put("user_id", "student-1");
        lesson.put("start_time", String.valueOf(startTime));
        lesson.put("end_time", String.valueOf(startTime + 3000));
        HashMap<String, String> teacher = new HashMap<>();
        teacher.put("Id", "teacher-1");
        HashMap<String, String> account = new HashMap<>();
        account.put("username", "student");
        account.put("avatar", "");
        Intent intent = new Intent(app, VideoCallActivity.class)
                .putExtra("lesson", lesson).putExtra("teacher", teacher)
                .putExtra("account", account).putExtra("token", "student-token");

        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(activity, "target/lesson-screen.png");
        if (startsIn > 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(startsIn - 120));
            save(activity, "target/lesson-join.png");
        }
        server.stop();
    }

    private static void save(VideoCallActivity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file + ": the time button reads \""
                + ((TextView) activity.findViewById(R.id.tvCountTime)).getText() + "\"");
    }
}
