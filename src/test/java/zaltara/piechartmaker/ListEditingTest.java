/*
 * Robolectric tests that drive the list editor and chart screens with simulated taps, key presses,
 * drags and pinches. They then check the spreadsheet's stored values and formatted strings, fields
 * of the PieChartSettings object, and which action buttons are shown. freshStart resets the
 * process through UserActions before each test and only then fetches that settings object into
 * state. Tests write fields of state before or during a run and assert on them afterwards. The
 * helpers turn a list and row into a tap point, keypad labels into key taps, and BigDecimal lists
 * into doubles for assertArrayEquals.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.drag;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.longPress;
import static zaltara.piechartmaker.UserActions.pinch;
import static zaltara.piechartmaker.UserActions.pressKey;
import static zaltara.piechartmaker.UserActions.tap;
import static zaltara.piechartmaker.UserActions.tapMenuButton;
import static zaltara.piechartmaker.UserActions.waitFor;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;

import ObneLio.KeyButton;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.Spreadsheet;
import utils.DensityUtils;

@RunWith(RobolectricTestRunner.class)
public class ListEditingTest {

    PieChartSettings state;
    /**
     * Pixel height of one table row; the header row takes the first cellHeight, so data row r is
     * centred at (r + 1.5) * cellHeight.
     */
    int cellHeight;

    @Before
    public void freshStart() throws Exception {
        // Runs before getInstance so that state is fetched only after the reset.
        UserActions.newProcess();
        state = PieChartSettings.getInstance();
        cellHeight = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.table_element_height);
    }

    @Test
    public void keypadAndKeyboardEnterAndEditNumbers() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.spreadsheet;

        tapCell(sheet, 0, 0);
        assertTrue(editor.keypadOpen);
        // ↵ moves down a row, ⌫ drops the 9 so the third row holds 78, and after ◀ the 6 goes in
        // front of the 4, so ▶ 0 ends with 640.
        keypad(editor, "1 2 · 5 ↵ − 3 ↵ 7 8 9 ⌫ ↵ 4 ◀ 6 ▶ 0 ↵");
        tapCell(sheet, 0, 1);
        // Starts at row 1; afterwards the list reads 12.5, 5, 0, 640, with formattedValues
        // matching value for value.
        keypad(editor, "ins 5 ↵ clr AC ↵");
        tap(editor.closeBar, 10, 10);
        assertArrayEquals(new double[] {12.5, 5, 0, 640}, numbers(sheet.values[0]), 0);
        assertArrayEquals(new String[] {"12.5", "5", "0", "640"}, sheet.formattedValues[0]);

        // A hardware keyboard: the focus comes to the sheet (header A), goes over to list B and down into its first cell
        sheet.requestFocus();
        // KEYCODE_COMMA acts as the decimal mark, so 7 , 5 gives 7.5. The UP, delete and insert
        // keys then rework the rows until list B reads 7.5, 0, −8.
        keys(editor, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_COMMA,
                KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_FORWARD_DEL,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);
        assertArrayEquals(new double[] {7.5, 0, -8}, numbers(sheet.values[1]), 0);
        assertArrayEquals(new String[] {"7.5", "0", "-8"}, sheet.formattedValues[1]);
    }

    @Test
    public void keysThatLeaveACellDoNothingWhenNoCellIsSelected() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.spreadsheet;

        // Header A, over to list J, down into its empty first cell and Tab past it: the sheet keeps the focus, no cell is selected
        sheet.requestFocus();
        // Nine DPAD_RIGHT presses move from header A (index 0) to header J (index 9).
        for (int column = 1; column < 10; column++)
            keys(editor, KeyEvent.KEYCODE_DPAD_RIGHT);
        keys(editor, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_DPAD_UP);
        pressKey(editor, KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
        pressKey(editor, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON);
        assertTrue(sheet.hasFocus());
        // Tab and Shift moves away from an empty cell must neither take the focus off the sheet
        // nor create an entry in list J.
        assertEquals(0, sheet.values[9].length);
    }

    @Test
    public void scrollAndWidenAColumnWidthComesBackOnNextStart() {
        ActivityController<ListEditorActivity> controller = launch(ListEditorActivity.class, null);
        Spreadsheet sheet = controller.get().spreadsheet;
        // Half a cell wide: the row-header column at the left edge, the same offset tapCell adds.
        int headerWidth = sheet.cellWidth / 2;

        // Drag three columns to the left: the first column on screen is now list D
        float right = sheet.getWidth() - 10;
        // The drag covers 3 * cellWidth, so list D (index 3) becomes the first data column on
        // screen.
        drag(sheet, right, 4 * cellHeight, right - 3 * sheet.cellWidth, 4 * cellHeight);
        // Spread two fingers on the column in the middle of the screen, list E
        pinch(sheet, headerWidth + 1.5f * sheet.cellWidth, 3 * cellHeight, 180, 260);
        int widened = sheet.columnWidths[4];
        assertTrue(widened > sheet.cellWidth);

        // Just right of the row header, in the first visible column (list D), at row 0 (y = 1.5 *
        // cellHeight).
        tap(sheet, headerWidth + 10, 1.5f * cellHeight);
        keypad(controller.get(), "7 ↵");
        assertArrayEquals(new double[] {7}, numbers(sheet.values[3]), 0);

        // No newProcess here, so the relaunch in the same process must show list E's stored width,
        // while list D keeps the default width.
        controller.pause().stop().destroy();
        Spreadsheet restarted = launch(ListEditorActivity.class, null).get().spreadsheet;
        assertEquals(widened, restarted.columnWidths[4]);
        assertEquals(sheet.cellWidth, restarted.columnWidths[3]);
    }

    @Test
    public void columnHeaderClearsOneList() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.spreadsheet;
        tapCell(sheet, 0, 0);
        keypad(editor, "4 ↵ 2 ↵");
        tapCell(sheet, 1, 0);
        keypad(editor, "9 ↵ 8 ↵");
        tap(editor.closeBar, 10, 10);

        // x = 2 * cellWidth falls in list B, which spans 1.5 to 2.5 cell widths; y = cellHeight /
        // 2 is inside the header row.
        tap(sheet, sheet.cellWidth * 2, cellHeight / 2f);
        tap(dialogView(editor, "listcolfrag", R.id.dialogListColClear), 10, 10);
        tap(dialogView(editor, "ynclrFrag", R.id.yes), 10, 10);
        // The clear runs after the yes dialog closes, so the asserts wait for delayed work.
        settle();

        assertEquals(0, sheet.values[1].length);
        assertArrayEquals(new double[] {4, 2}, numbers(sheet.values[0]), 0);
    }

    @Test
    public void newChartClearsListsTitlesLabelsAndChartSettings() {
        // Set before launch; in the drawer test, type 2 leaves fab2 as the shown button, and here
        // fab2 opens the new-chart confirmation.
        state.actionButtonType = 2;
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.spreadsheet;
        tapCell(sheet, 0, 0);
        keypad(editor, "3 ↵ 5 ↵");
        tap(editor.closeBar, 10, 10);
        state.pieChartMainTitle = "Fruit";
        state.pieChartTitles[0] = "2024";
        state.pieChartLegendLabels[0] = "Apples";
        state.labels.add(PieLabel.createDefault(editor, 10, 10));
        state.angle3D = 40;
        state.piesPerRow = 1;
        // Keeps the default first colour so the asserts can check that the reset restores it
        // instead of leaving BLACK.
        int firstColor = state.pieColors[0];
        state.pieColors[0] = Color.BLACK;

        tap(editor.fab2, 10, 10);
        tap(dialogView(editor, "tagynfrag", R.id.yes), 10, 10);
        settle();

        for (BigDecimal[] list : sheet.values)
            assertEquals(0, list.length);
        assertEquals("", state.pieChartMainTitle);
        assertEquals("", state.pieChartTitles[0]);
        assertEquals("", state.pieChartLegendLabels[0]);
        assertEquals(0, state.labels.size());
        assertEquals(0, state.angle3D, 0);
        // Besides emptying text and labels, the new chart puts angle3D back to 0 and piesPerRow
        // back to 3.
        assertEquals(3, state.piesPerRow);
        assertEquals(firstColor, state.pieColors[0]);
    }

    @Test
    public void actionButtonsFanOutAndDrawerPicksTheirFunction() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();

        // Long-press fans the other buttons out; with "open to select" a press makes one the action button
        longPress(editor.fab);
        assertEquals(View.VISIBLE, editor.fab2.getVisibility());
        // The fanned-out button's vertical offset must match the dp value within 1 pixel.
        assertEquals(DensityUtils.dpToPx(-144), editor.fab2.getTranslationY(), 1);
        tap(editor.fab1, 10, 10);
        settle();
        assertEquals(1, state.actionButtonType);
        assertEquals(View.GONE, editor.fab.getVisibility());
        assertEquals(View.VISIBLE, editor.fab1.getVisibility());

        // The drawer's rows: the button function moves on to "new pie chart", the long press to "open/close"
        tapMenuButton(editor.toolbar);
        tap(editor.settings.findButton(R.id.fabFunc), 10, 10);
        tap(editor.settings.findButton(R.id.fabLongPress), 10, 10);
        // Closing the drawer and waiting lets the chosen functions take effect before the asserts.
        editor.onBackPressed();
        waitFor(1000);
        assertEquals(2, state.actionButtonType);
        assertEquals(0, state.longPressFabAction);
        assertEquals(View.GONE, editor.fab1.getVisibility());
        assertEquals(View.VISIBLE, editor.fab2.getVisibility());

        // Now a press on a fanned-out button does its own job: fab1 opens the save/load choice
        longPress(editor.fab2);
        tap(editor.fab1, 10, 10);
        // With type 2 set, fab1 does its own job and opens the fragment tagged "tagsaveloadfrag",
        // leaving actionButtonType unchanged.
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("tagsaveloadfrag"));
        assertEquals(2, state.actionButtonType);
    }

    @Test
    public void chartScreenActionButtonsFanOutAndDrawerPicksTheirFunction() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        tapCell(editor.spreadsheet, 0, 0);
        keypad(editor, "3 ↵ 5 ↵");
        tap(editor.closeBar, 10, 10);
        tap(editor.fab, 10, 10);
        // Robolectric records the intent started by fab instead of starting the activity, so the
        // test launches PieChartActivity with that intent itself.
        PieChartActivity chart = launch(PieChartActivity.class, shadowOf(editor).getNextStartedActivity()).get();
        View main = chart.findViewById(R.id.fab);
        View second = chart.findViewById(R.id.fab1);

        longPress(main);
        assertEquals(View.VISIBLE, second.getVisibility());
        // The chart screen's offset is −72 dp, against −144 dp for fab2 in the editor.
        assertEquals(DensityUtils.dpToPx(-72), second.getTranslationY(), 1);
        tap(second, 10, 10);
        settle();
        assertEquals(1, state.actionButtonTypePie);
        assertEquals(View.GONE, main.getVisibility());

        tapMenuButton(chart.findViewById(R.id.toolbar));
        tap(chart.settingsMenu.findButton(R.id.fabFunc), 10, 10);
        tap(chart.settingsMenu.findButton(R.id.fabLongPress), 10, 10);
        // On this screen the drawer rows bring the button type and the long-press action to 0, and
        // the main button shows again.
        assertEquals(0, state.actionButtonTypePie);
        assertEquals(0, state.longPressFabActionPie);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(View.GONE, second.getVisibility());
    }

    /** Taps the cell of list {@code column} at {@code row} (both from 0), with the sheet scrolled to its start. */
    void tapCell(Spreadsheet sheet, int column, int row) {
        // For column 1, row 0: x = cellWidth / 2 + 1.5 * cellWidth = 2 * cellWidth and y = 1.5 *
        // cellHeight. The point is only right while the sheet is unscrolled.
        tap(sheet, sheet.cellWidth / 2 + (column + 0.5f) * sheet.cellWidth, (row + 1.5f) * cellHeight);
    }

    /** Taps the on-screen keys with these labels, separated by spaces. */
    static void keypad(ListEditorActivity editor, String labels) {
        // The labels are split on single spaces, so a multi-letter label such as "ins" or "AC" is
        // one key.
        for (String label : labels.split(" "))
            tap(findKey(editor, label), 5, 5);
    }

    /**
     * Searches the keypad row by row and returns the first key whose label matches. An unknown
     * label throws IllegalArgumentException carrying that label.
     */
    static KeyButton findKey(ListEditorActivity editor, String label) {
        for (KeyButton[] row : editor.keypad.keys)
            for (KeyButton key : row)
                if (key.label.equals(label))
                    return key;
        throw new IllegalArgumentException(label);
    }

    /**
     * Presses each key code in turn with meta state 0, so no modifier is held.
     */
    static void keys(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes)
            pressKey(activity, keyCode, 0);
    }

    /** Lets a second pass in short steps, so that work posted with a delay by other posted work runs too. */
    static void settle() {
        // Ten waits of 100 ms, one second in all.
        for (int step = 0; step < 10; step++)
            waitFor(100);
    }

    /**
     * Fails with the tag as the message if no fragment has that tag; the dialog must be showing
     * for getDialog to find the view.
     */
    static View dialogView(FragmentActivity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getDialog().findViewById(id);
    }

    /**
     * Converts with doubleValue so the lists can be compared with assertArrayEquals at delta 0.
     */
    static double[] numbers(BigDecimal[] list) {
        double[] numbers = new double[list.length];
        for (int i = 0; i < list.length; i++)
            numbers[i] = list[i].doubleValue();
        return numbers;
    }
}
