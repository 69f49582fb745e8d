/*
 * Robolectric tests of the files that the app's dialogs save, load and delete. There are four
 * kinds: single columns under lists, whole sheets with chart settings under piecharts, one slice
 * colour under colors, and all sector colours under sector_colors. Each file is name.txt in that
 * folder of the app's external files dir. Tests act only through taps, key presses and typing,
 * using the helpers under "what the user does". They check either the file's text or the names
 * listed by a dialog, using the helpers under "what the user sees". Every test starts from a new
 * process, so files and settings from earlier tests are gone.
 */
package zaltara.piechartmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.longPress;
import static zaltara.piechartmaker.UserActions.recreate;
import static zaltara.piechartmaker.UserActions.typeText;
import static zaltara.piechartmaker.UserActions.waitFor;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ObneLio.Keypad;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.Spreadsheet;
import dialogs.YesNoDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Before
    public void freshProcess() throws Exception {
        UserActions.newProcess();
    }

    @Test
    public void savesListFromColumnHeader() throws Exception { // J4
        ListEditorActivity editor = editorWithListA();
        saveList(editor, 1, "shopping");

        // Values are written one per line in BigDecimal's plain toString form, so 30 becomes 3E+1.
        assertEquals("3E+1\n5E+1\n2E+1\n", read(file(editor, "lists", "shopping"))); // BigDecimal.toString()
        columnMenu(editor, 1, R.id.dialogListColSave);
        // Opening the save dialog again lists the name just saved.
        assertEquals(List.of("shopping"), names(dialogView(editor, "savelistfrag"), R.id.saveFiles));
    }

    @Test
    public void aTapInTheNameBoxPutsTheCursorThere() throws Exception { // J4
        ListEditorActivity editor = editorWithListA();
        columnMenu(editor, 1, R.id.dialogListColSave);
        View dialog = dialogView(editor, "savelistfrag");
        View box = dialog.findViewById(R.id.saveFileBox);
        typeText(box, "shopping");
        box.focusSearch(View.FOCUS_FORWARD).requestFocus();              // Tab: the focus moves on from the box

        UserActions.tap(box, box.getPaddingLeft(), box.getHeight() / 2f);   // back into it, before the first letter
        typeText(box, "my ");
        tap(dialog.findViewById(R.id.saveButton));
        // The name comes out as "my shopping", not "shoppingmy ", so the tap must have put the
        // cursor before the first letter.
        assertTrue(file(editor, "lists", "my shopping").exists());
    }

    @Test
    public void loadsSavedListIntoColumn() throws Exception { // J5
        ListEditorActivity editor = editorWithListA();
        saveList(editor, 1, "shopping");

        columnMenu(editor, 2, R.id.dialogListColLoad);
        tap(item(dialogView(editor, "loadlistfrag"), R.id.loadFiles, "shopping"));
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        // Loading copies column 1's three values into column 2 as they are.
        assertArrayEquals(sheet.getColumnValues(1), sheet.getColumnValues(2));
        assertEquals(3, sheet.getColumnValues(2).length);
    }

    @Test
    public void deletesFileAfterYesOnLongPress() throws Exception { // J6
        ListEditorActivity editor = editorWithListA();
        saveList(editor, 1, "old");
        saveList(editor, 1, "shopping");
        File old = file(editor, "lists", "old");

        columnMenu(editor, 2, R.id.dialogListColLoad);
        View load = dialogView(editor, "loadlistfrag");
        // Answering No keeps the file. The same long-press followed by Yes deletes it and
        // refreshes the list.
        answer(editor, item(load, R.id.loadFiles, "old"), R.id.no);
        assertTrue(old.exists());
        answer(editor, item(load, R.id.loadFiles, "old"), R.id.yes);
        assertFalse(old.exists());
        assertEquals(List.of("shopping"), names(load, R.id.loadFiles));
    }

    @Test
    public void theOtherFileDialogsDeleteAfterYesToo() throws Exception { // J6 in the five other dialogs
        ListEditorActivity editor = editorWithListA();
        deleteIn(editor, "lists", () -> columnMenu(editor, 1, R.id.dialogListColSave), "savelistfrag", R.id.saveFiles);
        // The editor's sheet dialogs reuse the tags of its list dialogs, but the files go into a
        // different folder.
        deleteIn(editor, "piecharts", () -> saveLoadButton(editor, R.id.dialogSave), "savelistfrag", R.id.saveFiles);
        deleteIn(editor, "piecharts", () -> saveLoadButton(editor, R.id.dialogLoad), "loadlistfrag", R.id.loadFiles);
        PieChartActivity chart = chartScreen(editor);
        // The chart screen's dialogs use their own tags, savefragtag and loadfragtag.
        deleteIn(chart, "colors", () -> colourButton(chart, 0.53f, 0.41f, R.id.dialogSave), "savefragtag", R.id.saveFiles);
        deleteIn(chart, "sector_colors", () -> pieColoursButton(chart, R.id.dialogLoad), "loadfragtag", R.id.loadFiles);
    }

    @Test
    public void savesWholeSheetFromSaveLoadButton() throws Exception { // J8
        ListEditorActivity editor = editorWithListA();
        // The settings are set directly on the shared instance, and the sheet file must carry all
        // of them.
        PieChartSettings chart = chartMadeByUser(editor);
        saveLoadButton(editor, R.id.dialogSave);
        save(dialogView(editor, "savelistfrag"), "sales");

        String text = read(file(editor, "piecharts", "sales"));
        // The three values of list A come first, followed by two end_data lines.
        assertTrue(text.startsWith("lists\n3E+1\n5E+1\n2E+1\nend_data\nend_data\n"));
        assertTrue(text.contains("\nmain_title\nSales\n2024\nend_main_title\ntitles\ntitle\nShop A\nend_title\n"));
        assertTrue(text.contains("\nlegend_labels\nlegend_label\nBread\nend_legend_label\n"));
        // The label's text keeps its line break, and Color.RED is written as its int value -65536.
        assertTrue(text.contains("\ntext\nbest\nweek\nend_text\ntext_color\n-65536\ntext_size\n12\nrotation_angle\n45.0\nend_label\nend_labels\n"));
        assertTrue(text.contains("\ncolors\n" + chart.pieColors[0] + "\n-16711936\n"));
        // The numeric and switch settings close the file in this fixed order.
        // show_pie_chart_titles is never set above, so it keeps its value from the new process.
        assertTrue(text.endsWith("\nangle_3D\n30.0\ndonut_size\n0.25\ndepth\n0.75\nstart_angle\n90.0\n"
                + "main_title_size\n20\ntitles_size\n11\nlegend_size\n9\nmargin_size\n5\n"
                + "show_main_title\nfalse\nshow_pie_chart_titles\ntrue\nshow_legend\nfalse\n"
                + "horizontal_padding\n0.5\nvertical_padding\n0.125\npie_charts_per_row\n2\n"
                + "text_color\n-16776961\nbackground_color\n-256\n"));
        saveLoadButton(editor, R.id.dialogLoad);
        assertEquals(List.of("sales"), names(dialogView(editor, "loadlistfrag"), R.id.loadFiles));
    }

    @Test
    public void loadsSavedSheetBack() throws Exception { // J9
        ListEditorActivity editor = editorWithListA();
        chartMadeByUser(editor);
        saveLoadButton(editor, R.id.dialogSave);
        save(dialogView(editor, "savelistfrag"), "sales");
        editor.onDialogResult(true, 1); // the user starts a new pie chart: lists and chart settings are reset

        saveLoadButton(editor, R.id.dialogLoad);
        tap(item(dialogView(editor, "loadlistfrag"), R.id.loadFiles, "sales"));
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        // After loading, column 1 holds its three values again.
        assertEquals(3, sheet.getColumnValues(1).length);
        // All the sheet holds comes back: saved again, it gives the same file
        saveLoadButton(editor, R.id.dialogSave);
        save(dialogView(editor, "savelistfrag"), "again");
        // Saving again after a load gives the same text as the first save. This shows that loading
        // restores everything saving writes.
        assertEquals(read(file(editor, "piecharts", "sales")), read(file(editor, "piecharts", "again")));
    }

    @Test
    public void savesOneColourAndLoadsItBack() throws Exception { // J21
        PieChartActivity chart = chartScreen(editorWithListA());
        int[] colours = PieChartSettings.getInstance().pieColors;
        int first = colours[0];
        colourButton(chart, 0.53f, 0.41f, R.id.dialogSave); // the slice of 30, sector 0
        save(dialogView(chart, "savefragtag"), "leaf");
        // The file holds only the colour as a decimal int, with no line break.
        assertEquals(String.valueOf(first), read(file(chart, "colors", "leaf")));

        // Back leaves the first slice's panel before the second slice is tapped.
        chart.onBackPressed();
        colourButton(chart, 0.42f, 0.8f, R.id.dialogLoad); // the slice of 50, sector 1
        tap(item(dialogView(chart, "loadfragtag"), R.id.loadFiles, "leaf"));
        // colours is the live array, so the loaded colour shows up in it directly.
        assertEquals(first, colours[1]);
    }

    @Test
    public void savesSectorColoursAndLoadsThemBack() throws Exception { // J22
        PieChartActivity chart = chartScreen(editorWithListA());
        int[] colours = PieChartSettings.getInstance().pieColors;
        String saved = join(colours);
        pieColoursButton(chart, R.id.dialogSave);
        save(dialogView(chart, "savefragtag"), "spring");
        assertEquals(saved, read(file(chart, "sector_colors", "spring")));

        colours[0] = Color.BLACK;
        // Index 99 shows that the file covers entries far beyond the three slices shown.
        colours[99] = Color.BLACK;
        pieColoursButton(chart, R.id.dialogLoad);
        tap(item(dialogView(chart, "loadfragtag"), R.id.loadFiles, "spring"));
        assertEquals(saved, join(colours));
    }

    @Test
    public void chartColoursThatCannotBeSavedAreSaidSo() throws Exception { // J22 with a name the folder cannot take
        PieChartActivity chart = chartScreen(editorWithListA());
        pieColoursButton(chart, R.id.dialogSave);
        // The slash makes the name point into a folder that does not exist, so writing fails.
        save(dialogView(chart, "savefragtag"), "spring/summer"); // there is no folder "spring" in sector_colors

        View message = dialogView(chart, "messagefrag");
        assertEquals(chart.getString(R.string.save_failed), ((TextView) message.findViewById(R.id.messageText)).getText().toString());
        tap(message.findViewById(R.id.okHelp));
        // After OK the save dialog stays open, so the user can try another name.
        dialogView(chart, "savefragtag"); // still open for another name
    }

    @Test
    public void chartColourDialogsOpenWhileTheScreenIsRecreated() throws Exception { // J22 across a rotation
        ListEditorActivity editor = editorWithListA();
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        ActivityController<PieChartActivity> screen = launch(PieChartActivity.class, shadowOf(editor).getNextStartedActivity());
        UserActions.tapMenuButton(screen.get().findViewById(R.id.toolbar));
        tap(screen.get().findViewById(R.id.saveLoadPieColors));
        screen = recreate(screen);
        pieColoursButton(screen.get(), R.id.dialogSave);
        screen = recreate(screen);
        pieColoursButton(screen.get(), R.id.dialogLoad);
        screen = recreate(screen);

        // Each dialog closes with the old screen, as the app's other dialogs do; the new screen saves the colours
        for (String tag : new String[] {"saveloadfragtag", "savefragtag", "loadfragtag"})
            assertNull(tag, screen.get().getSupportFragmentManager().findFragmentByTag(tag));
        pieColoursButton(screen.get(), R.id.dialogSave);
        save(dialogView(screen.get(), "savefragtag"), "spring");
        // The chart screen writes into the same app folder that the editor's file() helper points
        // to.
        assertEquals(join(PieChartSettings.getInstance().pieColors), read(file(editor, "sector_colors", "spring")));
    }

    // --- what the user does ---

    private static PieChartActivity chartScreen(ListEditorActivity editor) {
        editor.findViewById(R.id.fab).performClick();
        waitFor(1000);
        // The editor's button starts the chart screen, which is then launched with the intent it
        // sent.
        return launch(PieChartActivity.class, shadowOf(editor).getNextStartedActivity()).get();
    }

    /** Taps a slice (at a fraction of the chart's size), which opens the colour panel, then its save/load button. */
    private static void colourButton(PieChartActivity chart, float x, float y, int choice) {
        View sheet = chart.findViewById(R.id.pieChartSheet);
        // The position is given as fractions of the sheet's size, so it hits the same slice
        // whatever size the screen has.
        UserActions.tap(sheet, sheet.getWidth() * x, sheet.getHeight() * y);
        tap(chart.findViewById(R.id.saveLoadColor));
        tap(dialogView(chart, "saveloadfragtag").findViewById(choice));
    }

    /** The chart drawer's "save/load pie colours", then Save or Load. */
    private static void pieColoursButton(PieChartActivity chart, int choice) {
        UserActions.tapMenuButton(chart.findViewById(R.id.toolbar));
        tap(chart.findViewById(R.id.saveLoadPieColors));
        tap(dialogView(chart, "saveloadfragtag").findViewById(choice));
    }

    /** Chart content and settings as the user left them on the chart screen. */
    private static PieChartSettings chartMadeByUser(ListEditorActivity editor) {
        PieChartSettings chart = PieChartSettings.getInstance();
        chart.pieChartMainTitle = "Sales\n2024";
        chart.pieChartTitles[0] = "Shop A";
        chart.pieChartLegendLabels[0] = "Bread";
        chart.labels.add(new PieLabel(120, 40, editor, "best\nweek", 50, 60, Color.RED, 12, 45));
        chart.pieColors[1] = Color.GREEN;
        chart.angle3D = 30;
        chart.donutSize = 0.25f;
        chart.depth = 0.75f;
        chart.startAngle = 90;
        chart.pieMainTitleSize = 20;
        chart.pieTitleSize = 11;
        chart.pieLegendSize = 9;
        chart.pieMargin = 5;
        chart.showPieMainTitle = false;
        chart.showPieLegend = false;
        chart.horizPadding = 0.5f;
        chart.vertPadding = 0.125f;
        chart.piesPerRow = 2;
        chart.pieTextColor = Color.BLUE;
        chart.pieBackgroundColor = Color.YELLOW;
        return chart;
    }

    /** The save/load action button, then Save or Load; the first time it is made the main button from the fan. */
    private static void saveLoadButton(ListEditorActivity editor, int choice) {
        View saveLoad = editor.findViewById(R.id.fab1);
        // While the save/load button is hidden in the fan, a long-press opens the fan and a tap
        // picks the button, before the tap below opens its dialog.
        if (!saveLoad.isShown()) {
            longPress(editor.findViewById(R.id.fab));
            tap(saveLoad);
        }
        tap(saveLoad);
        tap(dialogView(editor, "tagsaveloadfrag").findViewById(choice));
    }

    private static ListEditorActivity editorWithListA() {
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        UserActions.tap(sheet, sheet.cellWidth, sheet.getHeight() * 0.1f);
        Keypad keypad = editor.findViewById(R.id.keypad);
        for (int key : new int[] {3, 0, 14, 5, 0, 14, 2, 0, 14})
            keypad.getKey(key).performClick();
        // Gives the key presses' posted work time to finish before the test goes on.
        waitFor(1000);
        return editor;
    }

    /** Taps the header of a column (1-based) and then a button of the column dialog. */
    private static void columnMenu(ListEditorActivity editor, int column, int button) {
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        // Half a row's height puts the tap in the middle of the header row.
        float headerMiddle = editor.getResources().getDimensionPixelSize(R.dimen.table_element_height) * 0.5f;
        UserActions.tap(sheet, sheet.cellWidth * column, headerMiddle);
        tap(dialogView(editor, "listcolfrag").findViewById(button));
    }

    private static void saveList(ListEditorActivity editor, int column, String name) {
        columnMenu(editor, column, R.id.dialogListColSave);
        save(dialogView(editor, "savelistfrag"), name);
    }

    /** Types the name into the dialog's name box and presses its save button. */
    private static void save(View dialog, String name) {
        typeText(dialog.findViewById(R.id.saveFileBox), name);
        tap(dialog.findViewById(R.id.saveButton));
    }

    /** Long-presses a file name, then answers the yes/no question. */
    private static void answer(FragmentActivity activity, View name, int button) {
        longPress(name);
        // The button is tapped on every yes/no dialog present. If none came up, nothing happens
        // and the caller's asserts fail.
        for (Fragment question : activity.getSupportFragmentManager().getFragments())
            if (question instanceof YesNoDialogFragment)
                tap(question.requireView().findViewById(button));
    }

    /** A file "doomed" is in the folder; the dialog opened by open() lists it; long-press, Yes, and back. */
    private static void deleteIn(FragmentActivity activity, String folder, Runnable open, String tag, int listId) throws Exception {
        File doomed = file(activity, folder, "doomed");
        doomed.getParentFile().mkdirs();
        // Fails if a file of this name was already in the folder.
        assertTrue(doomed.createNewFile());
        open.run();
        View dialog = dialogView(activity, tag);
        answer(activity, item(dialog, listId, "doomed"), R.id.yes);
        assertFalse(folder, doomed.exists());
        assertFalse(folder, names(dialog, listId).contains("doomed"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog().onBackPressed();
        waitFor(500);
    }

    /** Taps the middle of a view; the dialogs act 100 ms after a tap, so time passes in steps. */
    private static void tap(View view) {
        UserActions.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // Five steps of 100 ms let 500 ms pass in all.
        for (int i = 0; i < 5; i++)
            waitFor(100);
    }

    // --- what the user sees ---

    private static View dialogView(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The message names the tag, so a failure shows which dialog was expected.
        assertTrue(tag + " is shown", dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog.requireView();
    }

    private static List<String> names(View dialog, int listId) {
        ViewGroup list = dialog.findViewById(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    private static View item(View dialog, int listId, String name) {
        ViewGroup list = dialog.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name))
                return list.getChildAt(i);
        // A missing name fails the test with that name, rather than with a null.
        throw new AssertionError(name + " is not listed");
    }

    private static File file(FragmentActivity activity, String folder, String name) {
        // For example, folder lists and name shopping give lists/shopping.txt inside the app's
        // external files dir.
        return new File(new File(activity.getExternalFilesDir(null), folder), name + ".txt");
    }

    private static String join(int[] colours) {
        StringBuilder text = new StringBuilder();
        // A line break goes before every colour except the first, so {1, 2} becomes "1\n2" with no
        // trailing break.
        for (int colour : colours)
            text.append(text.length() > 0 ? "\n" : "").append(colour);
        return text.toString();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
