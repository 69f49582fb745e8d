/*
 * Robolectric tests of two flows: exporting the pie chart to the gallery from the chart screen's
 * floating button, and the ad consent question in the list editor. Each export test registers
 * ImageFile streams on the shadow content resolver under the URIs its inserts will get. It then
 * decodes the PNG that the saver thread writes and checks its size, background and pixel colours.
 * Each consent test presses dialog buttons and checks the intent of the next started activity or
 * the editor's stored choice. Every test starts from a new process, so settings and choices from
 * one test do not carry over to the next.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.tap;
import static zaltara.piechartmaker.UserActions.tapMenuButton;
import static zaltara.piechartmaker.UserActions.waitFor;

import android.animation.TimeAnimator;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ObneLio.Keypad;
import ZendaTix.FloatingActionButton;
import ZendaTix.PieChartSettings;
import ZendaTix.Spreadsheet;
import dialogs.ConsentDialog;

/**
 * Native graphics make Canvas and Bitmap draw real pixels, which the getPixel checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportAndConsentTest {

    /**
     * The ad-free choice must open this page both when the store app handles it and when it falls
     * back to a browser.
     */
    private static final String AD_FREE_PAGE = "https://play.google.com/store/apps/details?id=com.example.piechartmakeradfree";

    /** A PNG file in Robolectric's MediaStore: keeps the bytes and waits for the saver's thread to finish. */
    static class ImageFile extends ByteArrayOutputStream {
        /**
         * Released when the saver's try-with-resources closes the stream, which happens after the
         * PNG has been written.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Set on the saver thread and read on the test thread, so it is volatile.
         */
        volatile Thread writer;

        @Override
        public void close() {
            writer = Thread.currentThread();
            closed.countDown();
        }

        Bitmap await() throws InterruptedException {
            assertTrue("the image was written", closed.await(10, TimeUnit.SECONDS));
            // Waiting for the writer thread to end makes sure the bitmap is recycled and the
            // callback has been posted before the test goes on. The join is skipped when the
            // stream was closed on the test thread, because a thread joining itself would just sit
            // out the whole timeout.
            if (writer != Thread.currentThread())
                writer.join(10000);
            waitFor(100);   // the saver's callback runs on the UI thread
            return BitmapFactory.decodeByteArray(toByteArray(), 0, size());
        }
    }

    @Before
    public void freshProcess() throws Exception {
        UserActions.newProcess();
    }

    @Test
    public void chartScreenButtonSavesThePieAsPngAtTheChosenSizeAndBackground() throws Exception {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        tap(sheet, sheet.getWidth() * 0.3f, sheet.getHeight() * 0.1f);
        Keypad keypad = editor.findViewById(R.id.keypad);
        for (int key : new int[] {3, 0, 14, 5, 0, 14, 2, 0, 14})   // 30, 50, 20 into list A
            keypad.getKey(key).performClick();
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        PieChartActivity chart = launch(PieChartActivity.class, shadowOf(editor).getNextStartedActivity()).get();

        ShadowContentResolver resolver = shadowOf(chart.getContentResolver());
        ImageFile first = new ImageFile(), second = new ImageFile();
        // Robolectric numbers its inserts 1, 2 and so on, so the first real export writes into
        // first and the next into second. This only holds if the failed attempt below inserts
        // nothing.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), first);
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), second);
        View fab = chart.findViewById(R.id.fab);
        int sliceA = PieChartSettings.getInstance().pieColors[0];

        // Without storage media the message dialog says so
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
        waitFor(500);
        DialogFragment message = (DialogFragment) chart.getSupportFragmentManager().findFragmentByTag("messagefrag");
        TextView text = message.getView().findViewById(R.id.messageText);
        assertEquals(chart.getString(R.string.no_storage_media), text.getText().toString());
        message.getView().findViewById(R.id.okHelp).performClick();
        waitFor(500);
        // With no storage media the saver never runs, so no gallery entry is inserted.
        assertTrue(resolver.getInsertStatements().isEmpty());

        // Default export: twice the sheet's size on the sheet's white background
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
        Bitmap twice = first.await();
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The relative path is used because the SDK under test is Q or later, so the image goes
        // into the app's folder under Pictures.
        assertEquals("Pictures/PieChartMaker", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // The corner pixel is the background, which is opaque white by default.
        assertEquals(0xffffffff, twice.getPixel(1, 1));
        // The point is given as fractions of the image size, so the same spot inside slice A is
        // checked at any export size.
        assertEquals(sliceA, twice.getPixel((int) (twice.getWidth() * 0.53f), (int) (twice.getHeight() * 0.46f)));

        // In the drawer: size 3 (the + of "screenshot size"), background "transparent" (two taps on the switcher)
        tapMenuButton(chart.findViewById(R.id.toolbar));
        View size = chart.settingsMenu.findButton(R.id.screenShotSize);
        // A tap at 93% of the row's width hits its + button, which raises the size by one.
        tap(size, size.getWidth() * 0.93f, size.getHeight() / 2f);
        chart.settingsMenu.findButton(R.id.screenShotBackground).performClick();
        chart.settingsMenu.findButton(R.id.screenShotBackground).performClick();
        chart.onBackPressed();
        waitFor(1000);

        // The button has left its processing state: it starts the next export
        tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
        Bitmap thrice = second.await();
        // Going from size 2 to size 3 scales the image by 1.5, within a pixel of rounding. For
        // example, 800 pixels becomes 1200.
        assertEquals(twice.getWidth() * 1.5, thrice.getWidth(), 1);
        assertEquals(twice.getHeight() * 1.5, thrice.getHeight(), 1);
        // The unsigned shift isolates the alpha byte as 0 to 255, and 0 means fully transparent.
        assertEquals(0, thrice.getPixel(1, 1) >>> 24);
        assertEquals(sliceA, thrice.getPixel((int) (thrice.getWidth() * 0.53f), (int) (thrice.getHeight() * 0.46f)));
    }

    @Test
    public void theImageHighlightsAKeyboardFocusedLegendEntryAroundItsSwatch() throws Exception {
        PieChartActivity chart = PieChartSettingsTest.openChart(PieChartSettingsTest.THIRTY_FIFTY_TWENTY).get();
        ImageFile image = new ImageFile();
        shadowOf(chart.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), image);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        View sheet = chart.findViewById(R.id.pieChartSheet);
        sheet.requestFocus();
        // Stops at ten presses, so a legend that never takes focus ends the loop and the assert
        // below fails.
        for (int i = 0; i < 10 && PieChartSettingsTest.field(sheet, "legendIndex") < 0; i++)   // Tab over the texts to the legend
            UserActions.pressKey(chart, KeyEvent.KEYCODE_TAB, 0);
        assertEquals(0, PieChartSettingsTest.field(sheet, "legendIndex"), 0);

        View fab = chart.findViewById(R.id.fab);
        tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
        Bitmap twice = image.await();
        int sliceA = PieChartSettings.getInstance().pieColors[0];
        Rect swatch = null;                                               // the legend's swatch of slice A: right of the pie
        // Scans columns from right to left and stops after the first column left of a slice-A band
        // that has no slice-A pixel. The result is the rightmost band, which is the legend swatch,
        // not the pie. For example, if the swatch covers columns 900 to 930 and column 899 has no
        // slice-A pixel, the scan checks 899 and stops at 898.
        for (int x = twice.getWidth() - 1; x >= 0 && (swatch == null || swatch.left == x + 1); x--)
            for (int y = 0; y < twice.getHeight(); y++)
                if (twice.getPixel(x, y) == sliceA) {
                    // The first hit starts a one-pixel rectangle, and every later hit grows it to
                    // cover that pixel.
                    if (swatch == null) swatch = new Rect(x, y, x + 1, y + 1);
                    swatch.union(x, y, x + 1, y + 1);
                }
        // At twice the size the focus colour is still just left of the swatch, where the screen shows it
        assertNotEquals(0xffffffff, twice.getPixel(swatch.left - 3, swatch.centerY()));
    }

    @Test
    public void theButtonSpinsWhileSavingOnlyAsLongAsItIsOnScreen() throws Exception {
        ActivityController<PieChartActivity> controller = PieChartSettingsTest.openChart(PieChartSettingsTest.THIRTY_FIFTY_TWENTY);
        PieChartActivity chart = controller.get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CountDownLatch written = new CountDownLatch(1);
        // The stream's close blocks until the latch is released, so the saver thread stays busy
        // and the button stays in its saving state.
        shadowOf(chart.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"),
                new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        try {
                            // The result of the wait is ignored. After ten seconds the saver
                            // simply goes on.
                            written.await(10, TimeUnit.SECONDS);   // the gallery is slow: the saving goes on
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                });
        View fab = chart.findViewById(R.id.fab);
        // spinner is private, so reflection is the only way the test can see whether the animation
        // runs.
        Field spinnerField = FloatingActionButton.class.getDeclaredField("spinner");
        spinnerField.setAccessible(true);
        TimeAnimator spinner = (TimeAnimator) spinnerField.get(fab);
        try {
            tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
            assertTrue(spinner.isRunning());

            // Taken off the screen and put back while still saving, the button stops spinning and spins again
            ViewGroup parent = (ViewGroup) fab.getParent();
            int index = parent.indexOfChild(fab);
            parent.removeView(fab);
            // Detaching the view stops the animator and attaching it again restarts it, while the
            // save is still running.
            assertFalse(spinner.isRunning());
            parent.addView(fab, index);
            assertTrue(spinner.isRunning());

            // The user leaves the chart screen before the image is saved
            controller.pause().stop().destroy();
            assertFalse(spinner.isRunning());
        } finally {
            // Releases the blocked saver thread, even when an assert failed, so it does not sit
            // out its ten seconds after the test.
            written.countDown();
        }
    }

    private static DialogFragment consentDialog(ListEditorActivity editor) {
        return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("tagconsentfrag");
    }

    private static void press(ListEditorActivity editor, int button) {
        consentDialog(editor).getView().findViewById(button).performClick();
        // The click's effects are posted, so time passes before anything is checked.
        waitFor(500);
    }

    private static String nextPage(ListEditorActivity editor) {
        // Robolectric hands out each started intent once, so consecutive calls return consecutive
        // starts.
        return shadowOf(editor).getNextStartedActivity().getDataString();
    }

    @Test
    public void consentChoiceIsKeptAndTheDrawerLinksOpenTheirPages() {
        ActivityController<ListEditorActivity> firstStart = launch(ListEditorActivity.class, null);
        ListEditorActivity editor = firstStart.get();
        press(editor, R.id.consentGoogleLink);
        // A link opens its page but leaves the dialog open, which is why the next press can still
        // find it.
        assertEquals(editor.getString(R.string.google_privacy_policy), nextPage(editor));
        press(editor, R.id.consentPrivacyLink);
        assertEquals(editor.getString(R.string.privacy_statement), nextPage(editor));
        press(editor, R.id.consentButtonUnpersonalized);
        // Picking an option closes the dialog.
        assertNull(consentDialog(editor));
        firstStart.pause().stop().destroy();

        // The next start does not ask again and serves non-personalised ads
        ActivityController<ListEditorActivity> secondStart = launch(ListEditorActivity.class, null);
        editor = secondStart.get();
        assertNull(consentDialog(editor));
        // The choice is read back from storage on a fresh start, and no dialog is shown.
        assertTrue(editor.consentResolved);
        assertFalse(editor.personalizedAds);

        tapMenuButton(editor.toolbar);
        editor.privacyPolicyTextView.performClick();
        assertEquals(editor.getString(R.string.privacy_statement), nextPage(editor));
        editor.adFreeLink.performClick();
        Intent store = shadowOf(editor).getNextStartedActivity();
        // The ad-free link targets the store app by package.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(AD_FREE_PAGE, store.getDataString());

        // The drawer's consent link asks again; the new choice is kept
        assertEquals(View.VISIBLE, editor.consentChangeTextView.getVisibility());
        editor.consentChangeTextView.performClick();
        waitFor(500);
        press(editor, R.id.consentButtonPersonalized);
        assertTrue(editor.personalizedAds);
        secondStart.pause().stop().destroy();
        // A third start checks that the second choice replaced the first in storage.
        editor = launch(ListEditorActivity.class, null).get();
        assertNull(consentDialog(editor));
        assertTrue(editor.personalizedAds);
    }

    @Test
    public void consentIsAskedUntilTheUserChooses() {
        // The app is left before the consent question comes: it is asked on return
        ShadowChoreographer.setPaused(true);
        ActivityController<ListEditorActivity> start = Robolectric.buildActivity(ListEditorActivity.class)
                .create().start().postCreate(null).resume().pause();
        waitFor(1000);
        // While paused, the question is not shown, even after time passes.
        assertNull(consentDialog(start.get()));
        start.resume().visible();
        waitFor(1000);
        assertTrue(consentDialog(start.get()).getDialog().isShowing());
        assertFalse(start.get().consentResolved);

        // Left and resumed, or turned, while asking: one question, still open
        start.pause().stop().start().resume();
        waitFor(1000);
        assertEquals(1, questions(start.get()));
        // Recreating the activity, as a rotation does, restores the one dialog instead of adding
        // another.
        start = UserActions.recreate(start);
        ListEditorActivity editor = start.get();
        assertEquals(1, questions(editor));
        assertFalse(editor.consentResolved);
        press(editor, R.id.consentButtonUnpersonalized);
        assertTrue(editor.consentResolved);
    }

    /** Consent dialogs on the screen, those being shown too (their transactions done first). */
    private static int questions(ListEditorActivity editor) {
        int questions = 0;
        editor.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : editor.getSupportFragmentManager().getFragments())
            questions += fragment instanceof ConsentDialog ? 1 : 0;
        return questions;
    }

    @Test
    public void adFreeChoiceOpensTheBrowserWhenThereIsNoPlayStore() {
        // With this on, starting an activity that nothing can handle fails. That stands in for a
        // device without the store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Only a browser that takes https VIEW intents is installed, so only an intent without a
        // package can resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        press(editor, R.id.consentButtonAdfree);
        Intent page = shadowOf(editor).getNextStartedActivity();
        // The fallback intent has no package, so it can go to the browser.
        assertNull(page.getPackage());
        assertEquals(AD_FREE_PAGE, page.getDataString());
        // Choosing the ad-free version also closes the editor.
        assertTrue(editor.isFinishing());
    }
}
