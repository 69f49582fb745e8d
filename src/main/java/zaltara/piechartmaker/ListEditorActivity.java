/*
 * Runs a spreadsheet-style list editor whose numeric columns become pie charts. The Spreadsheet
 * view holds the values, the on-screen Keypad feeds it characters, and a settings drawer changes
 * language, number formatting and colors through listener callbacks. Opening the keypad shrinks
 * the spreadsheet with sheetAnimator and moves focus from the floating action buttons to the keys;
 * closing reverses this and commits the pending edit. Up to three FABs start the chart activity, a
 * save/load choice or a new-chart prompt, and a long press fans them out with two translation
 * animators. State is shared through the getInstance objects PieChartSettings, ThemeColors and
 * KeyColors and the static DecimalGrid.grid; onPause writes them back to preferences, and whole
 * sheets or single columns go to and from line-based text files whose sections are marked by tag
 * lines.
 */
package zaltara.piechartmaker;

import ZendaTix.CloseBar;
import ZendaTix.DecimalGrid;
import ZendaTix.FloatingActionButton;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.SettingsLabels;
import ZendaTix.Spreadsheet;
import ZendaTix.ThemeColors;

import ObneLio.KeyButton;
import ObneLio.KeyColors;
import ObneLio.Keypad;
import ObneLio.RepeatKey;

import SettingsPackage.CopyPasteButtonColors;
import SettingsPackage.Settings;
import SettingsPackage.SettingsButtonColor;
import SettingsPackage.SettingsItem;
import SettingsPackage.TitleView;

import dialogs.ListColumnDialog;
import dialogs.LoadListDialog;
import dialogs.LoadSheetDialog;
import dialogs.MessageDialog;
import dialogs.SaveDialogFragment;
import dialogs.SaveListDialog;
import dialogs.SaveLoadDialog;
import dialogs.YesNoDialogFragment;

import utils.DensityUtils;
import utils.Haptics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Acts as the listener for the keypad, spreadsheet, close bar, settings items, color rows and
 * every dialog it opens, so all results come back to this one object; the calls are told apart by
 * arguments such as listNum, yesNoCode, choice or the view id rather than by separate listener
 * objects.
 */
public class ListEditorActivity extends BaseAdActivity implements Keypad.KeypadListener, Spreadsheet.SpreadsheetListener,
        CloseBar.CloseListener, SettingsItem.ItemListener, CopyPasteButtonColors.ColorClickListener, ListColumnDialog.ColumnSelectListener,
        LoadListDialog.FileSelectionListener, SaveListDialog.ListSaveListener, SaveLoadDialog.ChoiceListener, SaveDialogFragment.SaveListener,
        LoadSheetDialog.SheetSelectionListener, YesNoDialogFragment.ResultListener {

    /**
     * Chart data and options shared with the chart activity; the file writer and parser below read
     * and write its fields directly.
     */
    public PieChartSettings appState;
    public ThemeColors colorScheme;
    /**
     * Per-key background and text colors, saved and loaded through the same preferences editor as
     * the spreadsheet colors.
     */
    public KeyColors keypadColors;

    public Spreadsheet spreadsheet;
    public FrameLayout topLevel;
    public LinearLayout keypadHolder;
    public Keypad keypad;
    public CloseBar closeBar;
    /**
     * Animates the spreadsheet's layout height between the full height and the height left above
     * the keypad; its start and end listeners decide which FABs show and where focus may go.
     */
    public ValueAnimator sheetAnimator;
    /**
     * Set before sheetAnimator starts, so getSheetHeightTarget and the animator listeners read the
     * target state rather than the old one.
     */
    public boolean keypadOpen = false;

    public DrawerLayout drawerLayout;
    ViewGroup settingsDrawer;
    public Settings settings;
    SettingsLabels languageManager;


    LinearLayout dialogButtonColor;
    public SettingsButtonColor buttonColorBox;
    public SettingsButtonColor buttonTextColorBox;
    public CopyPasteButtonColors copyButtons;
    public CopyPasteButtonColors pasteButtons;
    /**
     * While true, key presses pick a key for color editing instead of typing, and the color panel
     * is faded in.
     */
    public boolean buttonColorsOn = false;

    ValueAnimator dialogAnimator = new ValueAnimator();
    /**
     * Last alpha written by dialogAnimator, so a fade reversed mid-way starts from the current
     * opacity instead of jumping.
     */
    float dialogAlpha = 0;

    public FloatingActionButton fab;
    public FloatingActionButton fab1;
    public FloatingActionButton fab2;

    /**
     * The two non-primary FABs that slide up when the menu expands; chosen in toggleFabMenu and
     * cleared by resetFabFocus once both collapse animations have ended.
     */
    FloatingActionButton fabFocusedFirst;
    FloatingActionButton fabFocusedSecond;

    /**
     * The second animator gets twice the distance and twice the duration of the first, so both
     * buttons move at the same speed and arrive together.
     */
    ValueAnimator fabAnimator1 = new ValueAnimator();
    ValueAnimator fabAnimator2 = new ValueAnimator();
    ImageButton navButton;

    long animDuration = 100L; // short opening/closing animations
    boolean fabsExpanded = false;
    /**
     * Each flag turns true when its own collapse animation ends; focus is reset only once both are
     * true, whichever animator finishes last.
     */
    boolean fabAnim1Done = true;
    boolean fabAnim2Done = true;

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hook up my toolbar
        toolbar = findViewById(R.id.toolbar);
        // The navigation icon on the toolbar opens the settings drawer through settingsPress.
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsPress(v);
            }
        });

        // Find the navigation button among the toolbar's children

        int count = toolbar.getChildCount();

        // Finds the toolbar child that is an ImageButton drawing the very Drawable object returned
        // by getNavigationIcon; navButton must be found here, because the next line and the focus
        // setup below dereference it.
        for (int i = 0; i < count; i++)
        {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton)
            {
                ImageButton button = (ImageButton) child;

                if (button.getDrawable() == toolbar.getNavigationIcon())
                    navButton = button;
            }
        }

        // A generated id lets other views name the navigation button in their setNextFocus...Id
        // calls, which this class does in several places.
        navButton.setId(View.generateViewId());

        // On API 26 and later the toolbar is kept from forming its own keyboard navigation
        // cluster, and the next line lets its children take focus in touch mode, so D-pad and
        // keyboard focus can move between the navigation button and the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            toolbar.setKeyboardNavigationCluster(false);

        toolbar.setTouchscreenBlocksFocus(false);

        // Prevent the keypad from popping up...
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up Settings title font
        Typeface roboto = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        TitleView titleView = findViewById(R.id.settingsTitle);
        titleView.setFont(roboto);

        // Set up pie chart and keypad settings
        appState = PieChartSettings.getInstance();

        // Get theme colors
        colorScheme = ThemeColors.getInstance();
        keypadColors = KeyColors.getInstance();
        // Spreadsheet colors are resolved from the current theme first and then loaded from
        // preferences; the keypad colors follow the same resolve-then-load order.
        colorScheme.resolveSpreadsheetColors(this);
        colorScheme.loadSpreadsheetColors(appState.getPreferences(this), this);
        keypadColors.applyTheme(this);
        keypadColors.load(appState.getPreferences(this), this);

        // Set up settings drawer
        settings = findViewById(R.id.menuTop);
        // Builds the settings drawer contents; it is run again in onActivityResult after the chart
        // activity returns.
        settings.setup(this);

        drawerLayout = findViewById(R.id.drawer_top_level);

        // Reacts to the drawer opening and closing: language gets focus only outside touch mode,
        // and the settings buttons are reset when the settings drawer closes.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                // Give focus to the language option only in non-touch mode
                if (!drawerLayout.isInTouchMode())
                    findViewById(R.id.language).requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);

                // Reset the settings buttons
                if (drawerView.getId() == R.id.settingsDrawer)
                    settings.resetButtons();
            }
        });

        settingsDrawer = findViewById(R.id.settingsDrawer);

        // Returns the insets unchanged instead of letting the drawer apply or consume them.
        settingsDrawer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Pass the insets through without consuming them
                return insets;
            }
        });

        languageManager = SettingsLabels.getInstance();
        // The stored languageCode is applied here, before applyListEditorTitles and
        // populateListEditorOptions run further down.
        languageManager.setLocale(this, appState.languageCode);

        // Set up on-screen keypad
        spreadsheet = findViewById(R.id.spread_sheet);
        spreadsheet.setSpreadsheetListener(this);
        // Passes 100 to setMaxLines; onSheetSelected also stops at 100 values per column.
        spreadsheet.setMaxLines(100);
        keypad = findViewById(R.id.keypad);
        keypad.setKeypadListener(this);

        topLevel = findViewById(R.id.top_level);
        keypadHolder = findViewById(R.id.keypad_holder);
        closeBar = findViewById(R.id.close_bar);
        closeBar.setCloseBarListener(this);

        // Height animator driven by setIntValues in onEditStarted and onClose; its duration is set
        // to 200 ms below.
        sheetAnimator = new ValueAnimator();
        sheetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated int straight into the layout height and requests
                // a layout pass, so the sheet resizes smoothly.
                spreadsheet.getLayoutParams().height = (int)animation.getAnimatedValue();
                spreadsheet.requestLayout();
            }
        });

        sheetAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // When opening, all three FABs are hidden as soon as the slide begins.
                if (keypadOpen)
                {
                    fab.hide();
                    fab1.hide();
                    fab2.hide();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the animation is over, determine if the FABs or keypad (or both) need to be visible
                setKeypadFocusable(keypadOpen);

                // After the slide, focus is switched between the keypad and the FABs; when the
                // keypad opened, the selection check runs only now, against the shrunk sheet.
                if (keypadOpen)
                {
                    spreadsheet.ensureSelectionVisible();
                }
                else if (!fabsExpanded)
                {
                    // Collapsed menu with the keypad closed: only the FAB chosen by
                    // actionButtonType is shown (0 chart, 1 save/load, 2 new chart); a value
                    // outside 0 to 2 leaves the three FABs as they were.
                    switch (appState.actionButtonType)
                    {
                        case 0:
                            fab.show();
                            fab1.hide();
                            fab2.hide();
                            break;
                        case 1:
                            fab.hide();
                            fab1.show();
                            fab2.hide();
                            break;
                        case 2:
                            fab.hide();
                            fab1.hide();
                            fab2.show();
                            break;
                    }
                }
                else
                {
                    // An expanded menu keeps all three FABs visible.
                    fab.show();
                    fab1.show();
                    fab2.show();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The height slide lasts 200 ms, the same as the color panel fade set further down.
        sheetAnimator.setDuration(200L);

        // Define copy and paste buttons
        copyButtons = findViewById(R.id.copyButtons);
        pasteButtons = findViewById(R.id.pasteButtons);

        // The two color rows get different types; both start with the colors of the key last
        // chosen for editing, read from appState.currentKeypadButton.
        copyButtons.setType(0);
        pasteButtons.setType(1);

        copyButtons.setColors(
                keypad.getKeyBackgroundColor(appState.currentKeypadButton),
                keypad.getKeyTextColor(appState.currentKeypadButton));

        pasteButtons.setColors(
                keypad.getKeyBackgroundColor(appState.currentKeypadButton),
                keypad.getKeyTextColor(appState.currentKeypadButton));

        // Marks the key whose colors are being edited; onKeySelected moves this mark in color
        // editing mode.
        keypad.highlight = keypad.getKey(appState.currentKeypadButton);

        copyButtons.setListener(this);
        pasteButtons.setListener(this);

        // Define button color buttons
        dialogButtonColor = findViewById(R.id.dialogButtonColor);
        // The color panel starts fully transparent and, with editing off, invisible;
        // updateColorPickerState fades it in and out.
        dialogButtonColor.setAlpha(0);
        buttonColorBox = findViewById(R.id.buttonColorBox);
        // Up from either color box leads to the toolbar navigation button.
        buttonColorBox.setNextFocusUpId(navButton.getId());
        buttonTextColorBox = findViewById(R.id.buttonTextColorBox);
        buttonTextColorBox.setNextFocusUpId(navButton.getId());

        if (!buttonColorsOn)
            dialogButtonColor.setVisibility(View.INVISIBLE);

        buttonColorBox.setValueColor(keypad.getKeyBackgroundColor(appState.currentKeypadButton));
        buttonTextColorBox.setValueColor(keypad.getKeyTextColor(appState.currentKeypadButton));
        buttonColorBox.colorListener = this;
        buttonTextColorBox.colorListener = this;

        dialogAnimator.setDuration(200L);

        dialogAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Stores the running alpha in dialogAlpha before applying it, so
                // updateColorPickerState can start the next fade from here.
                dialogAlpha = (float)animator.getAnimatedValue();

                dialogButtonColor.setAlpha(dialogAlpha);
            }
        });

        dialogAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the panel only when editing is off when the fade ends; if editing was
                // turned back on, the panel stays visible.
                if (!buttonColorsOn)
                    dialogButtonColor.setVisibility(View.INVISIBLE);
            }
        });

        // Restore the column widths
        SharedPreferences prefs = appState.getPreferences(this);

        // Ten widths stored under lineWidth0 to lineWidth9; a missing key falls back to the
        // spreadsheet's default cellWidth, and onPause writes the same keys.
        int[] columnWidths = new int[10];
        
        for (int col = 0; col < 10; col++)
        	columnWidths[col] = prefs.getInt("lineWidth" + col, spreadsheet.cellWidth);

        // Loads the shared grid into the view; onPause and the chart button copy
        // spreadsheet.values back into DecimalGrid.grid.
        spreadsheet.setValues(DecimalGrid.grid);

        spreadsheet.setColumnWidths(columnWidths);

        // Applies the keep-screen-on setting at start; onToggled changes it later.
        if (appState.keepScreenOn)
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Key 10 is the decimal key: its label follows decimalMarker, and onKeySelected inserts a
        // period for marker 0 and a comma otherwise.
        if (appState.decimalMarker == 0)
            keypad.getKey(10).setText(String.valueOf((char)183));
        else
            keypad.getKey(10).setText(String.valueOf((char)6152));

        // With animDuration 100, the first FAB travels for 100 ms and the second for 200 ms.
        fabAnimator1.setDuration(animDuration);
        fabAnimator2.setDuration(animDuration * 2);

        fabAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // fabFocusedFirst and fabFocusedSecond must be set before these animators run;
                // toggleFabMenu sets them when expanding and resetFabFocus clears them only after
                // collapsing.
                fabFocusedFirst.setTranslationY((float)valueAnimator.getAnimatedValue());
            }
        });
        fabAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                fabFocusedSecond.setTranslationY((float)valueAnimator.getAnimatedValue());
            }
        });

        fabAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A tap is played as each animator ends, so a full expand or collapse gives two
                // taps.
                Haptics.tap();

                // Reset the focus once both collapse animations are done
                if (!fabsExpanded)
                {
                    // Only collapse ends are counted; after an expansion fabsExpanded is already
                    // true and the focus links stay as toggleFabMenu set them.
                    fabAnim1Done = true;

                    if (fabAnim2Done)
                        resetFabFocus();
                }
            }
        });

        fabAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Haptics.tap();

                if (!fabsExpanded)
                {
                    fabAnim2Done = true;

                    if (fabAnim1Done)
                        resetFabFocus();
                }
            }
        });

        fab = findViewById(R.id.fab);
        fab1 = findViewById(R.id.fab1);

        fab2 = findViewById(R.id.fab2);

        // Only the FAB matching actionButtonType is shown and brought to the front, and it is
        // linked for vertical focus with the spreadsheet.
        switch (appState.actionButtonType)
        {
            case 0:
                fab.setNextFocusUpId(R.id.spread_sheet);
                spreadsheet.setNextFocusDownId(R.id.fab);

                fab.bringToFront();
                fab.show();
                fab1.hide();
                fab2.hide();
                break;
            case 1:
                fab1.setNextFocusUpId(R.id.spread_sheet);
                spreadsheet.setNextFocusDownId(R.id.fab1);

                fab1.bringToFront();
                fab.hide();
                fab1.show();
                fab2.hide();
                break;
            case 2:
                fab2.setNextFocusUpId(R.id.spread_sheet);
                spreadsheet.setNextFocusDownId(R.id.fab2);

                fab2.bringToFront();
                fab.hide();
                fab1.hide();
                fab2.show();
                break;
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the menu fanned out and longPressFabAction set to 1, a tap makes this FAB
                // the primary action, updates the index shown by the fabFunc setting and collapses
                // the menu instead of running the FAB's action.
                if (fabsExpanded && appState.longPressFabAction == 1)
                {
                    appState.actionButtonType = 0;
                    fab.bringToFront();

                    settings.findButton(R.id.fabFunc).setValueTextIndex(0);

                    toggleFabMenu();
                }
                else
                {
                    Haptics.tap();

                    // Copies the live spreadsheet values into the shared grid, so the grid holds
                    // what is on screen before validation and before the chart activity starts.
                    DecimalGrid.grid = spreadsheet.values;

                    int count = 0;

                    // Count how many valid columns there are
                    boolean[] selectedColumns = new boolean[DecimalGrid.grid.length];
                    int invalidColumn = -1;

                    // Columns are scanned in order: empty ones are marked false, each valid
                    // non-empty one is counted and marked true, and the first invalid one stops
                    // the scan. Example: column 0 empty, column 1 = {2, 3}, column 2 = {-1} gives
                    // count 1, selectedColumns [false, true, false, ...] and invalidColumn 2.
                    for (int curColumn = 0; curColumn < DecimalGrid.grid.length; curColumn++)
                    {
                        if (DecimalGrid.grid[curColumn].length > 0)
                        {
                            // If this column contains a non-number or negative number, consider it invalid
                            if (!isValidData(DecimalGrid.grid[curColumn]))
                            {
                                invalidColumn = curColumn;
                                break; // Leave the loop
                            }
                            else
                            {
                                count++;
                                selectedColumns[curColumn] = true;
                            }
                        }
                        else
                            selectedColumns[curColumn] = false;
                    }

                    // Keep pie charts from attempting to be written with invalid or empty data
                    if (count <= 0 || invalidColumn >= 0)
                    {
                        MessageDialog errorDialog = new MessageDialog();
                        Bundle args = new Bundle();

                        // An invalid column takes precedence and is named with
                        // Spreadsheet.columnLabel; the no_data message shows only when no column
                        // is invalid and none has data.
                        if (invalidColumn < 0)
                            args.putInt("messageText", R.string.no_data);
                        else
                            args.putString("message", languageManager.getString(R.string.invalid_data_in_list) + " " +
                                    Spreadsheet.columnLabel(invalidColumn) + ".");

                        errorDialog.setArguments(args);
                        errorDialog.show(getSupportFragmentManager(), "taginvalfrag");
                    }
                    else
                    {
                        // The column flags and their count go to the chart activity; request code
                        // 13325 is matched in onActivityResult to refresh this screen on return.
                        Intent pieChart = new Intent(ListEditorActivity.this, PieChartActivity.class);

                        pieChart.putExtra("selectedLists", selectedColumns);
                        pieChart.putExtra("numPieCharts", count);

                        startActivityForResult(pieChart, 13325);
                    }
                }
            }
        });

        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabsExpanded && appState.longPressFabAction == 1)
                {
                    appState.actionButtonType = 1;
                    fab1.bringToFront();

                    settings.findButton(R.id.fabFunc).setValueTextIndex(1);

                    toggleFabMenu();
                }
                else
                    showSaveLoadDialog();
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fabsExpanded && appState.longPressFabAction == 1)
                {
                    appState.actionButtonType = 2;
                    fab2.bringToFront();

                    settings.findButton(R.id.fabFunc).setValueTextIndex(2);

                    toggleFabMenu();
                }
                else
                    showNewListDialog();
            }
        });

        // One listener instance serves all three FABs; it checks which view was pressed against
        // actionButtonType.
        FabLongClickListener fabLongClickListener = new FabLongClickListener();

        fab.setOnLongClickListener(fabLongClickListener);
        fab1.setOnLongClickListener(fabLongClickListener);
        fab2.setOnLongClickListener(fabLongClickListener);

        // Initial focus state: only the spreadsheet accepts focus
        buttonColorBox.setFocusable(false);
        buttonTextColorBox.setFocusable(false);
        copyButtons.setFocusable(false);
        pasteButtons.setFocusable(false);
        spreadsheet.setFocusable(true);
        keypad.setKeysFocusable(false);
        closeBar.setFocusable(false);

        // Set initial button colors
        keypad.applyColors();
        colorScheme.applySpreadsheetColors(this);

        languageManager.applyListEditorTitles(this);
        languageManager.populateListEditorOptions(this);

        // Left and right focus on the FABs and the navigation button are pinned to the views
        // themselves before the first layout.
        clearFocusLinks();

        // ListEditorLayoutListener receives this activity and is called on each global layout pass
        // of topLevel.
        topLevel.getViewTreeObserver().addOnGlobalLayoutListener(new ListEditorLayoutListener(this));
    }

    @Override
    protected int getLayoutId() {
        // The views looked up in onCreate come from this layout, so it must already be in place
        // when super.onCreate returns.
        return R.layout.activity_list_editor;
    }

    /**
     * Stops held-key repeats on the delete (12), cursor-left (16) and cursor-right (17) keys,
     * which must be RepeatKey instances for the casts to succeed, then stores the grid, app state,
     * colors and column widths. Colors and widths share one editor and a single synchronous
     * commit.
     */
    @Override
    protected void onPause() {
        super.onPause();

        ((RepeatKey)keypad.getKey(12)).cancelRepeat();
        ((RepeatKey)keypad.getKey(16)).cancelRepeat();
        ((RepeatKey)keypad.getKey(17)).cancelRepeat();

        // Save the spreadsheet and app state
        DecimalGrid.grid = spreadsheet.values;

        // Saved after DecimalGrid.grid is updated, so the stored state matches the sheet on
        // screen.
        appState.save(this);

        // Write keypad and spreadsheet settings
        SharedPreferences.Editor editor = appState.getEditor(this);
        colorScheme.saveSpreadsheetColors(editor);
        keypadColors.save(editor);
        
        // Save the sizes of the individual columns
        for (int curColumn = 0; curColumn < 10; curColumn++)
        	editor.putInt("lineWidth" + curColumn, spreadsheet.columnWidths[curColumn]);

        // spreadsheet.columnWidths must have at least ten entries for the loop above.
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Haptics is started here and stopped in onStop; if no vibrator is available, the haptic
        // feedback setting is hidden. The null check runs first, so hasVibrator is never called on
        // null.
        Haptics.start(this);

        // If this device can't vibrate, get rid of the haptic feedback option...
        if (Haptics.vibrator == null || !Haptics.vibrator.hasVibrator())
            settings.findButton(R.id.hapticFeedback).setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Haptics.stop();
    }


    /**
     * Each press undoes one layer only: the drawer first, then color editing, then the open
     * keypad, and only then the default back action.
     */
    @Override
    public void onBackPressed()
    {
        // Back press: close the drawer, the button color editor or the keypad first
        if (drawerLayout.isDrawerOpen(settingsDrawer))
            drawerLayout.closeDrawer(settingsDrawer);
        else if (buttonColorsOn)
        {
            // Same shutdown steps as in onClose and the customNumber handler: settings switch,
            // flag, keypad edit mode, redraw and panel fade-out.
            settings.findButton(R.id.button_colors_on).setIsOn(false);
            buttonColorsOn = false;

            keypad.editable = false;
            keypad.invalidate();

            updateColorPickerState();
        }
        else if (keypadOpen)
            onClose();
        else
            super.onBackPressed();
    }

    /**
     * Height the spreadsheet should reach, measured from its top to the bottom of topLevel, minus
     * the keypad area when the keypad is open. Example: topLevel 1000 px, sheet at y = 100,
     * keypadHolder 400 px gives 500 open and 900 closed.
     */
    public int getSheetHeightTarget()
    {
        if (keypadOpen)
        {
            return topLevel.getHeight() - (int)spreadsheet.getY() - keypadHolder.getHeight();
        }
        else
            return topLevel.getHeight() - (int)spreadsheet.getY();
    }

    /**
     * Pointing left and right focus at the view itself keeps D-pad left and right from leaving a
     * FAB or the navigation button; up from the navigation button likewise stays put.
     */
    public void clearFocusLinks()
    {
        // Keep left/right (and up for the nav button) focus on the view itself
        fab.setNextFocusLeftId(fab.getId());
        fab.setNextFocusRightId(fab.getId());
        fab1.setNextFocusLeftId(fab1.getId());
        fab1.setNextFocusRightId(fab1.getId());
        fab2.setNextFocusLeftId(fab2.getId());
        fab2.setNextFocusRightId(fab2.getId());

        navButton.setNextFocusLeftId(navButton.getId());
        navButton.setNextFocusRightId(navButton.getId());
        navButton.setNextFocusUpId(navButton.getId());
    }

    /**
     * Called by the toolbar navigation click; plays a tap and opens the settings drawer.
     */
    public void settingsPress(View v)
    {
        Haptics.tap();
        drawerLayout.openDrawer(settingsDrawer);
    }

    @Override
    public void onValueChanged(int position, int id, int newValue) {

    }

    /**
     * Applies a settings choice by item id. For fabFunc, an expanded menu first starts its
     * collapse; the collapse end then runs resetFabFocus, which by then reads the new
     * actionButtonType. A fabLongPress value of 1 makes taps on the expanded menu choose the
     * primary FAB.
     */
    @Override
    public void onTextChanged(int position, int id, int newIndex, String selectionText) {
        if (id == R.id.language)
        {
            // Set locale settings
            appState.languageCode = newIndex;
            // languageCode is stored first so the saved state keeps the new locale; titles and
            // option lists are then rebuilt in the new language.
            languageManager.setLocale(this, newIndex);

            languageManager.applyListEditorTitles(this);

            languageManager.populateListEditorOptions(this);
        }
        else if (id == R.id.fabFunc)
        {
            // Change the selected FAB item
            appState.actionButtonType = newIndex;

            // Close the FAB menu if opened...
            if (fabsExpanded)
                toggleFabMenu();

            // ...and make only the chosen FAB visible
            switch (appState.actionButtonType)
            {
                case 0:
                    fab.show();
                    fab.bringToFront();
                    fab1.hide();
                    fab2.hide();

                    fab.setNextFocusUpId(R.id.spread_sheet);
                    spreadsheet.setNextFocusDownId(R.id.fab);
                    break;
                case 1:
                    fab.hide();
                    fab1.show();
                    fab1.bringToFront();
                    fab2.hide();

                    fab1.setNextFocusUpId(R.id.spread_sheet);
                    spreadsheet.setNextFocusDownId(R.id.fab1);
                    break;
                case 2:
                    fab.hide();
                    fab1.hide();
                    fab2.show();
                    fab2.bringToFront();

                    fab2.setNextFocusUpId(R.id.spread_sheet);
                    spreadsheet.setNextFocusDownId(R.id.fab2);
                    break;
            }
        }
        else if (id == R.id.fabLongPress)
            appState.longPressFabAction = newIndex;
        else if (id == R.id.decimalMarker)
        {
            // Change the decimal marker
            appState.decimalMarker = newIndex;

            // The separator choices leave out the character used as the decimal marker: marker 0
            // offers space or comma, marker 1 space or point, with the stored separatorType index
            // selected again.
            if (newIndex == 0)
            {
                // Small raised dot
                keypad.getKey(10).setText(String.valueOf((char)183));
                settings.findButton(R.id.thouSepType).setOptions(new
                	String[] {languageManager.getString(R.string.space), languageManager.getString(R.string.comma)}, appState.separatorType);
            }
            else
            {
                // Comma-style marker
                keypad.getKey(10).setText(String.valueOf((char)6152));
                settings.findButton(R.id.thouSepType).setOptions(new
                	String[] {languageManager.getString(R.string.space), languageManager.getString(R.string.point)}, appState.separatorType);
            }

            // Refresh the spreadsheet
            spreadsheet.refreshStrings();
            spreadsheet.reformatEditText();
            spreadsheet.invalidate();
        }
        else if (id ==R.id.thouSepType)
        {
            // The separator change is shown by refreshing the cell strings, reformatting the text
            // being edited and redrawing; the decimal marker and thouSep toggle use the same three
            // steps.
            appState.separatorType = newIndex;

            spreadsheet.refreshStrings();
            spreadsheet.reformatEditText();
            spreadsheet.invalidate();
        }
        else if (id == R.id.colorScheme)
        {
            // The scheme index is stored first; the colors in use are then written and committed,
            // read back from preferences and reapplied to the spreadsheet and keypad.
            appState.colorScheme = newIndex;

            // Save the current colors before loading the new scheme
            SharedPreferences.Editor editor = appState.getEditor(this);
            keypadColors.save(editor);
            colorScheme.saveSpreadsheetColors(editor);
            editor.commit();

            SharedPreferences prefs = appState.getPreferences(this);

            colorScheme.loadSpreadsheetColors(prefs, this);
            keypadColors.load(prefs, this);

            colorScheme.applySpreadsheetColors(this);

            keypad.applyColors();
        }
        else if (id == R.id.customNumber)
        {
            // Turn off button color editing
            if (newIndex == 0)
            {
                // Index 0 switches key color editing fully off, including the settings switch and
                // the panel fade, before the color buttons are disabled.
                buttonColorsOn = false;
                keypad.editable = false;

                settings.findButton(R.id.button_colors_on).setIsOn(false);

                keypad.invalidate();
                updateColorPickerState();

                settings.disableColorButtons();
            }

            if (newIndex == 1)
                settings.enableColorButtons();

            // The colors in use are saved while the old customNumber is still set, and loaded
            // again after the new value is stored, then reapplied.
            SharedPreferences.Editor editor = appState.getEditor(this);
            keypadColors.save(editor);
            colorScheme.saveSpreadsheetColors(editor);
            editor.commit();

            PieChartSettings.customNumber = newIndex;

            SharedPreferences prefs = appState.getPreferences(this);

            keypadColors.load(prefs, this);
            colorScheme.loadSpreadsheetColors(prefs, this);

            keypad.applyColors();
            colorScheme.applySpreadsheetColors(this);
        }
    }

    @Override
    public void onValueChanging(int position, int id, int newValue) {
        // Live color edits take effect only while customNumber is not 0, the state in which the
        // color buttons are enabled.
        if (PieChartSettings.customNumber != 0)
        {
            // Theme and spreadsheet color ids set one ThemeColors field and fall through to the
            // shared apply and redraw at the end; any unlisted id returns without changing
            // anything.
            if (id == R.id.themeColor)
                colorScheme.themeColor = newValue;
            else if (id == R.id.themeTextColor)
                colorScheme.themeTextColor = newValue;
            else if (id == R.id.backgroundColor)
                colorScheme.spreadsheetBackground = newValue;
            else if (id == R.id.textColor)
                colorScheme.cellTextColor = newValue;
            else if (id == R.id.linesColor)
                colorScheme.cellOutlineColor = newValue;
            else if (id == R.id.borderColor)
                colorScheme.spreadsheetEdgeColor = newValue;
            else if (id == R.id.borderTextColor)
                colorScheme.spreadsheetEdgeText = newValue;
            else if (id == R.id.buttonColorBox)
            {
                // The button color boxes change only the key in appState.currentKeypadButton,
                // mirror the new pair in copyButtons and return after their own apply and redraw.
                keypad.setKeyBackgroundColor(appState.currentKeypadButton, newValue);
                copyButtons.setColors(newValue, keypad.getKeyTextColor(appState.currentKeypadButton));
                // Reset spreadsheet theme colors too
                colorScheme.applySpreadsheetColors(this);
                keypad.invalidate();
                return;
            }
            else if (id == R.id.buttonTextColorBox)
            {
                keypad.setKeyTextColor(appState.currentKeypadButton, newValue);
                copyButtons.setColors(keypad.getKeyBackgroundColor(appState.currentKeypadButton), newValue);
                // Reset spreadsheet theme colors too
                colorScheme.applySpreadsheetColors(this);
                keypad.invalidate();
                return;
            }
            else
                return;

            colorScheme.applySpreadsheetColors(this);
            keypad.invalidate();
        }
    }

    @Override
    public void onToggled(int position, int id, boolean turnedOn) {
        // Toggles by item id: screen wake lock, thousands separator, and key color editing.
        if (id == R.id.keepPhoneOn)
        {
            appState.keepScreenOn = turnedOn;
            Window win = getWindow();

            if (appState.keepScreenOn)
                win.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else if (id == R.id.thouSep)
        {
            appState.isSeparator = turnedOn;
            // The separator type selector is shown only while separators are on.
            settings.findButton(R.id.thouSepType).setVisibility(turnedOn ? View.VISIBLE : View.GONE);

            spreadsheet.refreshStrings();
            spreadsheet.reformatEditText();
            spreadsheet.invalidate();
        }
        else if (id == R.id.button_colors_on)
        {
            // Editing mode, keypad edit flag, redraw and panel fade all follow the switch.
            buttonColorsOn = turnedOn;
            keypad.editable = turnedOn;
            keypad.invalidate();
            updateColorPickerState();

            // Turning editing on also opens the keypad, so there are keys to pick; turning it off
            // leaves the keypad as it is.
            if (turnedOn)
                onEditStarted();
        }
    }

    @Override
    public void onItemClicked(int position, int id) {
        // The reset prompt uses yesNoCode 0, which onDialogResult handles by restoring the theme
        // colors.
        if (id == R.id.resetColors)
        {
            YesNoDialogFragment dialog = new YesNoDialogFragment();
            Bundle args = new Bundle();
            args.putInt("textInt", R.string.reset_yes_no);
            args.putInt("yesNoCode", 0); // This is the reset colors prompt
            dialog.setArguments(args);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "tagynfrag");
        }

        // Each click, including resetColors, is also passed to onSettingsItemClicked.
        onSettingsItemClicked(id);
    }

    @Override
    public void onColorsClicked(int which, int newBackground, int newText) {
        // For which 0 only the pasteButtons swatch changes. Any other value applies the pair to
        // the key being edited, updates both color boxes and the copyButtons row, so copyButtons
        // keeps showing the current key's colors.
        if (which != 0)
        {
            keypad.setKeyBackgroundColor(appState.currentKeypadButton, newBackground);
            keypad.setKeyTextColor(appState.currentKeypadButton, newText);

            buttonColorBox.setValueColor(newBackground);
            buttonTextColorBox.setValueColor(newText);

            copyButtons.setColors(newBackground, newText);
        }
        else
            pasteButtons.setColors(newBackground, newText);
    }

    /**
     * Moves D-pad focus between the two modes: with the keypad open, the keys and close bar take
     * focus and the FABs don't; with it closed, the reverse.
     */
    public void setKeypadFocusable(boolean focusable)
    {
        if (focusable)
        {
            fab.setFocusable(false);
            fab1.setFocusable(false);
            fab2.setFocusable(false);

            keypad.setKeysFocusable(true);
            closeBar.setFocusable(true);

            // With the keypad open, down and forward from the navigation button go to the button
            // color box; otherwise they go to the spreadsheet.
            navButton.setNextFocusDownId(buttonColorBox.getId());
            navButton.setNextFocusForwardId(buttonColorBox.getId());
        }
        else
        {
            fab.setFocusable(true);
            fab1.setFocusable(true);
            fab2.setFocusable(true);

            keypad.setKeysFocusable(false);
            closeBar.setFocusable(false);

            navButton.setNextFocusDownId(spreadsheet.getId());
            navButton.setNextFocusForwardId(spreadsheet.getId());
        }
    }

    public void updateColorPickerState()
    {
        // Stops any running fade first; its end callback hides the panel only if editing is off at
        // that moment, and turning editing on sets the panel visible right after.
        dialogAnimator.cancel();

        float endAlpha;

        if (buttonColorsOn)
        {
            buttonColorBox.setFocusable(true);
            buttonTextColorBox.setFocusable(true);
            copyButtons.setFocusable(true);
            pasteButtons.setFocusable(true);

            // While colors are being edited the spreadsheet can't take focus, so D-pad focus stays
            // among the color controls and keys.
            spreadsheet.setFocusable(false);

            endAlpha = 1;

            dialogButtonColor.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonColorBox.setFocusable(false);
            buttonTextColorBox.setFocusable(false);
            copyButtons.setFocusable(false);
            pasteButtons.setFocusable(false);

            spreadsheet.setFocusable(true);

            endAlpha = 0;
        }

        // The fade starts from the current dialogAlpha. Example: turning editing off while a
        // fade-in is at 0.4 runs 0.4 to 0 over the full 200 ms.
        dialogAnimator.setFloatValues(dialogAlpha, endAlpha);
        dialogAnimator.start();
    }



    /**
     * Turns a key press into either a key choice for color editing or an edit to the selected
     * cell.
     */
    @Override
    public void onKeySelected(KeyButton button) {
        Haptics.tap();

        // If picking a button color, use the result to set the color options
        if (buttonColorsOn)
        {
            // Show the colors of the newly selected button
            appState.currentKeypadButton = button.keyCode;

            // The two color boxes, the copy row and the highlight are all loaded from the newly
            // chosen key, and no text is inserted.
            buttonColorBox.setValueColor(keypad.getKeyBackgroundColor(appState.currentKeypadButton));
            buttonTextColorBox.setValueColor(keypad.getKeyTextColor(appState.currentKeypadButton));

            copyButtons.setColors(keypad.getKeyBackgroundColor(appState.currentKeypadButton),
                    keypad.getKeyTextColor(appState.currentKeypadButton));

            keypad.highlight = keypad.getKey(appState.currentKeypadButton);
            keypad.invalidate();

            return; // Leave before keyCode switch is evaluated
        }

        // Key codes: 0 to 9 insert their label, 10 the decimal character for the current marker,
        // 15 a minus sign, 11 a fixed character, 12 deletes, 13 clears the cell, 14 moves to the
        // next row, 16 and 17 move the cursor, 18 inserts and 19 removes an item; any other code
        // does nothing.
        switch (button.keyCode)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                spreadsheet.insertText(button.label);
                break;

            case 15:
                spreadsheet.insertText("-");
                break;

            case 10:
                if (appState.decimalMarker == 0)
                    spreadsheet.insertText(".");
                else
                    spreadsheet.insertText(",");
                break;

            case 12:
                spreadsheet.deleteCharacter();
                break;

            case 13:
                spreadsheet.clearCell();
                break;

            case 14:
                spreadsheet.moveToNextRow();
                break;

            case 17:
                spreadsheet.cursorRight();
                break;

            case 16:
                spreadsheet.cursorLeft();
                break;

            case 18:
                spreadsheet.insertItem();
                break;
            case 19:
                spreadsheet.removeSelectedItem();
                break;
            case 11:
                spreadsheet.insertText(String.valueOf((char)0xe86d));
                break;
        }
    }

    @Override
    public void onEditStarted() {

        // Only opens the keypad; further calls while it is open do nothing.
        if (!keypadOpen)
        {
            keypadOpen = true;
            // keypadOpen is already true here, so the target height leaves room for the keypad.
            sheetAnimator.setIntValues(spreadsheet.getHeight(), getSheetHeightTarget());
            sheetAnimator.start();
        }
    }

    @Override
    public void onTouchStateChanged(boolean touching) {
        // While touching is true the settings drawer is held in LOCK_MODE_LOCKED_OPEN; false
        // returns it to unlocked.
        if (touching)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, settingsDrawer);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, settingsDrawer);
    }

    @Override
    public void onClose() {
        // Closes only an open keypad. Color editing is switched off first, since picking key
        // colors needs the keypad.
        if (keypadOpen)
        {
            // Turn off button colors
            if (buttonColorsOn)
            {
                settings.findButton(R.id.button_colors_on).setIsOn(false);
                buttonColorsOn = false;
                keypad.editable = false;
                keypad.invalidate();

                updateColorPickerState();
            }

            // keypadOpen is cleared before the target is computed, so the sheet grows back to full
            // height.
            keypadOpen = false;
            sheetAnimator.setIntValues(spreadsheet.getHeight(), getSheetHeightTarget());
            // The pending cell edit is committed before the slide starts.
            spreadsheet.commitEdit();
            sheetAnimator.start();
        }
    }

    @Override
    public void onColumnTapped(int column) {
        // The tapped column is passed as listNum and comes back through onColumnSelected.
        ListColumnDialog listDialog = new ListColumnDialog();
        Bundle listDialogArgs = new Bundle();
        listDialogArgs.putInt("listNum", column);
        listDialog.setArguments(listDialogArgs);
        listDialog.setListener(this);
        listDialog.show(getSupportFragmentManager(), "listcolfrag");
    }

    /**
     * Choice 0 clears the column, 1 opens the save-list dialog and 2 the load-list dialog; both
     * dialogs carry the column as listNum, which returns in onListSaved or onFileSelected.
     */
    @Override
    public void onColumnSelected(int choice, int column) {
        // Do the option selected
        switch (choice) {
            case 0:
                spreadsheet.clearColumn(column);
                break;
            case 1:
                SaveListDialog saveList = new SaveListDialog();
                saveList.setListener(this);
                Bundle args = new Bundle();
                args.putInt("listNum", column);
                saveList.setArguments(args);
                saveList.show(getSupportFragmentManager(), "savelistfrag");
                break;
            case 2:
                LoadListDialog loadList = new LoadListDialog();
                loadList.setListener(this);
                Bundle loadListArgs = new Bundle();
                loadListArgs.putInt("listNum", column);
                loadList.setArguments(loadListArgs);
                loadList.show(getSupportFragmentManager(), "loadlistfrag");
                break;
        }
    }

    /**
     * A column is accepted only if no value is negative, NaN or infinite as a double and at least
     * one value is nonzero. Examples: {0, 0} gives false, {3, 0} gives true, {5, -2} returns false
     * at -2.
     */
    private boolean isValidData(BigDecimal[] list)
    {
        boolean allZero = true;

        for (BigDecimal value : list)
        {
            double doubled = value.doubleValue();

            // doubleValue gives an infinity for a BigDecimal beyond double range, so such a value
            // is rejected here.
            if (doubled < 0 || Double.isNaN(doubled) || Double.isInfinite(doubled))
                return false;
            else if (doubled != 0)
                allZero = false;
        }

        // allZero stays true for an empty array, so an empty list is rejected as well.
        return !allZero;
    }

    /**
     * Writes the chosen column one value per line. BigDecimal.toString may use exponent form such
     * as 1E+3, which the BigDecimal constructor in onFileSelected reads back; any exception shows
     * save_failed.
     */
    @Override
    public void onListSaved(int listNum, File file) {
        try {
            BigDecimal[] list = spreadsheet.getColumnValues(listNum);

            PrintWriter out = new PrintWriter(file);

            for (BigDecimal value : list)
                out.println(value.toString());

            out.flush();
            out.close();
        } catch (Exception e) {
            showFileError(R.string.save_failed);
        }
    }

    /**
     * Writes a whole sheet: each column's values between lists and end_lists, each followed by
     * end_data; then main title, titles, legend labels, labels and colors in tagged blocks closed
     * by end_ tags; then one tag line and one value line per scalar setting. onSheetSelected reads
     * the same tags.
     */
    @Override
    public void onFileSaved(File file)
    {
        try {
            BigDecimal[][] lists = spreadsheet.values;

            PrintWriter out = new PrintWriter(file);

            // The outer loop writes every column of spreadsheet.values, empty ones included, so an
            // empty column is a bare end_data line.
            out.println("lists");
            for (BigDecimal[] list : lists)
            {
                for (BigDecimal currentValue : list)
                    out.println(currentValue.toString());

                out.println("end_data");
            }

            out.println("end_lists");

            // println writes a title containing line breaks across several lines; the reader joins
            // lines with a newline until the end tag, so the text survives the round trip.
            out.println("main_title");
            out.println(appState.pieChartMainTitle);
            out.println("end_main_title");

            out.println("titles");

            for (int pie = 0; pie < appState.pieChartTitles.length; pie++)
            {
                out.println("title");
                out.println(appState.pieChartTitles[pie]);
                out.println("end_title");
            }

            out.println("end_titles");
            out.println("legend_labels");

            for (int i = 0; i < appState.pieChartLegendLabels.length; i++)
            {
                out.println("legend_label");
                out.println(appState.pieChartLegendLabels[i]);
                out.println("end_legend_label");
            }

            out.println("end_legend_labels");

            // Each PieLabel writes its own lines; PieLabel.readFrom reads them back on load.
            out.println("labels");

            for (int i = 0; i < appState.labels.size(); i++)
                appState.labels.get(i).write(out);

            out.println("end_labels");
            // Colors are written as plain ints, one per line, and read back with Integer.parseInt.
            out.println("colors");

            for (int color = 0; color < appState.pieColors.length; color++)
                out.println(appState.pieColors[color]);

            out.println("end_colors");

            // Now write all appState settings
            out.println("angle_3D");
            out.println(appState.angle3D);
            out.println("donut_size");
            out.println(appState.donutSize);
            out.println("depth");
            out.println(appState.depth);
            out.println("start_angle");
            out.println(appState.startAngle);

            out.println("main_title_size");
            out.println(appState.pieMainTitleSize);
            out.println("titles_size");
            out.println(appState.pieTitleSize);
            out.println("legend_size");
            out.println(appState.pieLegendSize);

            out.println("margin_size");
            out.println(appState.pieMargin);

            out.println("show_main_title");
            out.println(appState.showPieMainTitle);
            out.println("show_pie_chart_titles");
            out.println(appState.showPieTitles);
            out.println("show_legend");
            out.println(appState.showPieLegend);

            out.println("horizontal_padding");
            out.println(appState.horizPadding);
            out.println("vertical_padding");
            out.println(appState.vertPadding);

            out.println("pie_charts_per_row");
            out.println(appState.piesPerRow);

            out.println("text_color");
            out.println(appState.pieTextColor);
            out.println("background_color");
            out.println(appState.pieBackgroundColor);

            out.flush();
            out.close();
        } catch (Exception e) {
            showFileError(R.string.save_failed);
        }
    }

    // Tells the user that a list or sheet file was not saved or loaded
    private void showFileError(int message) {
        MessageDialog errorDialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("messageText", message);
        errorDialog.setArguments(args);
        errorDialog.show(getSupportFragmentManager(), "messagefrag");
    }

    /**
     * Choice 0 opens the whole-sheet save dialog, answered in onFileSaved; choice 1 opens the
     * sheet loader, answered in onSheetSelected; other values do nothing.
     */
    @Override
    public void onChoice(int choice, int purposeCode) {
        androidx.fragment.app.DialogFragment dialog;

        switch (choice)
        {
            case 0:
                dialog = new SaveDialogFragment();
                ((SaveDialogFragment) dialog).setListener(this);
                dialog.show(getSupportFragmentManager(), "savelistfrag");
                break;
            case 1:
                dialog = new LoadSheetDialog();
                ((LoadSheetDialog) dialog).setListener(this);
                dialog.show(getSupportFragmentManager(), "loadlistfrag");
                break;
        }
    }

    /**
     * Reads one value per line into the column given by listNum; the column is replaced only after
     * every line parsed, so any failure, such as a blank line that the BigDecimal constructor
     * rejects, leaves it unchanged and shows load_failed.
     */
    @Override
    public void onFileSelected(int listNum, File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();

            String fileInput;

            while ((fileInput = reader.readLine()) != null) {
                // Handle comma decimals by replacing them with periods
                fileInput = fileInput.replace(',', '.');
                // Commas become periods first, so 2,75 is read as 2.75.
                list.add(new BigDecimal(fileInput));
            }

            reader.close();

            // The list is copied into an array of exactly its size for setColumnValues.
            BigDecimal[] finalList = new BigDecimal[list.size()];
            list.toArray(finalList);

            spreadsheet.setColumnValues(finalList, listNum);
        } catch (Exception e) {
            showFileError(R.string.load_failed);
        }
    }

    /**
     * Loads a whole sheet by dispatching on tag lines; unknown lines are skipped, so sections may
     * come in any order, and settings absent from the file keep their current values except titles
     * and legend labels, which are cleared first.
     */
    @Override
    public void onSheetSelected(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

            ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();

            String fileInput;

            // column is reused as the entry index inside each section and reset to 0 at each
            // section start.
            int column = 0;

            // Clear every pie chart title and legend label first
            for (int clear = 0; clear < 10; clear++)
                appState.pieChartTitles[clear] = "";

            for (int clear = 0; clear < 100; clear++)
                appState.pieChartLegendLabels[clear] = "";

            // A file that ends before a closing tag makes an inner readLine return null and the
            // equals call throw; the catch then shows load_failed, with everything parsed up to
            // that point already applied.
            while ((fileInput = reader.readLine()) != null) {

                // Values collect until end_data, then fill one spreadsheet column; only the first
                // 10 columns and the first 100 values of each are kept, and extra ones are read
                // and dropped.
                if (fileInput.equals("lists")) {
                    column = 0;

                    while (!(fileInput = reader.readLine()).equals("end_lists")) {
                        if (fileInput.equals("end_data")) {
                            // Fill the column only if it exists
                            if (column < 10) {
                                BigDecimal[] finalList = new BigDecimal[list.size()];
                                list.toArray(finalList);
                                spreadsheet.setColumnValues(finalList, column + 1);
                            }

                            // The buffer is emptied after each end_data, so each column starts
                            // with no values.
                            list.clear();
                            column++;
                        } else {
                            // This is an actual value
                            if (list.size() < 100) {
                                // Handle comma decimal points by substituting them with periods
                                fileInput = fileInput.replace(',', '.');
                                // Commas become periods, as in onFileSelected, so files with
                                // either decimal style load.
                                list.add(new BigDecimal(fileInput));
                            }
                        }
                    }
                } else if (fileInput.equals("main_title")) {
                    // The first title line is read as is, and each further line up to
                    // end_main_title is joined with a newline. Example: lines A, B, end_main_title
                    // give A, newline, B.
                    String mainTitle = reader.readLine();

                    while (!(fileInput = reader.readLine()).equals("end_main_title")) {
                        mainTitle += "\n" + fileInput;
                    }

                    appState.pieChartMainTitle = mainTitle;
                } else if (fileInput.equals("titles")) {
                    column = 0;

                    // Each entry is a title line, consumed by the end check, then its text lines
                    // and end_title; the first 10 are stored by position.
                    while (!(fileInput = reader.readLine()).equals("end_titles")) {
                        // Can't load more pie chart titles than are loadable
                        if (column < 10) {
                            String newTitle = reader.readLine();

                            while (!(fileInput = reader.readLine()).equals("end_title")) {
                                newTitle += "\n" + fileInput;
                            }

                            appState.pieChartTitles[column] = newTitle;
                        }

                        column++;
                    }
                } else if (fileInput.equals("legend_labels")) {
                    column = 0;

                    // Same layout as the titles, with legend_label and end_legend_label, keeping
                    // up to 100 entries.
                    while (!(fileInput = reader.readLine()).equals("end_legend_labels")) {
                        // Load only as many labels as is necessary
                        if (column < 100) {
                            String newLegendLabel = reader.readLine();

                            while (!(fileInput = reader.readLine()).equals("end_legend_label")) {
                                newLegendLabel += "\n" + fileInput;
                            }

                            appState.pieChartLegendLabels[column] = newLegendLabel;
                        }

                        column++;
                    }
                } else if (fileInput.equals("labels")) {
                    // Existing labels are dropped first; each line that isn't end_labels is
                    // consumed before PieLabel.readFrom reads the rest of that label from the same
                    // reader.
                    appState.labels.clear();

                    while (!(fileInput = reader.readLine()).equals("end_labels"))
                        appState.labels.add(PieLabel.readFrom(reader, this));
                } else if (fileInput.equals("colors")) {
                    // Up to 100 ints are stored by position; extra color lines are read and
                    // ignored.
                    column = 0;

                    while (!(fileInput = reader.readLine()).equals("end_colors")) {
                        if (column < 100)
                            appState.pieColors[column] = Integer.parseInt(fileInput);

                        column++;
                    }
                } else if (fileInput.equals("angle_3D")) {
                    // Each scalar tag is followed by exactly one value line; a parse failure goes
                    // to the catch and shows load_failed.
                    appState.angle3D = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("donut_size")) {
                    appState.donutSize = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("depth")) {
                    appState.depth = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("start_angle")) {
                    appState.startAngle = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("main_title_size")) {
                    appState.pieMainTitleSize = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("titles_size")) {
                    appState.pieTitleSize = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("legend_size")) {
                    appState.pieLegendSize = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("margin_size")) {
                    appState.pieMargin = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("show_main_title")) {
                    appState.showPieMainTitle = Boolean.parseBoolean(reader.readLine());
                } else if (fileInput.equals("show_pie_chart_titles")) {
                    appState.showPieTitles = Boolean.parseBoolean(reader.readLine());
                } else if (fileInput.equals("show_legend")) {
                    appState.showPieLegend = Boolean.parseBoolean(reader.readLine());
                } else if (fileInput.equals("horizontal_padding")) {
                    appState.horizPadding = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("vertical_padding")) {
                    appState.vertPadding = Float.parseFloat(reader.readLine());
                } else if (fileInput.equals("pie_charts_per_row")) {
                    appState.piesPerRow = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("text_color")) {
                    appState.pieTextColor = Integer.parseInt(reader.readLine());
                } else if (fileInput.equals("background_color")) {
                    appState.pieBackgroundColor = Integer.parseInt(reader.readLine());
                }
            }

            reader.close();
        } catch (Exception e) {
            showFileError(R.string.load_failed);
        }
    }

    /**
     * yesNoCode 0 is the color reset prompt from onItemClicked, and 1 the new chart prompt from
     * showNewListDialog; a No answer changes nothing.
     */
    @Override
    public void onDialogResult(boolean result, int yesNoCode)
    {
        if (yesNoCode == 0 && result) // Confirm theme color reset
        {
            // Colors are resolved again from the theme, applied, and then saved, so the reset
            // survives onPause and restarts.
            colorScheme.resolveSpreadsheetColors(this);
            colorScheme.applySpreadsheetColors(this);

            keypadColors.applyTheme(this);
            keypad.applyColors();

            SharedPreferences.Editor editor = appState.getEditor(this);
            keypadColors.save(editor);
            colorScheme.saveSpreadsheetColors(editor);
            editor.commit();
        }

        if (yesNoCode == 1 && result) // Confirm new pie chart
        {
            // Clear the spreadsheet
            spreadsheet.clearAll();

            // Clears all data and titles and puts every chart setting back to its starting value,
            // mirroring the fields written by onFileSaved.
            appState.pieChartMainTitle = "";

            for (int i = 0; i < 10; i++)
                appState.pieChartTitles[i] = "";

            for (int i = 0; i < 100; i++)
                appState.pieChartLegendLabels[i] = "";

            // New data reset
            appState.angle3D = 0.0f;
            appState.donutSize = 0.0f;

            appState.depth = 0.5f;
            appState.startAngle = 0.0f;

            appState.pieMainTitleSize = 14;
            appState.pieTitleSize = 10;
            appState.pieLegendSize = 8;

            appState.pieMargin = 10;

            appState.showPieMainTitle = true;
            appState.showPieTitles = true;
            appState.showPieLegend = true;

            appState.horizPadding = 0;
            appState.vertPadding = 0;

            appState.piesPerRow = 3;

            // Pie text color comes from the app's color resource; the background is plain white.
            appState.pieTextColor = ResourcesCompat.getColor(getResources(), R.color.originalTextColor, null);
            appState.pieBackgroundColor = Color.WHITE;

            appState.labels.clear();
            
            // Chart colors are generated after the reset; the other settings are restored before
            // it.
            appState.generateColors();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 13325 is the one used by the chart button; the settings, language texts and
        // colors are reloaded because they may have changed there.
        if (requestCode == 13325) // This was the pie chart activity
        {
            // If the pie chart maker returned to this, other settings may need to be refreshed.
            settings.setup(this);

            // Keypad colors and Settings button titles can change too!
            languageManager.applyListEditorTitles(this);
            languageManager.populateListEditorOptions(this);

            SharedPreferences prefs = appState.getPreferences(this);

            colorScheme.loadSpreadsheetColors(prefs, this);
            keypadColors.load(prefs, this);

            colorScheme.applySpreadsheetColors(this);

            keypad.applyColors();
            // The interstitial is offered only after the refresh above is done.
            showInterstitialIfReady();
        }
    }

    /**
     * Runs after both collapse animations end: restores the single vertical focus link between the
     * spreadsheet and the primary FAB, hides the other two and clears the fanned-out references.
     */
    public void resetFabFocus()
    {
        switch (appState.actionButtonType)
        {
            case 0:
                spreadsheet.setNextFocusDownId(R.id.fab);

                fab.setNextFocusUpId(R.id.spread_sheet);
                fab1.hide();
                fab2.hide();
                break;
            case 1:
                spreadsheet.setNextFocusDownId(R.id.fab1);

                fab.hide();
                fab1.setNextFocusUpId(R.id.spread_sheet);
                fab2.hide();
                break;
            case 2:
                spreadsheet.setNextFocusDownId(R.id.fab2);

                fab.hide();
                fab1.hide();
                fab2.setNextFocusUpId(R.id.spread_sheet);
                break;
        }

        fabFocusedFirst = null;
        fabFocusedSecond = null;
    }

    /**
     * Expands or collapses the FAB menu. Expanding picks the two non-primary FABs, shows them and
     * rewires focus to their stacked order; collapsing reuses the same pair and slides it back to
     * 0.
     */
    public void toggleFabMenu()
    {
        // Both flags are cleared before either animator starts, so resetFabFocus waits for both
        // collapse ends.
        fabAnim1Done = fabAnim2Done = false;

        if (fabsExpanded) // Already expanded
        {
            // Collapse: the first FAB returns from 72 dp above and the second from 144 dp above to
            // their resting place.
            fabAnimator1.setFloatValues(DensityUtils.dpToPx(-72.0F), 0);
            fabAnimator2.setFloatValues(DensityUtils.dpToPx(-144.0F), 0);
        }
        else // Shrunken
        {
            // Expand: the first non-primary FAB rises 72 dp and the second 144 dp, stacking them
            // above the primary FAB.
            fabAnimator1.setFloatValues(0, DensityUtils.dpToPx(-72.0F));
            fabAnimator2.setFloatValues(0, DensityUtils.dpToPx(-144.0F));

            // Focus follows the stacking, with fabFocusedFirst 72 dp up and fabFocusedSecond 144
            // dp up. Down on the primary FAB stays put, and forward from it goes to the navigation
            // button.
            switch (appState.actionButtonType)
            {
                case 0:
                    fabFocusedFirst = fab1;
                    fabFocusedSecond = fab2;

                    fabFocusedFirst.show();
                    fabFocusedSecond.show();

                    // Type 0: up runs fab, fab1, fab2, spreadsheet, and down runs the reverse.
                    fab.setNextFocusUpId(R.id.fab1);
                    fab1.setNextFocusUpId(R.id.fab2);
                    fab2.setNextFocusUpId(R.id.spread_sheet);

                    fab.setNextFocusDownId(R.id.fab);
                    fab.setNextFocusForwardId(navButton.getId());

                    fab1.setNextFocusDownId(R.id.fab);
                    fab1.setNextFocusForwardId(R.id.fab);

                    fab2.setNextFocusDownId(R.id.fab1);
                    fab2.setNextFocusForwardId(R.id.fab1);

                    spreadsheet.setNextFocusDownId(R.id.fab2);
                    spreadsheet.setNextFocusForwardId(R.id.fab2);

                    break;
                case 1:
                    fabFocusedFirst = fab;
                    fabFocusedSecond = fab2;

                    fabFocusedFirst.show();
                    fabFocusedSecond.show();

                    // Type 1: up runs fab1, fab, fab2, spreadsheet.
                    fab.setNextFocusUpId(R.id.fab2);
                    fab1.setNextFocusUpId(R.id.fab);
                    fab2.setNextFocusUpId(R.id.spread_sheet);

                    fab.setNextFocusDownId(R.id.fab1);
                    fab.setNextFocusForwardId(R.id.fab1);

                    fab1.setNextFocusDownId(R.id.fab1);
                    fab1.setNextFocusForwardId(navButton.getId());

                    fab2.setNextFocusDownId(R.id.fab);
                    fab2.setNextFocusForwardId(R.id.fab);

                    spreadsheet.setNextFocusDownId(R.id.fab2);
                    spreadsheet.setNextFocusForwardId(R.id.fab2);

                    break;
                case 2:
                    fabFocusedFirst = fab;
                    fabFocusedSecond = fab1;

                    fabFocusedFirst.show();
                    fabFocusedSecond.show();

                    // Type 2: up runs fab2, fab, fab1, spreadsheet.
                    fab.setNextFocusUpId(R.id.fab1);
                    fab1.setNextFocusUpId(R.id.spread_sheet);
                    fab2.setNextFocusUpId(R.id.fab);

                    fab.setNextFocusDownId(R.id.fab2);
                    fab.setNextFocusForwardId(R.id.fab2);

                    fab1.setNextFocusDownId(R.id.fab);
                    fab1.setNextFocusForwardId(R.id.fab);

                    fab2.setNextFocusDownId(R.id.fab2);
                    fab2.setNextFocusForwardId(navButton.getId());

                    spreadsheet.setNextFocusDownId(R.id.fab1);
                    spreadsheet.setNextFocusForwardId(R.id.fab1);

                    break;
            }
        }

        // The flag flips before the animators start, so their end listeners already see the new
        // state and count only collapse ends.
        fabsExpanded = !fabsExpanded;

        fabAnimator1.start();
        fabAnimator2.start();
    }

    public void showNewListDialog() {
        Haptics.tap();

        YesNoDialogFragment ynDialog = new YesNoDialogFragment();
        Bundle ynArgs = new Bundle();

        ynArgs.putInt("textInt", R.string.ask_new_pie_chart);
        // yesNoCode 1 tells onDialogResult to clear the sheet and reset chart settings.
        ynArgs.putInt("yesNoCode", 1);

        ynDialog.setArguments(ynArgs);
        ynDialog.setListener(this);
        ynDialog.show(getSupportFragmentManager(), "tagynfrag");
    }

    /**
     * Whole-sheet save or load prompt; the user's choice comes back through onChoice.
     */
    public void showSaveLoadDialog() {
        Haptics.tap();

        SaveLoadDialog saveLoad = new SaveLoadDialog(0);
        saveLoad.setListener(this);
        saveLoad.show(getSupportFragmentManager(), "tagsaveloadfrag");
    }

    /**
     * Only a long press on the FAB that is currently primary toggles the menu and consumes the
     * event; a long press on either of the other two returns false, so it is not consumed.
     */
    public class FabLongClickListener implements View.OnLongClickListener
    {

        @Override
        public boolean onLongClick(View v) {
            boolean longClickHandled = false;

            switch (appState.actionButtonType)
            {
                case 0:
                    if (v.getId() == R.id.fab)
                    {
                        toggleFabMenu();
                        longClickHandled = true;
                    }
                    break;
                case 1:
                    if (v.getId() == R.id.fab1)
                    {
                        toggleFabMenu();
                        longClickHandled = true;
                    }
                    break;
                case 2:
                    if (v.getId() == R.id.fab2)
                    {
                        toggleFabMenu();
                        longClickHandled = true;
                    }
                    break;
            }

            return longClickHandled;
        }
    }
}
