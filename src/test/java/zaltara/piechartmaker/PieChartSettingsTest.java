/*
 * Robolectric tests drive the chart screen with simulated taps, drags and key presses, then check
 * the results in saved preferences, in private fields of the sheet read by reflection, and in
 * pixels of the rendered view. Each test starts a new process and takes the settings singleton.
 * openChart types lists into the list editor and launches the chart from the intent that the
 * editor's FAB starts. To hit a label's handles, state saves the label's geometry and at turns it
 * into view coordinates. centreOf and pixel find slices by their exact colour. Persistence checks
 * pause the controller first, then read the settings' preferences.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.drag;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.pressKey;
import static zaltara.piechartmaker.UserActions.tap;
import static zaltara.piechartmaker.UserActions.tapMenuButton;
import static zaltara.piechartmaker.UserActions.typeText;
import static zaltara.piechartmaker.UserActions.waitFor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ObneLio.Keypad;
import QuavaRen.PieChartSheet;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.Spreadsheet;

/** The chart screen's labels, colours, sliders, show checks and drawer settings (jobs J19, J20, J23, J24, J25). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieChartSettingsTest {

    // Keypad keys typing 30, 50, 20 and 10, 40 (14 = Enter)
    static final int[] THIRTY_FIFTY_TWENTY = {3, 0, 14, 5, 0, 14, 2, 0, 14};
    /**
     * Typed as a second list in the drawer test, so the chart has two pies.
     */
    static final int[] TEN_FORTY = {1, 0, 14, 4, 0, 14};

    /**
     * Tests set fields on this instance before openChart, so the chart screen starts with those
     * values.
     */
    PieChartSettings settings;

    @Before
    public void freshSettings() throws Exception {
        // newProcess runs before getInstance, so the instance is the one the new process uses.
        UserActions.newProcess();
        settings = PieChartSettings.getInstance();
    }

    /** Types each list into its column of the list editor and opens the chart with the main FAB. */
    static ActivityController<PieChartActivity> openChart(int[]... lists) {
        // A null intent launches the editor with no extras.
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        Keypad keypad = editor.findViewById(R.id.keypad);
        for (int list = 0; list < lists.length; list++) {
            // The tap lands at 30%, 62% and 94% of the sheet's width for lists 0, 1 and 2, at a
            // tenth of its height, which chooses a cell in that list's column before its keys are
            // pressed.
            tap(sheet, sheet.getWidth() * (0.3f + 0.32f * list), sheet.getHeight() * 0.1f);
            for (int key : lists[list])
                keypad.getKey(key).performClick();
        }
        // The wait lets the FAB's work run, so the shadow has recorded the started intent;
        // getNextStartedActivity returns null if nothing was started.
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        return launch(PieChartActivity.class, intent);
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException; any Number field comes back as a float.
     */
    static float field(Object object, String name) throws Exception {
        java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(object)).floatValue();
    }

    /** A label's x, y, width, height, rotation and text size, as the app saves it. */
    static float[] state(PieLabel label) {
        // A separate "probe" file keeps these writes out of the app's own preferences. Index 0
        // gives keys ending in 0, and commit writes synchronously so the reads below see the
        // values. The int text size comes back as a float.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("probe", 0);
        SharedPreferences.Editor editor = prefs.edit();
        label.save(editor, 0);
        editor.commit();
        return new float[] {prefs.getFloat("pieLabelxPos0", 0), prefs.getFloat("pieLabelyPos0", 0),
                prefs.getFloat("pieLabelWidth0", 0), prefs.getFloat("pieLabelHeight0", 0),
                prefs.getFloat("rotationAngle0", 0), prefs.getInt("pieLabelTextSize0", 0)};
    }

    /** Where a point of the label (parts of its width and height plus parts of a handle, from its top-left) is on the view. */
    static float[] at(PieChartSheet sheet, PieLabel label, float wPart, float hPart, float sPartX, float sPartY) throws Exception {
        // The point is taken from the label's top-left in sheet units: the parts of width and
        // height plus parts of one handle size s. It is rotated by the saved angle about that
        // corner, then zoomed and scrolled. Example at angle 0: label at (100, 50), zoom 2, scroll
        // (10, 0), all parts 0 except sPartX = sPartY = -0.5 gives (100 - s/2) * 2 - 10 and (50 -
        // s/2) * 2.
        float s = sheet.getResources().getDimensionPixelSize(R.dimen.selector_box_size);
        float[] l = state(label);
        float lx = wPart * l[2] + sPartX * s, ly = hPart * l[3] + sPartY * s;
        // The saved angle is read as degrees and cut to a whole number before converting to
        // radians.
        double a = Math.toRadians((int) l[4]);
        float x = l[0] + (float) (lx * Math.cos(a) - ly * Math.sin(a));
        float y = l[1] + (float) (lx * Math.sin(a) + ly * Math.cos(a));
        float zoom = field(sheet, "zoom");
        // Sheet to view: multiply by zoom, then subtract the scroll.
        return new float[] {x * zoom - field(sheet, "scrollX"), y * zoom - field(sheet, "scrollY")};
    }

    /**
     * Renders the view afresh at its current size on each call, so a pixel read reflects the state
     * at that moment.
     */
    static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Coordinates are cut to ints; a point outside the view makes getPixel throw.
     */
    static int pixel(View view, float[] p) {
        return screen(view).getPixel((int) p[0], (int) p[1]);
    }

    /** The middle of what the view draws in exactly this colour (a slice), and how many pixels that is. */
    static float[] centreOf(View view, int colour) {
        // Only exact colour matches count, so blended edge pixels are left out. If no pixel
        // matches, n is 0 and the centre is NaN. The third value serves as an area.
        Bitmap bitmap = screen(view);
        float x = 0, y = 0, n = 0;
        for (int j = 0; j < bitmap.getHeight(); j++)
            for (int i = 0; i < bitmap.getWidth(); i++)
                if (bitmap.getPixel(i, j) == colour) {
                    x += i;
                    y += j;
                    n++;
                }
        return new float[] {x / n, y / n, n};
    }

    @Test
    public void addLabelThenMoveResizeRotateRestyleAndDeleteIt() throws Exception {
        PieChartActivity chart = openChart(THIRTY_FIFTY_TWENTY).get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);

        // The drawer switches the main FAB to "Add label"
        tapMenuButton(chart.mainToolbar);
        // The drawer's fabFunc row switches the main FAB; onBackPressed then closes the drawer.
        chart.settingsMenu.findButton(R.id.fabFunc).performClick();
        chart.onBackPressed();
        waitFor(1000);
        View addLabel = chart.findViewById(R.id.fab1);
        assertEquals(View.VISIBLE, addLabel.getVisibility());
        addLabel.performClick();
        assertEquals(1, settings.labels.size());
        PieLabel label = settings.labels.get(0);
        // Drags are in view pixels and the label is in sheet units, so expected changes are
        // divided by zoom: at zoom 2, a 30-pixel drag moves the label by 15.
        float zoom = field(sheet, "zoom");

        float[] start = state(label);
        // Each handle is found again from the label's current state, because every step changes
        // its position, size or angle.
        float[] p = at(sheet, label, 0, 0, -0.5f, -0.5f);                 // move handle, top-left
        drag(sheet, p[0], p[1], p[0] + 30, p[1] + 20);
        float[] moved = state(label);
        assertEquals(start[0] + 30 / zoom, moved[0], 0.5f);
        assertEquals(start[1] + 20 / zoom, moved[1], 0.5f);

        // Dragging by (+20, +10) should grow the width by 20 / zoom and the height by 10 / zoom,
        // with the position unchanged.
        p = at(sheet, label, 1, 1, 0.5f, 0.5f);                           // resize handle, bottom-right
        drag(sheet, p[0], p[1], p[0] + 20, p[1] + 10);
        float[] resized = state(label);
        assertEquals(moved[2] + 20 / zoom, resized[2], 0.5f);
        assertEquals(moved[3] + 10 / zoom, resized[3], 0.5f);

        p = at(sheet, label, 0, 0.5f, -0.5f, -0.5f);                      // text size +, left
        tap(sheet, p[0], p[1]);
        // One tap raises the saved int text size by exactly 1.
        assertEquals(resized[5] + 1, state(label)[5], 0);

        p = at(sheet, label, 0.5f, 1, 0, 0.5f);                           // rotate handle, bottom centre, turned about the top-left
        // The corner is taken before the drag, since at reads the label's current angle.
        float[] corner = at(sheet, label, 0, 0, 0, 0);
        drag(sheet, p[0], p[1], p[0] - 25, p[1]);
        // The expected turn is the difference between the bearings from the corner to the drag's
        // end and to its start. It is checked against the saved absolute angle, so it holds only
        // while the label starts unturned.
        double turned = Math.toDegrees(Math.atan2(p[1] - corner[1], p[0] - 25 - corner[0])
                - Math.atan2(p[1] - corner[1], p[0] - corner[0]));
        assertEquals(turned, state(label)[4], 0.5);

        p = at(sheet, label, 0, 1, -0.5f, 0.5f);                          // text colour handle, bottom-left
        tap(sheet, p[0], p[1]);
        assertTrue(chart.colorSelectorOpen);
        // With the selector open, paste sets the label's text colour to settings.piePasteColor.
        chart.pasteColorButton.performClick();
        assertEquals(settings.piePasteColor, label.getTextColor());
        // This closes the colour selector.
        chart.onBackPressed();

        p = at(sheet, label, 0.5f, 0.5f, 0, 0);                           // select the label again
        // The label is tapped in its middle before the close handle is tapped.
        tap(sheet, p[0], p[1]);
        p = at(sheet, label, 1, 0, 0.5f, -0.5f);                          // close handle, top-right
        tap(sheet, p[0], p[1]);
        assertEquals(0, settings.labels.size());
    }

    @Test
    public void labelHandlesAreDrawnWhereTheyAreGrabbedWithTheLegendOnTheLeft() throws Exception {
        // Both values are set before openChart, so the new screen starts with them and no drawer
        // step is needed.
        settings.pieLegendPosition = 2;                                   // the right-to-left default
        settings.actionButtonTypePie = 1;                                 // the main FAB adds labels
        PieChartActivity chart = openChart(THIRTY_FIFTY_TWENTY).get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        chart.findViewById(R.id.fab1).performClick();
        PieLabel label = settings.labels.get(0);

        float[] p = at(sheet, label, 0, 1, -0.5f, 0.5f);                  // text colour handle, a filled square
        // Hex strings make a failure show readable colours. The equality shows that the handle is
        // drawn at the same point where the next tap grabs it.
        assertEquals(Integer.toHexString(label.getTextColor()), Integer.toHexString(pixel(sheet, p)));
        tap(sheet, p[0], p[1]);
        assertTrue(chart.colorSelectorOpen);
    }

    @Test
    @Config(qualifiers = "ar")                                            // an Arabic device: right to left
    public void aTapInsideARightToLeftLabelKeepsItChosen() throws Exception {
        settings.actionButtonTypePie = 1;                                 // the main FAB adds labels
        PieChartActivity chart = openChart(THIRTY_FIFTY_TWENTY).get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        chart.findViewById(R.id.fab1).performClick();
        PieLabel label = settings.labels.get(0);
        // The text goes into the label just added, so "Hi" is its text.
        typeText(sheet, "Hi");
        java.lang.reflect.Field titleField = PieChartSheet.class.getDeclaredField("mainTitle");
        titleField.setAccessible(true);
        // The main title's offsetY is the y that the label's origin is dragged to.
        float titleTop = field(titleField.get(sheet), "offsetY");
        String title = settings.pieChartMainTitle;

        // The move handle, right of the label's top right corner, lifts the label's first line onto the main title
        float zoom = field(sheet, "zoom"), s = sheet.getResources().getDimensionPixelSize(R.dimen.selector_box_size);
        float x = field(label, "originX"), y = field(label, "originY");
        float hx = (x + s / 2) * zoom - field(sheet, "scrollX"), hy = (y - s / 2) * zoom - field(sheet, "scrollY");
        // The drag is purely vertical, by (titleTop - y) * zoom view pixels, so the label's origin
        // ends at the title's top.
        drag(sheet, hx, hy, hx, hy + (titleTop - y) * zoom);

        // A tap in the label, left of its text and over the title: the label keeps the typing
        x = field(label, "originX") - 1.5f * s;
        y = field(label, "originY") + label.getTextSizeValue() * 0.5f;
        tap(sheet, x * zoom - field(sheet, "scrollX"), y * zoom - field(sheet, "scrollY"));
        typeText(sheet, "!");
        assertEquals(title, settings.pieChartMainTitle);
        // "Hi" plus "!" is 3 characters; the title being unchanged shows the tap did not move the
        // typing to it.
        assertEquals(3, label.getText().length());
    }

    @Test
    public void keysTurnALabelAndTheViewCentresOnItsChosenHandle() throws Exception {
        settings.actionButtonTypePie = 1;                                 // the main FAB adds labels
        PieChartActivity chart = openChart(THIRTY_FIFTY_TWENTY).get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        // Focus sends the pressed keys to the sheet.
        sheet.requestFocus();
        chart.findViewById(R.id.fab1).performClick();
        PieLabel label = settings.labels.get(0);
        for (int i = 0; i < 8; i++)                                       // zoomed in, the sheet is bigger than the view
            pressKey(chart, KeyEvent.KEYCODE_PLUS, KeyEvent.META_CTRL_ON);

        for (int i = 0; i < 6; i++)                                       // Tab goes over the handles: move ... rotate
            pressKey(chart, KeyEvent.KEYCODE_TAB, 0);
        for (int i = 0; i < 30; i++)
            pressKey(chart, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        // Each of the 30 right presses turns the label by one degree the negative way, which gives
        // -30.
        assertEquals(-30, state(label)[4], 0);
        pressKey(chart, KeyEvent.KEYCODE_TAB, 0);                         // the resize handle, which the view centres on
        // The wait gives the view time to scroll before the handle's position is checked, within 2
        // pixels of the view centre.
        waitFor(1000);
        float[] p = at(sheet, label, 1, 1, 0.5f, 0.5f);
        assertEquals(sheet.getWidth() / 2f, p[0], 2);
        assertEquals(sheet.getHeight() / 2f, p[1], 2);
    }

    @Test
    public void recolourSlicesWithTheWheelCopyAndPaste() throws Exception {
        PieChartActivity chart = openChart(THIRTY_FIFTY_TWENTY).get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        // Index 1 is the 50 slice and index 2 the 20 slice. Their centres are found before any
        // recolouring, because later lookups by the old colour would fail.
        int blue = settings.pieColors[1];
        float[] fifty = centreOf(sheet, blue);
        float[] twenty = centreOf(sheet, settings.pieColors[2]);

        // Tap the 50 slice, then a point of the colour wheel
        tap(sheet, fifty[0], fifty[1]);
        assertTrue(chart.colorSelectorOpen);
        View wheel = chart.colorSelectorButton;
        // The wheel is tapped at 75% of its width and 55% of its height; the chosen colour is
        // stored straight into pieColors[1].
        tap(wheel, wheel.getWidth() * 0.75f, wheel.getHeight() * 0.55f);
        int picked = settings.pieColors[1];
        assertNotEquals(blue, picked);
        // The same point, redrawn, must now show the new colour.
        assertEquals(picked, pixel(sheet, fifty));

        // Copy it, and paste it onto the 20 slice
        chart.copyColorButton.performClick();
        chart.onBackPressed();
        // After the selector closes, tapping the 20 slice selects it, so paste writes
        // pieColors[2].
        tap(sheet, twenty[0], twenty[1]);
        chart.pasteColorButton.performClick();
        assertEquals(picked, settings.pieColors[2]);
        assertEquals(picked, pixel(sheet, twenty));
    }

    /** Drags a slider's thumb by a part of its track, from where the thumb is drawn (past 1: to the end). */
    static void slide(PieChartActivity chart, int id, float part) throws Exception {
        View slider = chart.findViewById(id);
        // The thumb's x comes from the slider's private thumbOffset plus fixed parts of its width
        // and height. Both ends of the drag keep 60% of the height, so only x changes.
        float w = slider.getWidth(), thumb = 0.1f * w + field(slider, "thumbOffset") + 0.135f * slider.getHeight();
        drag(slider, thumb, slider.getHeight() * 0.6f, thumb + part * 0.736f * w, slider.getHeight() * 0.6f);
    }

    @Test
    public void shapeTheChartWithTheSliders() throws Exception {
        ActivityController<PieChartActivity> controller = openChart(THIRTY_FIFTY_TWENTY);
        PieChartActivity chart = controller.get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        float[] fifty = centreOf(sheet, settings.pieColors[1]);

        slide(chart, R.id.startAngle, 0.5f);                              // half a turn: the 50 slice moves away
        // After a half turn, another colour covers the 50 slice's old centre.
        assertNotEquals(settings.pieColors[1], pixel(sheet, fifty));
        slide(chart, R.id.donutSize, 1.1f);                                // a hole where it was
        assertEquals(settings.pieBackgroundColor, pixel(sheet, fifty));
        float green = centreOf(sheet, settings.pieColors[0])[2];
        slide(chart, R.id.angle3D, 1.1f);                                  // the top seen edge-on
        // Seen edge-on, the first slice covers less than a quarter of the pixels it had before.
        assertTrue(centreOf(sheet, settings.pieColors[0])[2] < green / 4);
        slide(chart, R.id.depth, 1.1f);
        float unit = chart.getResources().getDimension(R.dimen.unit_sheet_size);
        // The sizes are read after the depth change, so the next asserts measure only the padding:
        // each maxed padding adds one unit.
        float w = sheet.getSheetWidth(), h = sheet.getSheetHeight();
        slide(chart, R.id.horizPadding, 1.1f);                             // half a pie on each side
        slide(chart, R.id.vertPadding, 1.1f);
        assertEquals(w + unit, sheet.getSheetWidth(), 0.01f);
        assertEquals(h + unit, sheet.getSheetHeight(), 0.01f);

        // Pausing makes the activity save, so the preferences hold the slider values; the maxed
        // sliders are expected to store 95, 90 and 1.
        controller.pause();
        SharedPreferences prefs = settings.getPreferences(chart);
        assertEquals(180, prefs.getFloat("startAngle", 0), 0.5f);
        assertEquals(95, prefs.getFloat("donutSize", 0), 0);
        assertEquals(90, prefs.getFloat("angle3D", 0), 0);
        assertEquals(1, prefs.getFloat("depth", 0), 0);
        assertEquals(1, prefs.getFloat("horizPadding", 0), 0);
        assertEquals(1, prefs.getFloat("vertPadding", 0), 0);
    }

    @Test
    public void showAndHideTheTitlesAndTheLegend() throws Exception {
        ActivityController<PieChartActivity> controller = openChart(THIRTY_FIFTY_TWENTY);
        PieChartActivity chart = controller.get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        float w = sheet.getSheetWidth(), h = sheet.getSheetHeight();

        // Each check starts on, so each click hides its item; every hidden item must shrink the
        // sheet further.
        chart.showMainTitleCheck.performClick();
        float noMainTitle = sheet.getSheetHeight();
        assertTrue(noMainTitle < h);
        chart.showPieTitlesCheck.performClick();
        assertTrue(sheet.getSheetHeight() < noMainTitle);
        chart.showLegendCheck.performClick();
        assertTrue(sheet.getSheetWidth() < w);

        controller.pause();
        SharedPreferences prefs = settings.getPreferences(chart);
        // The default true makes a missing key fail the test, as well as a key left true.
        assertFalse(prefs.getBoolean("showPieMainTitle", true));
        assertFalse(prefs.getBoolean("showPieTitles", true));
        assertFalse(prefs.getBoolean("showPieLegend", true));
    }

    /** Taps the plus (or minus) of a number row in the settings drawer. */
    static void tapNumber(PieChartActivity chart, int id, boolean plus) {
        View row = chart.settingsMenu.findButton(id);
        // The plus is tapped at 93% of the row's width and the minus at 78%.
        tap(row, row.getWidth() * (plus ? 0.93f : 0.78f), row.getWidth() * 0.1f);
    }

    @Test
    public void changeTheChartSettingsInTheDrawer() throws Exception {
        // Two lists give two pies, so the pies-per-row change can stack them.
        ActivityController<PieChartActivity> controller = openChart(THIRTY_FIFTY_TWENTY, TEN_FORTY);
        PieChartActivity chart = controller.get();
        PieChartSheet sheet = chart.findViewById(R.id.pieChartSheet);
        tapMenuButton(chart.mainToolbar);

        float w = sheet.getSheetWidth(), h = sheet.getSheetHeight();
        tapNumber(chart, R.id.piesPerRow, false);
        tapNumber(chart, R.id.piesPerRow, false);                         // 3 -> 1: the two pies stack
        assertTrue(sheet.getSheetWidth() < w && sheet.getSheetHeight() > h);

        String[] keys = {"pieMainTitleSize", "pieTitleSize", "pieMargin", "pieLegendSize", "screenshotMultiplier"};
        int[] ids = {R.id.mainTitleSize, R.id.titleSize, R.id.marginSize, R.id.labelSize, R.id.screenShotSize};
        // The old values are taken before any tap; each key is then expected to be saved one
        // higher.
        int[] before = {settings.pieMainTitleSize, settings.pieTitleSize, settings.pieMargin, settings.pieLegendSize,
                settings.screenshotMultiplier};
        // The first three entries of ids are the title and margin rows.
        for (int i = 0; i < 3; i++) {                                     // bigger titles and margin: a taller sheet
            h = sheet.getSheetHeight();
            tapNumber(chart, ids[i], true);
            assertTrue(keys[i], sheet.getSheetHeight() > h);
        }
        w = sheet.getSheetWidth();
        tapNumber(chart, R.id.labelSize, true);                           // a bigger legend: a wider sheet
        assertTrue(sheet.getSheetWidth() > w);
        // The screenshot size has no visible effect on the sheet and is only checked among the
        // saved values.
        tapNumber(chart, R.id.screenShotSize, true);

        // The second slice's centre shows where the pies lie before the legend moves.
        float[] blue = centreOf(sheet, settings.pieColors[1]);
        for (int i = 0; i < 3; i++)                                       // right, right (RTL), left (RTL), left
            chart.settingsMenu.findButton(R.id.legendPosition).performClick();
        assertTrue(centreOf(sheet, settings.pieColors[1])[0] > blue[0]);  // the pies make room for it
        // This toggles the screenshot background, which is saved as 1.
        chart.settingsMenu.findButton(R.id.screenShotBackground).performClick();

        for (int id : new int[] {R.id.backgroundColor, R.id.textColor}) { // open each colour row, tap its wheel
            View row = chart.settingsMenu.findButton(id);
            // The click opens the row; the wait lets its wheel lay out before the tap at 75% and
            // 55% of the row.
            row.performClick();
            waitFor(500);
            tap(row, row.getWidth() * 0.75f, row.getHeight() * 0.55f);
        }
        assertNotEquals(Color.WHITE, settings.pieBackgroundColor);
        // A pixel 2 rows below the top, at mid-width, shows the new background.
        assertEquals(settings.pieBackgroundColor, pixel(sheet, new float[] {sheet.getWidth() * 0.5f, 2}));

        // The original colour is read from resources, so the saved text colour can be checked as
        // changed.
        int originalText = chart.getResources().getColor(R.color.originalTextColor);
        controller.pause();
        SharedPreferences prefs = settings.getPreferences(chart);
        assertEquals(1, prefs.getInt("piesPerRow", 0));
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], before[i] + 1, prefs.getInt(keys[i], 0));
        assertEquals(3, prefs.getInt("pieLegendPosition", 0));
        assertEquals(1, prefs.getInt("screenshotBackground", 0));
        assertEquals(settings.pieBackgroundColor, prefs.getInt("pieBackgroundColor", 0));
        assertNotEquals(originalText, prefs.getInt("pieTextColor", originalText));
    }
}
