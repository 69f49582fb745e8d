package zaltara.piechartmaker;

import static org.robolectric.Shadows.shadowOf;
import static zaltara.piechartmaker.UserActions.launch;
import static zaltara.piechartmaker.UserActions.saveScreen;
import static zaltara.piechartmaker.UserActions.tap;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ObneLio.Keypad;
import ZendaTix.Spreadsheet;

/**
 * Starts Pie Chart Maker under Robolectric: `mvn -q test -Dtest=StartApp`.
 * The list editor opens as the launcher, a few numbers go in through the keypad, the drawer opens once,
 * and the main action button opens the pie chart screen. Both screens are saved as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Opens the editor through launch(), so frames follow the paused clock and a first second
        // has already passed.
        ListEditorActivity editor = launch(ListEditorActivity.class, null).get();
        System.out.println("Started " + editor.getApplication().getClass().getName() + " and " + editor.getClass().getName());
        // The consent dialog is only reported: the run goes on whether or not it shows.
        Fragment consent = editor.getSupportFragmentManager().findFragmentByTag("tagconsentfrag");
        System.out.println("Consent dialog shown: " + (consent != null));

        // Type 30, 50 and 20 into list A
        Spreadsheet sheet = editor.findViewById(R.id.spread_sheet);
        // The point is a fraction of the sheet's size, so the same spot is hit at any screen size
        // after the first layout.
        tap(sheet, sheet.getWidth() * 0.3f, sheet.getHeight() * 0.1f);
        Keypad keypad = editor.findViewById(R.id.keypad);
        // Keys are picked by index through getKey, so this sequence follows the keypad's key
        // order.
        for (int key : new int[] {3, 0, 14, 5, 0, 14, 2, 0, 14})
            keypad.getKey(key).performClick();
        UserActions.waitFor(1000);
        System.out.println("Saved " + saveScreen(editor.getWindow().getDecorView(), "target/list-editor.png").getAbsolutePath());

        // Open the settings drawer once, as the toolbar's menu button does, and close it
        UserActions.tapMenuButton(editor.toolbar);
        System.out.println("Saved " + saveScreen(editor.getWindow().getDecorView(), "target/settings-drawer.png").getAbsolutePath());
        // Back closes the open drawer; the wait lets it slide shut before the button is tapped.
        editor.onBackPressed();
        UserActions.waitFor(1000);

        // The main action button makes the pie chart
        editor.findViewById(R.id.fab).performClick();
        UserActions.waitFor(1000);
        // Robolectric records the started intent instead of starting it, so the chart is launched
        // here with that intent and its extras; null if the button started nothing.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        PieChartActivity chart = launch(PieChartActivity.class, intent).get();
        System.out.println("Started " + chart.getClass().getName());
        // Taken once and reused, since the drawer opens inside the same window.
        View chartScreen = chart.getWindow().getDecorView();
        System.out.println("Saved " + saveScreen(chartScreen, "target/pie-chart.png").getAbsolutePath());

        // and its own settings drawer
        UserActions.tapMenuButton(chart.findViewById(R.id.toolbar));
        System.out.println("Saved " + saveScreen(chartScreen, "target/pie-chart-drawer.png").getAbsolutePath());
    }
}
