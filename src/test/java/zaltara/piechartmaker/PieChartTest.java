/*
 * Robolectric tests follow values typed in the list editor through to the drawn chart: one pie per
 * list with data, slice shares, zoom and pan, error messages, title and legend editing, and the
 * value picker. Checks run on rendered bitmaps. pies scans columns for the first two slice colours
 * to get each pie's bounds. swatch, inkAbove and inkRightOf then find legend and title text
 * relative to those bounds, so taps land on them. makeChart keeps the chart's controller in a
 * field, which the back-navigation and recreation tests reuse.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.drag;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.longPress;
import static zaltara.piechartmaker.UserActions.pinch;
import static zaltara.piechartmaker.UserActions.pressKey;
import static zaltara.piechartmaker.UserActions.recreate;
import static zaltara.piechartmaker.UserActions.tap;
import static zaltara.piechartmaker.UserActions.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import ObneLio.Keypad;
import QuavaRen.PieChartSheet;
import ZendaTix.PieChartSettings;
import ZendaTix.Spreadsheet;
import dialogs.MessageDialog;
import dialogs.PieValuePickerDialog;
import utils.ClipboardUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PieChartTest {

    private ListEditorActivity editor;
    private PieChartSettings settings;
    /**
     * Set by each makeChart call and used to pause, destroy or recreate the current chart screen.
     */
    private ActivityController<PieChartActivity> chartController;

    @Before
    public void freshInstall() throws Exception {
        UserActions.newProcess();
        settings = PieChartSettings.getInstance();
        editor = launch(ListEditorActivity.class, null).get();
    }

    @Test
    public void fabMakesOnePiePerListWithSlicesSizedByValue() {
        typeList(0, "1", "3");      // list A: 1, 3
        typeList(2, "1", "1");      // list C: 1, 1 (list B stays empty)
        PieChartActivity chart = makeChart();

        Bitmap screen = draw(chart.pieSheet);
        List<Rect> pies = pies(screen);
        assertEquals(2, pies.size());
        // List A's first value is 1 of a total of 4, so 0.25; list C's is 1 of 2, so 0.5.
        assertEquals(0.25, firstSliceShare(screen, pies.get(0)), 0.03);
        assertEquals(0.5, firstSliceShare(screen, pies.get(1)), 0.03);
    }

    @Test
    public void dragPinchAndZoomKeysMoveAndScaleTheChart() {
        typeList(0, "1", "3");
        PieChartActivity chart = makeChart();
        View sheet = chart.pieSheet;
        // Ctrl+minus and Ctrl+Alt+Down must each shrink the drawn pie below 95% of its width.
        assertTrue(zoomAfterKey(chart, KeyEvent.KEYCODE_MINUS, KeyEvent.META_CTRL_ON) < 0.95);
        assertTrue(zoomAfterKey(chart, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON) < 0.95);

        Rect zoomedOut = onlyPie(sheet);
        pinch(sheet, zoomedOut.centerX(), zoomedOut.centerY(), 180, 270);
        Rect pinched = onlyPie(sheet);
        // The pinch around the pie's centre must widen it by more than 20%.
        assertTrue(pinched.width() > zoomedOut.width() * 1.2);

        // The drag starts 20 pixels in from the bottom-left and moves by (+30, -20); the pie must
        // follow by the same pixels, within 2.
        drag(sheet, 20, sheet.getHeight() - 20, 50, sheet.getHeight() - 40);
        Rect dragged = onlyPie(sheet);
        assertEquals(pinched.left + 30, dragged.left, 2);
        assertEquals(pinched.top - 20, dragged.top, 2);

        assertTrue(zoomAfterKey(chart, KeyEvent.KEYCODE_PLUS, KeyEvent.META_CTRL_ON) > 1.05);
        assertTrue(zoomAfterKey(chart, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON) > 1.05);
    }

    // How much a key press scales the drawn pie
    private double zoomAfterKey(PieChartActivity chart, int keyCode, int metaState) {
        // Returns the ratio of the pie's width after the key to its width before; above 1 means
        // zoomed in.
        double before = onlyPie(chart.pieSheet).width();
        pressKey(chart, keyCode, metaState);
        return onlyPie(chart.pieSheet).width() / before;
    }

    private Rect onlyPie(View sheet) {
        List<Rect> pies = pies(draw(sheet));
        assertEquals(1, pies.size());
        return pies.get(0);
    }

    @Test
    public void fabShowsAMessageForNoDataOrAListWithANegativeOrInfiniteValue() {
        assertEquals("There is no data to show.", messageAfterFab());
        typeList(2, "1E999");   // too big for a number: infinite
        // "1E999" overflows to infinity and is rejected like bad data.
        assertEquals("Invalid data in list C.", messageAfterFab());
        typeList(1, "4", "-5");
        // List C is still invalid here, yet the message names B, the earlier list.
        assertEquals("Invalid data in list B.", messageAfterFab());
        // None of the three presses started the chart screen.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    // Presses the main FAB, reads the message dialog and closes it with OK
    private String messageAfterFab() {
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        // The dialog is found by the fragment tag the editor shows it under.
        MessageDialog dialog = (MessageDialog) editor.getSupportFragmentManager().findFragmentByTag("taginvalfrag");
        String message = ((TextView) dialog.getView().findViewById(R.id.messageText)).getText().toString();
        dialog.getView().findViewById(R.id.okHelp).performClick();
        // The wait lets the dialog close before the next FAB press.
        waitFor(1000);
        return message;
    }

    @Test
    public void editTitlesAndLegendThroughKeyboardClipboardAndToolbar() {
        typeList(0, "1", "3");
        typeList(2, "1", "1");
        PieChartActivity chart = makeChart();
        PieChartSheet sheet = chart.pieSheet;
        Bitmap screen = draw(sheet);
        // Index 1 is list C's pie, since B has no pie.
        Rect pieC = pies(screen).get(1);
        Rect titleC = inkAbove(screen, pieC);
        // A full-width band at C's title rows finds the nearest ink above it, the main title.
        Rect mainTitle = inkAbove(screen, new Rect(0, titleC.top, screen.getWidth(), titleC.bottom));
        // The first legend label is the text right of the first colour's swatch, searched from the
        // pie's right edge.
        Rect label1 = inkRightOf(screen, swatch(screen, pieC.right, settings.pieColors[0]));

        tap(sheet, titleC.centerX(), titleC.centerY());
        assertTrue(shadowOf(chart.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        type(sheet, "Sales");
        assertEquals("Sales", settings.pieChartTitles[2]);

        longPress(sheet, titleC.centerX(), titleC.centerY());
        assertEquals(View.VISIBLE, chart.contextualToolbar.getVisibility());
        toolbar(chart, R.id.selecAll);
        toolbar(chart, R.id.copy);
        assertEquals("Sales", ClipboardUtils.getText(chart));

        // The tap is 2 pixels inside the label's left edge, the only edge inkRightOf finds.
        tap(sheet, label1.left + 2, label1.centerY());
        type(sheet, "Apples");
        assertEquals("Apples", settings.pieChartLegendLabels[0]);
        longPress(sheet, label1.left + 2, label1.centerY());
        toolbar(chart, R.id.selecAll);
        toolbar(chart, R.id.cut);
        // Cut empties the legend label and puts its text on the clipboard.
        assertEquals("", settings.pieChartLegendLabels[0]);
        assertEquals("Apples", ClipboardUtils.getText(chart));

        longPress(sheet, mainTitle.centerX(), mainTitle.centerY());
        toolbar(chart, R.id.paste);
        assertEquals("Apples", settings.pieChartMainTitle);

        // Back in the list editor, a new chart shows the edited title on its own pie, list C
        pressKey(chart, KeyEvent.KEYCODE_BACK, 0);
        // The old screen is torn down fully before a new chart is made from the editor.
        chartController.pause().stop().destroy();
        PieChartSheet again = makeChart().pieSheet;
        // The old title coordinates still hit C's title, whose text was kept as the title of list
        // index 2.
        tap(again, titleC.centerX(), titleC.centerY());
        assertEquals("Sales", again.getTextBoxText());
    }

    @Test
    public void insertAPercentageOrATotalFromTheValuePicker() {
        typeList(0, "1", "3");
        typeList(2, "1", "1");
        PieChartActivity chart = makeChart();
        PieChartSheet sheet = chart.pieSheet;
        Bitmap screen = draw(sheet);
        Rect pieC = pies(screen).get(1);
        Rect titleC = inkAbove(screen, pieC);
        Rect mainTitle = inkAbove(screen, new Rect(0, titleC.top, screen.getWidth(), titleC.bottom));

        // The percentage of C's first value goes at the end of C's title
        tap(sheet, titleC.centerX(), titleC.centerY());
        type(sheet, "Share ");
        // The long press is 2 pixels left of the pie's right edge, on the title row, so the
        // insertion point is after the typed text.
        longPress(sheet, pieC.right - 2, titleC.centerY());
        toolbar(chart, R.id.pasteNumber);
        // Column 4 is C's percentage, because the picker shows only A and C: header, A value, A %,
        // C value, C %. Row 1 is the first value, and 1 of 2 gives 50%.
        tapPickerCell(chart, 4, 1);
        assertEquals("Share 50%", settings.pieChartTitles[2]);
        assertTrue(shadowOf(chart.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        // The total of list A becomes the main title
        longPress(sheet, mainTitle.centerX(), mainTitle.centerY());
        toolbar(chart, R.id.pasteNumber);
        // Column 1 is A's value column and row 3 the total after its two values: 1 + 3 = 4.
        tapPickerCell(chart, 1, 3);
        assertEquals("4", settings.pieChartMainTitle);
    }

    @Test
    public void valuePickerOpenWhileTheChartScreenIsRecreated() {
        typeList(0, "1", "3");
        PieChartActivity chart = makeChart();
        Bitmap screen = draw(chart.pieSheet);
        Rect titleA = inkAbove(screen, pies(screen).get(0));
        Rect mainTitle = inkAbove(screen, new Rect(0, titleA.top, screen.getWidth(), titleA.bottom));
        longPress(chart.pieSheet, mainTitle.centerX(), mainTitle.centerY());
        toolbar(chart, R.id.pasteNumber);
        // The picker is open while the activity is recreated.
        chartController = recreate(chartController);

        // The picker closes with the old screen, as the app's other dialogs do; on the new one it opens and picks again
        chart = chartController.get();
        assertNull(chart.getSupportFragmentManager().findFragmentByTag("pievalpickfragtag"));
        longPress(chart.pieSheet, mainTitle.centerX(), mainTitle.centerY());
        toolbar(chart, R.id.pasteNumber);
        tapPickerCell(chart, 1, 3);
        assertEquals("4", settings.pieChartMainTitle);
    }

    // Taps a cell of the value picker, just right of its left grid line:
    // columns are the row header, then value and percentage of each list; rows are the list header, the values and the total
    private static void tapPickerCell(PieChartActivity chart, int column, int row) {
        PieValuePickerDialog dialog = (PieValuePickerDialog) chart.getSupportFragmentManager().findFragmentByTag("pievalpickfragtag");
        View picker = dialog.getView().findViewById(R.id.pieValPick);
        Bitmap grid = draw(picker);
        // Row lines are found across the full width. Column lines are looked for only from 2
        // pixels below the last row line.
        List<Integer> rows = lines(grid, true, 0);
        List<Integer> columns = lines(grid, false, rows.get(rows.size() - 1) + 2);
        rows.add(2 * rows.get(rows.size() - 1) - rows.get(rows.size() - 2));
        rows.add(0, 0);
        columns.add(0, 0);
        tap(picker, columns.get(column) + 4, (rows.get(row) + rows.get(row + 1)) / 2f);
    }

    // The grid lines across the bitmap (rows if across, else columns), looking from 'from' on
    private static List<Integer> lines(Bitmap grid, boolean across, int from) {
        // The bottom-right pixel is taken to be the background.
        int background = grid.getPixel(grid.getWidth() - 1, grid.getHeight() - 1);
        int length = across ? grid.getHeight() : grid.getWidth();
        List<Integer> lines = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            int drawn = 0, all = 0;
            for (int j = from; j < (across ? grid.getWidth() : grid.getHeight()); j++, all++)
                if ((across ? grid.getPixel(j, i) : grid.getPixel(i, j)) != background) drawn++;
            // A line is a row or column where over 90% of the pixels from 'from' on differ from
            // the background. A line directly after a recorded one is skipped, so a two-pixel line
            // counts once.
            if (drawn > all * 0.9 && (lines.isEmpty() || lines.get(lines.size() - 1) < i - 1)) lines.add(i);
        }
        return lines;
    }

    // What the soft keyboard sends for typed text
    private static void type(PieChartSheet sheet, String text) {
        // commitText with cursor position 1 leaves the cursor after the text, as typing would.
        sheet.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        waitFor(100);
    }

    private static void toolbar(PieChartActivity chart, int itemId) {
        chart.contextualToolbar.findViewById(itemId).performClick();
        waitFor(100);
    }

    // Types the values into a list (0 = A) with the keypad, each followed by the next-row key
    private void typeList(int list, String... values) {
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        Keypad keypad = editor.findViewById(R.id.keypad);
        float width = editor.getResources().getDimension(R.dimen.table_element_width);
        float height = editor.getResources().getDimension(R.dimen.table_element_height);
        // List 2, for example, is tapped at three cell widths and one and a half cell heights.
        tap(sheet, width * (list + 1), height * 1.5f);   // first row, past the row numbers and below the list names
        for (String value : values) {
            for (char key : value.toCharArray())
                keypad.getKey(key == '-' ? 15 : key == 'E' ? 11 : key - '0').performClick();
            keypad.getKey(14).performClick();
        }
    }

    private PieChartActivity makeChart() {
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        // The chart is launched with the intent the editor's FAB started, and its controller is
        // kept.
        chartController = launch(PieChartActivity.class, shadowOf(editor).getNextStartedActivity());
        return chartController.get();
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Every test list has at most two values, so each pie uses only these two colours.
     */
    private boolean isSlice(int pixel) {
        return pixel == settings.pieColors[0] || pixel == settings.pieColors[1];
    }

    // The areas in the colours of slices 1 and 2, left to right, wider than a legend swatch
    // (the step past the right edge closes the last area)
    private List<Rect> pies(Bitmap screen) {
        List<Rect> pies = new ArrayList<>();
        Rect run = null;
        for (int x = 0; x <= screen.getWidth(); x++) {
            int top = -1, bottom = -1;
            for (int y = 0; x < screen.getWidth() && y < screen.getHeight(); y++)
                if (isSlice(screen.getPixel(x, y))) {
                    if (top < 0) top = y;
                    bottom = y;
                }
            if (top >= 0) {
                if (run == null) run = new Rect(x, top, x, bottom);
                // The second union adds 1 to x and y, so right and bottom are exclusive like
                // Rect's.
                run.union(x, top);
                run.union(x + 1, bottom + 1);
            } else if (run != null) {
                // Runs 20 pixels wide or less are dropped, which leaves out legend swatches.
                if (run.width() > 20) pies.add(run);
                run = null;
            }
        }
        return pies;
    }

    // Legend swatch: the small square of the colour right of the pies
    private static Rect swatch(Bitmap screen, int fromX, int colour) {
        // Bounds of every pixel of the colour from fromX rightward; null if there is none.
        Rect swatch = null;
        for (int x = fromX; x < screen.getWidth(); x++)
            for (int y = 0; y < screen.getHeight(); y++)
                if (screen.getPixel(x, y) == colour) {
                    if (swatch == null) swatch = new Rect(x, y, x + 1, y + 1);
                    swatch.union(x, y, x + 1, y + 1);
                }
        return swatch;
    }

    private static boolean ink(Bitmap screen, int x, int y) {
        // Any pixel that is not white counts as ink, which relies on a white background.
        return screen.getPixel(x, y) != Color.WHITE;
    }

    // The first drawn text above the area, over its columns
    private static Rect inkAbove(Bitmap screen, Rect area) {
        Rect text = null;
        // Rows are scanned upward from the row above the area, within its columns. The bounds are
        // returned at the first row without ink after some ink, or null if nothing is found.
        for (int y = area.top - 1; y >= 0; y--) {
            boolean rowInk = false;
            for (int x = area.left; x < area.right; x++)
                if (ink(screen, x, y)) {
                    rowInk = true;
                    if (text == null) text = new Rect(x, y, x + 1, y + 1);
                    text.union(x, y, x + 1, y + 1);
                }
            if (!rowInk && text != null) return text;
        }
        return text;
    }

    // The first drawn text right of the area, after a blank column, over its rows
    private static Rect inkRightOf(Bitmap screen, Rect area) {
        boolean blank = false;
        for (int x = area.right; x < screen.getWidth(); x++) {
            boolean columnInk = false;
            for (int y = area.top; y < area.bottom; y++)
                columnInk |= ink(screen, x, y);
            // Ink touching the area is skipped until a blank column has been seen. The result is
            // one pixel wide over the area's rows, so only its left edge and centre y are usable.
            if (columnInk && blank) return new Rect(x, area.top, x + 1, area.bottom);
            blank |= !columnInk;
        }
        return null;
    }

    private double firstSliceShare(Bitmap screen, Rect pie) {
        // Pixels are counted in the pie's bounding box; with no slice pixels the share is NaN.
        int first = 0, all = 0;
        for (int x = pie.left; x < pie.right; x++)
            for (int y = pie.top; y < pie.bottom; y++) {
                int pixel = screen.getPixel(x, y);
                if (isSlice(pixel)) all++;
                if (pixel == settings.pieColors[0]) first++;
            }
        return (double) first / all;
    }
}
