package zaltara.piechartmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import ObneLio.KeyColors;
import ZendaTix.DecimalGrid;
import ZendaTix.PieChartSettings;
import ZendaTix.SettingsLabels;
import ZendaTix.ThemeColors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;

/** What a user does with the running app under Robolectric: start it, wait, tap, press keys, look at the screen. */
public final class UserActions {

    /**
     * Only static helpers; never made.
     */
    private UserActions() {}

    /** A new process for the app, as at each start on a device: Robolectric keeps static fields from test to test,
     *  so the app's singletons and lists are dropped and the Application sets them up again from what is saved. */
    public static void newProcess() throws Exception {
        // Each class must keep its singleton in a static field named "instance"; a rename makes
        // getDeclaredField throw NoSuchFieldException.
        for (Class<?> singleton : new Class<?>[] {PieChartSettings.class, ThemeColors.class, SettingsLabels.class, KeyColors.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Ten rows, each empty, in place of what the last test left.
        DecimalGrid.grid = new BigDecimal[10][0];
        // Runs after the reset, so the Application rebuilds the singletons and lists from saved
        // data.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts an activity the way Android does (create, start, resume, first layout). */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // The app polls with a TimeAnimator: frames follow the clock, as on a device, not one after another at once
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start, post-create, resume and makes the window visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // The paused Choreographer draws nothing until the clock moves, so the first frames need
        // this wait.
        waitFor(1000);
        return controller;
    }

    /** Lets the given time pass on the main thread: frames, animations and posted work run. */
    public static void waitFor(long millis) {
        // Moves the main looper's clock ahead and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A short tap at (x, y) in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        // Down and up share one down time, so the view takes them as one gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        // Click handlers and other work the view posts on the up event run in this time.
        waitFor(500);
    }

    /** One touch event at (x, y), for drags and presses that tap() does not cover. */
    public static void touch(View view, long downTime, int action, float x, float y) {
        // Meta state 0: no modifier keys are held.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool and is not used after this.
        event.recycle();
    }

    /** Taps the toolbar's menu button, which opens the settings drawer. */
    public static void tapMenuButton(Toolbar toolbar) {
        // Every ImageButton child is clicked; the navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        waitFor(1000);
    }

    /** Presses and releases a hardware key on the activity. */
    public static void pressKey(Activity activity, int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        // Both events carry the same time and repeat count 0, as one press without auto-repeat.
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState));
        waitFor(100);
    }

    /** Draws the view as the screen shows it and writes it as a PNG. */
    public static File saveScreen(View view, String path) throws Exception {
        // Needs a laid-out view: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        // The path needs a parent folder; a bare file name has none, and getParentFile() then
        // gives null.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Holds a finger on the middle of the view until its long press fires, then lifts it. */
    public static void longPress(View view) {
        longPress(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Holds a finger at (x, y) until the long press fires (time passes in steps, as the press checks chain), then lifts it. */
    public static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten steps of 100 ms, 1000 ms in all, longer than the long-press timeout; one jump would
        // skip the checks the press chains.
        for (int step = 0; step < 10; step++)
            waitFor(100);
        touch(view, down, MotionEvent.ACTION_UP, x, y);
        waitFor(500);
    }

    /** A slow one-finger drag from (x0, y0) to (x1, y1) that stops before lifting, so nothing flings. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten moves 20 ms apart, 200 ms in all; from x 0 to 100 each step moves 10 px.
        for (int step = 1; step <= 10; step++) {
            waitFor(20);
            touch(view, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 10, y0 + (y1 - y0) * step / 10);
        }
        // The pause and a repeat move at the end point bring the tracked speed near zero before
        // the lift.
        waitFor(300);
        touch(view, down, MotionEvent.ACTION_MOVE, x1, y1);
        touch(view, down, MotionEvent.ACTION_UP, x1, y1);
        waitFor(500);
    }

    /** Two fingers side by side around (x, y), spread from fromSpan to toSpan pixels apart. */
    public static void pinch(View view, float x, float y, float fromSpan, float toSpan) {
        long down = SystemClock.uptimeMillis();
        // The pointer index 1 goes into the action bits, so the second finger goes down and up
        // while the first stays.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The first finger goes down alone (count 1), then both are sent with the second's
        // pointer-down.
        twoFingers(view, down, MotionEvent.ACTION_DOWN, 1, x, y, fromSpan);
        twoFingers(view, down, pointerDown, 2, x, y, fromSpan);
        for (int step = 1; step <= 10; step++) {
            waitFor(20);
            twoFingers(view, down, MotionEvent.ACTION_MOVE, 2, x, y, fromSpan + (toSpan - fromSpan) * step / 10);
        }
        twoFingers(view, down, pointerUp, 2, x, y, toSpan);
        // Only finger 0 is left for the final up, at x - toSpan/2.
        twoFingers(view, down, MotionEvent.ACTION_UP, 1, x, y, toSpan);
        waitFor(500);
    }

    private static void twoFingers(View view, long downTime, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 goes left, finger 1 right: x 500 with span 200 puts them at 400 and 600.
            coords[i].x = x + (i == 0 ? -span : span) / 2;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, precision 1 on both axes, device 0, no edge flags, from a
        // touchscreen, flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets time pass frame by frame while the screen is drawn, as on a device: work a frame posts runs, and
     *  animations that move while drawing (the drawer sliding open or shut) get there. */
    public static void waitForDrawn(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        // One bitmap, drawn over again each frame; the view must be laid out, as for saveScreen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 16 ms steps, about 60 frames a second; 1000 ms gives 63 frames, since the last step can
        // go past millis.
        for (long time = 0; time < millis; time += 16) {
            waitFor(16);
            screen.draw(canvas);
        }
    }

    /** Types text into a text editor the way the soft keyboard does, through the editor's input connection. */
    public static void typeText(View editor, String text) {
        // The view must give an input connection, or this call fails; cursor position 1 puts the
        // cursor after the text.
        editor.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        waitFor(100);
    }

    /** The system re-creates the activity (the screen turned, or the app's process brought back): the activity saves its
     *  state and goes, and a new one is made from that state. (ActivityController.recreate() waits for a frame that the
     *  paused Choreographer of launch() does not draw.) */
    public static <T extends Activity> ActivityController<T> recreate(ActivityController<T> controller) {
        android.os.Bundle state = new android.os.Bundle();
        // The order a device uses; the state is saved after stop and before destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) controller.get().getClass();
        // The same intent, with the saved state given to the new activity's create and restore
        // steps.
        ActivityController<T> again = Robolectric.buildActivity(type, controller.get().getIntent()).setup(state);
        waitFor(1000);
        return again;
    }
}
