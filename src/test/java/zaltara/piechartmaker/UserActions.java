package zaltara.piechartmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** What a user does with the running app under Robolectric: start it, wait, tap, press keys, look at the screen. */
public final class UserActions {

    private UserActions() {}

    /** Starts an activity the way Android does (create, start, resume, first layout). */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // The app polls with a TimeAnimator: frames follow the clock, as on a device, not one after another at once
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        waitFor(1000);
        return controller;
    }

    /** Lets the given time pass on the main thread: frames, animations and posted work run. */
    public static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A short tap at (x, y) in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        waitFor(500);
    }

    /** One touch event at (x, y), for drags and presses that tap() does not cover. */
    public static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the toolbar's menu button, which opens the settings drawer. */
    public static void tapMenuButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        waitFor(1000);
    }

    /** Presses and releases a hardware key on the activity. */
    public static void pressKey(Activity activity, int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        waitFor(100);
    }

    /** Draws the view as the screen shows it and writes it as a PNG. */
    public static File saveScreen(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A press held until it counts as a long press, then released, at the middle of the view. */
    public static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        waitFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(view, down, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        waitFor(500);
    }

    /** Types text into a text editor the way the soft keyboard does, through the editor's input connection. */
    public static void typeText(View editor, String text) {
        editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        waitFor(100);
    }
}
