/*
 * Robolectric tests for the list editor's settings drawer. They tap drawer rows or their plus
 * ends, then check the sheet's formatted values, static PieChartSettings fields, window flags,
 * toolbar and keypad colours, and what SharedPreferences holds after pause. ClickRecorder stands
 * in for the audio shadow so the volume of key clicks can be read, and ShadowVibrator supplies the
 * vibration length. newProcess resets process state and the recorded click before each test. The
 * last test calls it again between two launches, so what comes back must come from storage. The
 * helpers compute tap points from view sizes, including a point on a colour wheel.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.tap;
import static zaltara.piechartmaker.UserActions.touch;
import static zaltara.piechartmaker.UserActions.waitFor;
import static zaltara.piechartmaker.UserActions.waitForDrawn;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowVibrator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ZendaTix.PieChartSettings;
import ZendaTix.SettingsLabels;

/**
 * Registers ClickRecorder for every test in the class in place of Robolectric's own audio shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListEditorSettingsTest.ClickRecorder.class)
public class ListEditorSettingsTest {

    /** Robolectric's audio shadow, also keeping the last key click the app played. */
    @Implements(AudioManager.class)
    public static class ClickRecorder extends ShadowAudioManager {
        /**
         * −1 means no key click since the last reset; it is static so tests can read it without
         * fetching the shadow instance.
         */
        static float lastClickVolume;

        @Implementation
        protected void playSoundEffect(int effectType, float volume) {
            // Only key clicks are recorded; other effects are ignored, and no sound is played.
            if (effectType == AudioManager.FX_KEY_CLICK)
                lastClickVolume = volume;
        }
    }

    @Before
    public void newProcess() throws Exception {
        UserActions.newProcess();
        ClickRecorder.lastClickVolume = -1;
    }

    @Test
    public void numberFormatChangesTheSheet() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        // Keypad codes 10, 14 and 15 act as decimal mark, enter and minus, as the later entry 4 2
        // 14 15 3 10 5 14 giving 42 and −3.5 shows.
        typeIntoListA(editor, 1, 2, 3, 4, 10, 5, 14);
        assertEquals("1234.5", editor.spreadsheet.formattedValues[0][0]);

        openDrawer(editor);
        // Each format tap reformats the stored value at once, without retyping.
        tapRow(editor, R.id.thouSep);
        assertEquals("1\u2009234.5", editor.spreadsheet.formattedValues[0][0]);
        tapRow(editor, R.id.thouSepType);
        assertEquals("1\ue921234.5", editor.spreadsheet.formattedValues[0][0]);
        tapRow(editor, R.id.decimalMarker);
        assertEquals("1\ue922234,5", editor.spreadsheet.formattedValues[0][0]);
        // The decimal-mark key's label follows the chosen marker.
        assertEquals(String.valueOf((char) 6152), editor.keypad.getKey(10).label);
    }

    @Test
    public void drawerPreferencesTakeEffectAndAreStored() {
        ActivityController<ListEditorActivity> controller = launch(ListEditorActivity.class, null);
        ListEditorActivity editor = controller.get();
        Vibrator vibrator = (Vibrator) editor.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        openDrawer(editor);

        // The volume starts at 7, so one plus gives 8, and a key click plays at 8 / 20 = 0.4.
        tapPlus(editor, R.id.volume);
        assertEquals(8, PieChartSettings.volume);
        assertEquals(8 / 20f, ClickRecorder.lastClickVolume, 1e-6);
        // Three plus taps from 0 give a 3 ms vibration, which the vibrator shadow records.
        for (int i = 0; i < 3; i++)
            tapPlus(editor, R.id.hapticFeedback);
        assertEquals(3, PieChartSettings.vibLength);
        assertEquals(3, shadowOf(vibrator).getMilliseconds());

        tapRow(editor, R.id.keepPhoneOn);
        assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        tapRow(editor, R.id.language);
        // Two taps on the language row select Spanish, stored as languageCode 200.
        tapRow(editor, R.id.language);
        assertEquals("es", SettingsLabels.getInstance().resources.getConfiguration().getLocales().get(0).getLanguage());

        // A key press now vibrates and clicks as set
        closeDrawer(editor);
        // Clears the earlier vibration so the 3 ms checked next comes from the key press alone.
        ShadowVibrator.reset();
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        ClickRecorder.lastClickVolume = -1;
        typeIntoListA(editor, 7);
        assertEquals(3, shadowOf(vibrator).getMilliseconds());
        assertEquals(8 / 20f, ClickRecorder.lastClickVolume, 1e-6);

        // The preferences are read after pause, once the activity has written them; vibLength is
        // stored as a long.
        controller.pause();
        SharedPreferences prefs = editor.appState.getPreferences(editor);
        assertEquals(8, prefs.getInt("volume", 0));
        assertEquals(3, prefs.getLong("vibLength", 0));
        assertTrue(prefs.getBoolean("keepScreenOn", false));
        assertEquals(200, prefs.getInt("languageCode", 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void minusAndPlusTouchAreasMeetHalfWayBetweenTheSigns() {
        // Native graphics mode makes draw produce real pixels; at xxhdpi the density is 3.
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        openDrawer(editor);
        View row = editor.settings.findButton(R.id.volume);

        // The columns the minus and the plus are drawn in, from the right half of the row
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        List<Integer> ink = new ArrayList<>();
        // Each column of the right half counts as ink once any pixel in it differs from pixel (1,
        // 1), taken as the background colour.
        for (int x = row.getWidth() / 2; x < row.getWidth(); x++)
            for (int y = 0; y < row.getHeight(); y++)
                if (drawn.getPixel(x, y) != drawn.getPixel(1, 1)) {
                    ink.add(x);
                    break;
                }
        // The minus is the first run of consecutive ink columns, and the plus runs from the next
        // ink column to the last. For ink at 600–610 and 700–712, the centres are 605 and 706 and
        // the middle is 655.5.
        int minusEnd = ink.get(0);
        while (ink.contains(minusEnd + 1))
            minusEnd++;
        float minusCentre = (ink.get(0) + minusEnd) / 2f;
        float plusCentre = (ink.get(ink.indexOf(minusEnd) + 1) + ink.get(ink.size() - 1)) / 2f;
        // near is 2 dp, which is 6 px at density 3, so each tap lands just to one side of the
        // midpoint.
        float middle = (minusCentre + plusCentre) / 2, near = 2 * editor.getResources().getDisplayMetrics().density;

        tap(row, middle - near, row.getHeight() / 2f);
        // From the default of 7, the left tap lowers the volume to 6 and the right tap raises it
        // back to 7.
        assertEquals(6, PieChartSettings.volume);
        tap(row, middle + near, row.getHeight() / 2f);
        assertEquals(7, PieChartSettings.volume);
    }

    @Test
    public void colourThemeSchemeCustomColoursAndReset() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        openDrawer(editor);

        tapRow(editor, R.id.colorScheme);
        int blue = editor.getResources().getColor(R.color.blueTheme);
        assertEquals(blue, toolbarColor(editor));

        View themeColorRow = editor.settings.findButton(R.id.themeColor);
        // The theme colour row stays disabled until a custom set is chosen.
        assertFalse(themeColorRow.isEnabled());
        tapRow(editor, R.id.customNumber);
        assertTrue(themeColorRow.isEnabled());
        // Tapping the row expands it to show the wheel, so its height must grow.
        int collapsed = themeColorRow.getHeight();
        tapRow(editor, R.id.themeColor);
        assertTrue(themeColorRow.getHeight() > collapsed);
        pickOnWheel(themeColorRow);
        float[] hsv = new float[3];
        Color.colorToHSV(toolbarColor(editor), hsv);
        // Hue within 3 of 90 and saturation within 0.05 of 0.5, the point pickOnWheel aims at.
        assertEquals(90, hsv[0], 3);
        assertEquals(0.5f, hsv[1], 0.05f);

        tapRow(editor, R.id.resetColors);
        answerYes(editor);
        assertEquals(blue, toolbarColor(editor));
        // The reset also stores blue as the first theme colour, not just the toolbar's colour.
        assertEquals(blue, editor.appState.getPreferences(editor).getInt("themeColor1", 0));
    }

    @Test
    public void eachCustomColourSetKeepsItsOwnColours() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        int red = editor.getResources().getColor(R.color.red_theme);
        openDrawer(editor);
        tapRow(editor, R.id.customNumber);
        tapRow(editor, R.id.themeColor);
        pickOnWheel(editor.settings.findButton(R.id.themeColor));
        int custom1 = toolbarColor(editor);
        assertNotEquals(red, custom1);

        tapRow(editor, R.id.customNumber);
        assertEquals(2, PieChartSettings.customNumber);
        assertEquals(red, toolbarColor(editor));
        // Four more taps bring customNumber from 2 round to 0, where the wheel row is disabled
        // again.
        for (int set = 3; set <= 6; set++)
            tapRow(editor, R.id.customNumber);
        assertEquals(0, PieChartSettings.customNumber);
        assertFalse(editor.settings.findButton(R.id.themeColor).isEnabled());
        assertEquals(red, toolbarColor(editor));
        // One tap returns to set 1, whose picked colour must come back.
        tapRow(editor, R.id.customNumber);
        assertEquals(custom1, toolbarColor(editor));
    }

    @Test
    public void customKeypadButtonColours() {
        ActivityController<ListEditorActivity> controller = launch(ListEditorActivity.class, null);
        ListEditorActivity editor = controller.get();
        openDrawer(editor);
        tapRow(editor, R.id.customNumber);
        tapRow(editor, R.id.button_colors_on);
        closeDrawer(editor);
        assertTrue(editor.keypad.editable);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.dialogButtonColor).getVisibility());

        // Saved before editing; key 5 is then recoloured, so key 7's old background shows later
        // whether the paste worked.
        int oldSeven = editor.keypad.getKeyBackgroundColor(7), oldText = editor.keypad.getKeyTextColor(5);
        tapKey(editor, 5);
        // With the keypad editable, tapping key 5 selects it for colouring.
        assertEquals(5, editor.appState.currentKeypadButton);
        pickOnWheel(editor.buttonColorBox);
        pickOnWheel(editor.buttonTextColorBox);
        int background = editor.keypad.getKeyBackgroundColor(5);
        int text = editor.keypad.getKeyTextColor(5);
        assertNotEquals(oldSeven, background);
        assertNotEquals(oldText, text);
        assertEquals(background, ((ColorDrawable) editor.keypad.getKey(5).getBackground()).getColor());

        // Copy takes the selected key 5's colours; selecting key 7 must not change them before
        // paste.
        tap(editor.copyButtons, 10, editor.copyButtons.getHeight() / 2f);
        tapKey(editor, 7);
        assertEquals(oldSeven, editor.keypad.getKeyBackgroundColor(7));
        tap(editor.pasteButtons, 10, editor.pasteButtons.getHeight() / 2f);
        assertEquals(background, editor.keypad.getKeyBackgroundColor(7));
        assertEquals(text, editor.keypad.getKeyTextColor(7));

        controller.pause();
        SharedPreferences prefs = editor.appState.getPreferences(editor);
        // The key colours are stored under a separate preference name for each key.
        assertEquals(background, prefs.getInt("keyPadBackgroundColor7n1", 0));
        assertEquals(text, prefs.getInt("keyPadTextColor5n1", 0));
    }

    @Test
    public void listsAndSettingsComeBackAtTheNextStart() throws Exception {
        ActivityController<ListEditorActivity> controller = launch(ListEditorActivity.class, null);
        ListEditorActivity editor = controller.get();
        // Types 42 into row 0 and −3.5 into row 1 of list A.
        typeIntoListA(editor, 4, 2, 14, 15, 3, 10, 5, 14);
        openDrawer(editor);
        // Decimal marker set to comma and thousands separator on, so −3.5 later shows as "-3,5".
        tapRow(editor, R.id.decimalMarker);
        tapRow(editor, R.id.thouSep);
        tapPlus(editor, R.id.volume);
        tapPlus(editor, R.id.hapticFeedback);
        tapRow(editor, R.id.customNumber);
        tapRow(editor, R.id.themeColor);
        pickOnWheel(editor.settings.findButton(R.id.themeColor));
        int themeColor = toolbarColor(editor);
        assertNotEquals(editor.getResources().getColor(R.color.red_theme), themeColor);
        controller.pause().stop().destroy();

        // Clears in-memory state so that values, settings and the theme colour can only come back
        // from storage.
        newProcess();
        editor = launch(ListEditorActivity.class, null).get();
        assertEquals(new BigDecimal("42"), editor.spreadsheet.values[0][0]);
        assertEquals(new BigDecimal("-3.5"), editor.spreadsheet.values[0][1]);
        assertEquals("-3,5", editor.spreadsheet.formattedValues[0][1]);
        assertTrue(editor.appState.isSeparator);
        assertEquals(8, PieChartSettings.volume);
        // One plus tap from 0 gives a vibration length of 1.
        assertEquals(1, PieChartSettings.vibLength);
        assertEquals(1, PieChartSettings.customNumber);
        assertTrue(editor.settings.findButton(R.id.themeColor).isEnabled());
        assertEquals(themeColor, toolbarColor(editor));
    }

    private static void openDrawer(ListEditorActivity editor) {
        UserActions.tapMenuButton(editor.toolbar);
        waitForDrawn(editor, 500);
        assertTrue(editor.drawerLayout.isDrawerOpen(editor.settingsDrawer));
    }

    /** The back key shuts the drawer. */
    private static void closeDrawer(ListEditorActivity editor) {
        UserActions.pressKey(editor, KeyEvent.KEYCODE_BACK, 0);
        waitForDrawn(editor, 500);
        assertFalse(editor.drawerLayout.isDrawerOpen(editor.settingsDrawer));
    }

    private static void typeIntoListA(ListEditorActivity editor, int... keys) {
        // At 30% of the width and 10% of the height, the point the tests use for list A's first
        // cell.
        tap(editor.spreadsheet, editor.spreadsheet.getWidth() * 0.3f, editor.spreadsheet.getHeight() * 0.1f);
        for (int key : keys)
            tapKey(editor, key);
    }

    private static void tapKey(ListEditorActivity editor, int keyCode) {
        View key = editor.keypad.getKey(keyCode);
        tap(key, key.getWidth() / 2f, key.getHeight() / 2f);
    }

    private static void tapRow(ListEditorActivity editor, int id) {
        View row = editor.settings.findButton(id);
        // For a short row the tap is at half height; for an expanded row (width 600, height 400) y
        // = min(400, 100) / 2 = 50, near the top strip instead of inside the wheel.
        tap(row, row.getWidth() / 2f, Math.min(row.getHeight(), row.getWidth() / 6f) / 2f);
        waitFor(16);    // the layout the tap asked for
    }

    /** Taps the "+" at the end of a number row. */
    private static void tapPlus(ListEditorActivity editor, int id) {
        View row = editor.settings.findButton(id);
        // At 93% of the width, where the plus is drawn.
        tap(row, row.getWidth() * 0.93f, row.getHeight() / 2f);
    }

    /** Touches the colour wheel of an open colour box half way down from its centre: hue 90, saturation 0.5. */
    private static void pickOnWheel(View box) {
        float width = box.getWidth(), height = box.getHeight();
        // The wheel spans x from width − height + base to width − padding and y from base to
        // height − padding. For width 1000 and height 400: base 175 and padding 50, so x runs
        // 775–950, the centre is (862.5, 262.5) and below = 175 / 4 = 43.75.
        float base = width / 5 * 0.875f, padding = width * 0.05f;
        float centreX = (width - height + base + width - padding) / 2, centreY = (base + height - padding) / 2;
        float below = (width - padding - (width - height + base)) / 4;
        // Down and up share one down time so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(box, down, MotionEvent.ACTION_DOWN, centreX, centreY + below);
        touch(box, down, MotionEvent.ACTION_UP, centreX, centreY + below);
        waitFor(500);
    }

    private static int toolbarColor(ListEditorActivity editor) {
        return ((ColorDrawable) editor.toolbar.getBackground()).getColor();
    }

    private static void answerYes(ListEditorActivity editor) {
        // Uses the same tag as the new-chart confirmation, and fails if that dialog is not open.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("tagynfrag");
        assertNotNull(dialog);
        View yes = dialog.getDialog().findViewById(R.id.yes);
        tap(yes, yes.getWidth() / 2f, yes.getHeight() / 2f);
        waitFor(1000);
    }
}
