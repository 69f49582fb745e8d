/*
 * Runs the pie chart editing screen. onCreate takes the grid rows flagged in the launching intent
 * and gives them to the chart sheet. It then wires the sliders, show checkboxes, settings drawer,
 * floating color selector and two action buttons to the shared PieChartSettings and ThemeColors
 * instances. Most later work arrives as listener callbacks that store a value in those instances
 * and tell the sheet to rebuild slices, refresh its layout or redraw. The selected slot, set by
 * onSlotSelected and cleared by dismissColorSelector, sends color selector edits to either a
 * sector or a label. onPause writes settings and theme colors to preferences.
 */
package zaltara.piechartmaker;

import ZendaTix.DecimalGrid;
import ZendaTix.FloatingActionButton;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.SettingsLabels;
import ZendaTix.SliderView;
import ZendaTix.ThemeColors;

import QuavaRen.PieChartSheet;

import SettingsPackage.CopyPasteColors;
import SettingsPackage.Settings;
import SettingsPackage.SettingsItem;
import SettingsPackage.SettingsButtonColor;
import SettingsPackage.TitleView;

import dialogs.LoadDialog;
import dialogs.MessageDialog;
import dialogs.PieValuePickerDialog;
import dialogs.SaveFileDialog;
import dialogs.SaveLoadDialog;
import dialogs.YesNoDialogFragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import utils.DensityUtils;
import utils.Haptics;
import utils.GallerySaver;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigDecimal;

/**
 * Implements the callback interfaces of the settings menu, gallery saver, chart sheet, color
 * buttons and dialogs, so each of those components reports back by calling methods on this one
 * activity instance.
 */
public class PieChartActivity extends BaseAdActivity implements
        SettingsItem.ItemListener, GallerySaver.SaveCallback,
        PieChartSheet.OnColorSelectListener, CopyPasteColors.ColorClickListener, YesNoDialogFragment.ResultListener,
        PieValuePickerDialog.PickerListener,
        SaveLoadDialog.ChoiceListener, LoadDialog.LoadListener, SaveFileDialog.DismissListener {

    /**
     * Settings drawer content; findButton looks up its items by resource id so values changed
     * elsewhere, such as a color or the action button choice, are shown on the matching item.
     */
    public Settings settingsMenu;

    /**
     * Settings instance obtained through PieChartSettings.getInstance in onCreate, read and
     * written by nearly every callback here and saved in onPause.
     */
    public PieChartSettings appSettings;
    /**
     * Theme color holder obtained through ThemeColors.getInstance; its fields are edited in
     * onValueChanging and pushed to the views with applyPieChartColors.
     */
    public ThemeColors themeManager;
    SettingsLabels settingsLabels;

    //Navigation drawer
    public DrawerLayout drawerLayout;
    /**
     * The settings drawer view inside drawerLayout; opening, closing and lock mode calls all
     * target it.
     */
    ViewGroup drawerContainer;

    //The top level view
    public FrameLayout topLevelLayout;

    //The pie chart view
    public PieChartSheet pieSheet;

    /**
     * Chart geometry sliders, each writing its value into appSettings and the sheet through the
     * listener set in onCreate, and made unfocusable while the color selector is open.
     */
    public SliderView horizPaddingSlider;
    public SliderView vertPaddingSlider;
    public SliderView angleSlider;
    public SliderView donutSlider;
    public SliderView depthSlider;
    public SliderView startAngleSlider;

    //Floating action buttons
    public FloatingActionButton fabMain;
    public FloatingActionButton fabSecondary;
    /**
     * The button moved by the raise animation: fabSecondary while type 0 is active, fabMain while
     * type 1 is. It is set when a raise starts and set back to null by finishFabAnimation.
     */
    FloatingActionButton otherFab;

    //The show checkboxes
    public CheckBox showMainTitleCheck;
    public CheckBox showPieTitlesCheck;
    public CheckBox showLegendCheck;

    public SettingsButtonColor colorSelectorButton;
    /**
     * Encodes what the color selector edits: values 0 to 999 index appSettings.pieColors, values
     * from 1000 up index appSettings.labels after subtracting 1000, and -1, set on dismissal,
     * matches neither branch. For example 1002 means labels.get(2) and 3 means pieColors[3].
     */
    public int selectedSlot;

    public LinearLayout colorSelectorHolder;

    //Copy, paste and save/load color buttons
    public CopyPasteColors copyColorButton;
    public CopyPasteColors pasteColorButton;
    public CopyPasteColors saveLoadColorButton;

    /**
     * The main toolbar's navigation button, located by its drawable in onCreate and given a
     * generated id so other views can name it as a focus target.
     */
    ImageButton navigationButton;

    public Toolbar mainToolbar;
    /**
     * Shown only while the sheet reports a selection; onSelectionStateChanged fades it in and out
     * over the main toolbar.
     */
    public Toolbar contextualToolbar;

    public LinearLayout controlBackground;
    /**
     * Chart container inside a LinearLayout; onKeyboardVisibilityChanged swaps its height and
     * weight.
     */
    FrameLayout pieHolder;

    /**
     * Holds the color from the save/load button between onColorsClicked and onChoice, because the
     * save dialog is only built after the user picks save or load.
     */
    int pendingColor;

    //FAB animation system
    ValueAnimator fabAnimator = new ValueAnimator();
    /**
     * Duration in milliseconds, used for both the raise and the lower.
     */
    long animationDuration = 100;
    /**
     * True from the start of a raise until the start of the next lower. It is flipped before the
     * animation runs, so the end listener already reads the new state.
     */
    boolean fabsExpanded = false;

    /**
     * Set by onSlotSelected and cleared by dismissColorSelector; onBackPressed and isActive read
     * it.
     */
    public boolean colorSelectorOpen = false;

    /**
     * Created during construction on the main thread, so runnables posted to it later run on the
     * UI thread.
     */
    Handler handler = new Handler();

    /**
     * While the keyboard shows, the chart holder is pinned to its current pixel height with weight
     * 0, so resizing the window for the keyboard leaves the chart's height unchanged. When the
     * keyboard hides, height 0 with weight 1 lets the LinearLayout give the holder all leftover
     * space again. Both action buttons are hidden while the keyboard is up.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardShowing) {
        //Freeze the chart holder's height and hide the fabs
        if (keyboardShowing) {
            ((LinearLayout.LayoutParams) pieHolder.getLayoutParams()).height = pieHolder.getHeight();
            ((LinearLayout.LayoutParams) pieHolder.getLayoutParams()).weight = 0.0f;
            fabMain.setVisibility(View.GONE);
            fabSecondary.setVisibility(View.GONE);
        }
        //Let the chart holder fill the space again
        else {
            ((LinearLayout.LayoutParams) pieHolder.getLayoutParams()).height = 0;
            ((LinearLayout.LayoutParams) pieHolder.getLayoutParams()).weight = 1.0f;
            fabMain.setVisibility(View.VISIBLE);
            fabSecondary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Long-press handler shared by both buttons. It acts only when the pressed view is the active
     * button for actionButtonTypePie (fab for 0, fab1 for 1), and then toggles the raise
     * animation. Any other view or type returns false, so the press is left unconsumed.
     */
    public class FabLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            boolean consumed = false;
            switch (appSettings.actionButtonTypePie) {
                case 0:
                    consumed = v.getId() == R.id.fab;
                    break;
                case 1:
                    consumed = v.getId() == R.id.fab1;
                    break;
            }
            if (consumed) {
                //Long pressing the active action button
                toggleFabAnimation();
                return true;
            }
            return false;
        }

    }

    //Raises the other fab above the active one, or lowers it back
    public void toggleFabAnimation() {

        // A raise picks otherFab as the inactive button, shows it and rewires D-pad focus to run
        // chart, raised button, active button, checkboxes. A lower only reverses the animation
        // values and leaves focus cleanup to finishFabAnimation once the animation ends. The
        // offset is -72dp, so at a density of 2.0 the button moves up 144 pixels.
        if (fabsExpanded) {
            //At raised position, lower it
            fabAnimator.setFloatValues(DensityUtils.dpToPx(-72.f), 0.0f);
        } else {
            //At resting position, show and raise it
            fabAnimator.setFloatValues(0.0f, DensityUtils.dpToPx(-72.f));

            // Case 0 means fabMain is active, so fabSecondary is raised above it; case 1 mirrors
            // this with fabMain raised above fabSecondary.
            switch (appSettings.actionButtonTypePie) {
                case 0:
                    otherFab = fabSecondary;
                    fabSecondary.show();

                    //The secondary accepts keyboard focus
                    fabSecondary.setFocusable(true);

                    //The checkboxes go up to the main fab
                    showMainTitleCheck.setNextFocusUpId(R.id.fab);
                    showPieTitlesCheck.setNextFocusUpId(R.id.fab);
                    showLegendCheck.setNextFocusUpId(R.id.fab);

                    //The main fab goes up to the raised secondary, which goes up to the chart
                    fabMain.setNextFocusUpId(R.id.fab1);
                    fabSecondary.setNextFocusUpId(R.id.pieChartSheet);
                    fabMain.setNextFocusDownId(showLegendCheck.getId());
                    fabMain.setNextFocusForwardId(showMainTitleCheck.getId());
                    fabSecondary.setNextFocusDownId(R.id.fab);
                    fabSecondary.setNextFocusForwardId(R.id.fab);

                    //The chart goes down and forward to the raised secondary
                    pieSheet.setNextFocusDownId(R.id.fab1);
                    pieSheet.setNextFocusForwardId(R.id.fab1);

                    break;
                case 1:
                    otherFab = fabMain;
                    fabMain.show();

                    fabMain.setFocusable(true);

                    showMainTitleCheck.setNextFocusUpId(R.id.fab1);
                    showPieTitlesCheck.setNextFocusUpId(R.id.fab1);
                    showLegendCheck.setNextFocusUpId(R.id.fab1);

                    fabSecondary.setNextFocusUpId(R.id.fab);
                    fabMain.setNextFocusUpId(R.id.pieChartSheet);
                    fabSecondary.setNextFocusDownId(showLegendCheck.getId());
                    fabSecondary.setNextFocusForwardId(showMainTitleCheck.getId());
                    fabMain.setNextFocusDownId(R.id.fab1);
                    fabMain.setNextFocusForwardId(R.id.fab1);

                    pieSheet.setNextFocusDownId(R.id.fab);
                    pieSheet.setNextFocusForwardId(R.id.fab);

                    break;
            }
        }

        //Toggling
        fabsExpanded = !fabsExpanded;

        //Animating
        fabAnimator.start();
    }

    /**
     * Runs from the animation end listener after a lower has finished. It restores the
     * single-button focus chain for the current actionButtonTypePie, then hides and unfocuses the
     * inactive button. Because it reads the type at that moment, a tap that has just changed the
     * active button makes the previously active button the one that gets hidden.
     */
    public void finishFabAnimation() {

        //Restoring with single-button function
        switch (appSettings.actionButtonTypePie) {
            case 0:
                fabMain.setNextFocusUpId(R.id.pieChartSheet);
                fabMain.setNextFocusDownId(showLegendCheck.getId());
                fabMain.setNextFocusForwardId(showMainTitleCheck.getId());
                pieSheet.setNextFocusDownId(R.id.fab);
                showMainTitleCheck.setNextFocusUpId(R.id.fab);
                showPieTitlesCheck.setNextFocusUpId(R.id.fab);
                showLegendCheck.setNextFocusUpId(R.id.fab);

                fabSecondary.setFocusable(false);
                fabSecondary.hide();
                break;
            case 1:
                fabSecondary.setNextFocusUpId(R.id.pieChartSheet);
                fabSecondary.setNextFocusDownId(showLegendCheck.getId());
                fabSecondary.setNextFocusForwardId(showMainTitleCheck.getId());
                pieSheet.setNextFocusDownId(R.id.fab1);
                showMainTitleCheck.setNextFocusUpId(R.id.fab1);
                showPieTitlesCheck.setNextFocusUpId(R.id.fab1);
                showLegendCheck.setNextFocusUpId(R.id.fab1);

                fabMain.setFocusable(false);
                fabMain.hide();
                break;

        }

        // otherFab is only assigned again by the next raise.
        otherFab = null;
    }

    /**
     * Starts a gallery export of the chart. A result of 0 means the export is running, and fabMain
     * shows a processing state until unsetProcessing. A result of 1 reports the image as too big,
     * and any other value reports that no storage media is available, each through a message
     * dialog.
     */
    public void saveImage() {

        int imageResult = pieSheet.exportToGallery(getContentResolver(), this);

        //The export could not be started
        if (imageResult != 0) {
            //determine the reason
            int errorMessage;
            if (imageResult == 1) {
                errorMessage = R.string.image_too_big;
            } else {
                errorMessage = R.string.no_storage_media;
            }

            //prepping a fragment to show the reason
            MessageDialog messageDialog = new MessageDialog();
            Bundle information = new Bundle();
            information.putInt("messageText", errorMessage);
            messageDialog.setArguments(information);

            //showing it
            messageDialog.show(getSupportFragmentManager(), "messagefrag");
        }

        //The export is running, show the processing state
        else {
            fabMain.setProcessing(true);
        }
    }

    /**
     * Before Android Q the write storage permission is requested first, with request code 0, and
     * onRequestPermissionsResult calls saveImage once it is granted. From Q onward, or when the
     * permission is already held, the image is saved at once.
     */
    public void requestStoragePermissionAndSave() {
        //Older versions need the storage permission first
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        //Save the image
        else {
            saveImage();
        }
    }

    /**
     * Receives text read by LoadDialog. purposeCode 0 holds one color as a decimal int, and 1
     * holds sector colors one per line, matching the formats written in onChoice.
     */
    @Override
    public void onFileLoaded(String savedData, int purposeCode) {

        //A single color was loaded
        if (purposeCode == 0) {
            int convertedColor = Integer.parseInt(savedData);
            colorSelectorButton.setValueColor(convertedColor);
            copyColorButton.setValueColor(convertedColor);
            saveLoadColorButton.setValueColor(convertedColor);

            // The loaded color goes to the selected sector, which needs its slices rebuilt, or to
            // the selected label's text, which needs only a redraw.
            if (selectedSlot >= 0 && selectedSlot < 1000) {
                appSettings.pieColors[selectedSlot] = convertedColor;
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }
            if (selectedSlot >= 1000) {
                appSettings.labels.get(selectedSlot - 1000).setTextColor(convertedColor);
                pieSheet.invalidate();
            }
        }

        //The sector colors were loaded, one per line
        if (purposeCode == 1) {
            // Reads at most pieColors.length lines and stops early when lines run out, so a 3-line
            // file on a 5-sector chart replaces sectors 0 to 2 and keeps 3 and 4. If a line fails
            // to parse, the colors already assigned keep their new values and the rebuild and
            // redraw below are skipped by the jump to the catch.
            try {
                //iterating through data
                BufferedReader reader = new BufferedReader(new StringReader(savedData));
                for (int x = 0; x < appSettings.pieColors.length; x++) {

                    //getting each sector to work with
                    String sectorColor = reader.readLine();

                    //running out of lines, discontinue
                    if (sectorColor == null)
                        break;

                    appSettings.pieColors[x] = Integer.parseInt(sectorColor);
                }

                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Centers the color selector horizontally in the top-level layout and puts its bottom 11dp
     * above the layout's bottom. For a 1080 px wide layout and a 600 px wide holder, x is (1080 -
     * 600) * 0.5 = 240. Both views must already be laid out, since getWidth and getHeight return 0
     * before that.
     */
    public void positionColorSelector() {
        colorSelectorHolder.setX((int) ((topLevelLayout.getWidth() - colorSelectorHolder.getWidth()) * 0.5));
        colorSelectorHolder.setY(topLevelLayout.getHeight() - colorSelectorHolder.getHeight() - (int) DensityUtils.dpToPx(11.0f));
    }

    /**
     * Each button's left and right focus points at itself, so D-pad left and right cannot move
     * focus off it; the navigation button keeps up focus on itself too.
     */
    public void clearFocusDirections() {
        //Keep left and right focus on the same view
        fabMain.setNextFocusLeftId(fabMain.getId());
        fabMain.setNextFocusRightId(fabMain.getId());
        fabSecondary.setNextFocusLeftId(fabSecondary.getId());
        fabSecondary.setNextFocusRightId(fabSecondary.getId());
        navigationButton.setNextFocusLeftId(navigationButton.getId());
        navigationButton.setNextFocusRightId(navigationButton.getId());
        navigationButton.setNextFocusUpId(navigationButton.getId());
    }

    /**
     * Called repeatedly while a color control is being changed. The four theme ids are handled
     * only when PieChartSettings.customNumber is not 0; each updates one ThemeColors field,
     * reapplies the colors and returns. With customNumber 0 those ids fall through, match none of
     * the checks below, and change nothing.
     */
    @Override
    public void onValueChanging(int screenPosition, int resId, int newValue) {
        //Theme colors can only be changed while a custom scheme is in use
        if (PieChartSettings.customNumber != 0) {
            if (resId == R.id.themeColor) {
                themeManager.themeColor = newValue;
                themeManager.applyPieChartColors(this);
                return;
            }
            if (resId == R.id.themeTextColor) {
                themeManager.themeTextColor = newValue;
                themeManager.applyPieChartColors(this);
                return;
            }
            if (resId == R.id.themeControlsBackground) {
                themeManager.pieChartControlsBackground = newValue;
                themeManager.applyPieChartColors(this);
                return;
            }
            if (resId == R.id.themeControlsText) {
                themeManager.pieChartControlsText = newValue;
                themeManager.applyPieChartColors(this);
                return;
            }
        }

        // Background edits rebuild the slices and redraw, while text color edits only pass the
        // color to the sheet. In both cases the settings item's swatch is updated to the new
        // value.
        if (resId == R.id.backgroundColor) {
            //Changing the chart background color
            appSettings.pieBackgroundColor = newValue;
            pieSheet.setSheetBackgroundColor(newValue);
            pieSheet.rebuildSlices();
            pieSheet.invalidate();
            settingsMenu.findButton(R.id.backgroundColor).setValueColor(newValue);
        }
        if (resId == R.id.textColor) {
            //Changing the chart text color
            appSettings.pieTextColor = newValue;
            pieSheet.setSheetTextColors(newValue);
            settingsMenu.findButton(R.id.textColor).setValueColor(newValue);
        }
        // Color selector edits update the copy and save/load swatches, then apply to the selected
        // slot. A sector change needs rebuildSlices before invalidate, while a label change needs
        // only the redraw.
        if (resId == R.id.colorSelector) {
            copyColorButton.setValueColor(newValue);
            saveLoadColorButton.setValueColor(newValue);
            if (selectedSlot >= 0 && selectedSlot < 1000) {
                appSettings.pieColors[selectedSlot] = newValue;
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }
            if (selectedSlot >= 1000) {
                appSettings.labels.get(selectedSlot - 1000).setTextColor(newValue);
                pieSheet.invalidate();
            }
        }
    }

    /**
     * Handles settled integer settings. Each id stores its value in appSettings and passes it to
     * the sheet, except screenShotSize, which is only stored. The checks are independent ifs, so
     * at most one matches a given resId.
     */
    @Override
    public void onValueChanged(int screenPosition, int resId, int newValue) {
        if (resId == R.id.piesPerRow) {
            appSettings.piesPerRow = newValue;
            //Rendering changes
            pieSheet.setMaxRowSize(newValue);
        }

        if (resId == R.id.mainTitleSize) {
            appSettings.pieMainTitleSize = newValue;
            //Rendering changes
            pieSheet.setMainTitleSize(newValue);
        }

        if (resId == R.id.titleSize) {
            appSettings.pieTitleSize = newValue;
            //Rendering changes
            pieSheet.setTitlesSize(newValue);
        }

        if (resId == R.id.labelSize) {
            appSettings.pieLegendSize = newValue;
            //Rendering changes
            pieSheet.setLegendSize(newValue);
        }

        if (resId == R.id.marginSize) {
            appSettings.pieMargin = newValue;
            //Rendering changes
            pieSheet.setMargin(newValue);
        }

        if (resId == R.id.screenShotSize) {
            appSettings.screenshotMultiplier = newValue;
        }
    }

    /**
     * Inserts the picked number text into the sheet and reopens the keyboard 100 ms later through
     * the sheet's message queue. onCancelled reopens the keyboard without inserting anything.
     */
    @Override
    public void onValueSelected(String numberText) {
        pieSheet.insertText(numberText);

        //Reopen the keyboard shortly after
        pieSheet.postDelayed(new Runnable() {
            @Override
            public void run() {
                pieSheet.showKeyboard();
            }
        }, 100);
    }

    @Override
    public void onCancelled() {

        pieSheet.postDelayed(new Runnable() {
            @Override
            public void run() {
                pieSheet.showKeyboard();
            }
        }, 100);
    }

    /**
     * type 0 copies, 1 pastes and 2 saves or loads, the same numbers given to the three buttons in
     * onCreate. A copy stores the color as appSettings.piePasteColor, which onCreate shows on the
     * paste button next time. A paste writes the color into the selected slot.
     */
    @Override
    public void onColorsClicked(int type, int color) {
        //Copy button: store the color
        if (type == 0) {
            pasteColorButton.setValueColor(color);
            appSettings.piePasteColor = color;
        }

        //Apply the color to the selected sector or label
        if (type == 1) {
            //Modifying the color selector button
            colorSelectorButton.setValueColor(color);
            copyColorButton.setValueColor(color);
            saveLoadColorButton.setValueColor(color);
            if (selectedSlot >= 0 && selectedSlot < 1000) {
                appSettings.pieColors[selectedSlot] = color;
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }
            if (selectedSlot >= 1000) {
                appSettings.labels.get(selectedSlot - 1000).setTextColor(color);
                pieSheet.invalidate();
            }
        }

        // Keeps the color for onChoice and opens the save-or-load choice with purpose 0, a single
        // color.
        if (type == 2) {

            //Save or load a single color
            pendingColor = color;
            SaveLoadDialog saveLoad = new SaveLoadDialog(0);
            saveLoad.setListener(this);
            saveLoad.show(getSupportFragmentManager(), "saveloadfragtag");
        }

    }

    //DPad and physical keyboard zoom control.
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();

        //Up with ctrl and left alt zooms in
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON)) {
                pieSheet.zoomAt(1.1f, pieSheet.getWidth() * 0.5f, pieSheet.getHeight() * 0.5f);
                pieSheet.clampScroll();
                pieSheet.invalidate();

                return true;
            }
        }
        //Down with ctrl and left alt zooms out
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON)) {
                pieSheet.zoomAt(0.9f, pieSheet.getWidth() * 0.5f, pieSheet.getHeight() * 0.5f);
                pieSheet.clampScroll();
                pieSheet.invalidate();

                return true;
            }
        }
        //Keyboard zoom
        if (keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_NUMPAD_ADD) {
            if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON)) {
                pieSheet.zoomAt(1.1f, pieSheet.getWidth() * 0.5f, pieSheet.getHeight() * 0.5f);
                pieSheet.clampScroll();
                pieSheet.invalidate();

                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MINUS || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT) {

            if (keyEvent.hasModifiers(KeyEvent.META_CTRL_ON)) {
                pieSheet.zoomAt(0.9f, pieSheet.getWidth() * 0.5f, pieSheet.getHeight() * 0.5f);
                pieSheet.clampScroll();
                pieSheet.invalidate();

                return true;
            }
        }

        //Other keys through regular operation
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * The early returns skip a fade when the visibility already matches the state.
     * setListener(null) on fade-in removes the end listener left by an earlier fade-out, because a
     * view's animator keeps its listener across animations. Without it, that listener would set
     * the toolbar GONE when the fade-in ends.
     */
    @Override
    public void onSelectionStateChanged(boolean anySelected) {
        //Something is selected, fade in the contextual toolbar
        if (anySelected) {
            //Already showing
            if ((contextualToolbar.getVisibility() == View.VISIBLE)) {
                return;
            }

            contextualToolbar.setAlpha(0.0f);
            contextualToolbar.setVisibility(View.VISIBLE);

            contextualToolbar.animate().alpha(1.0f).setDuration(200).setListener(null);
        }
        //Selection has been canceled, fade out the contextual toolbar
        else {

            //Already hidden
            if (contextualToolbar.getVisibility() != View.VISIBLE) {
                return;
            }

            contextualToolbar.animate().alpha(0.0f).setDuration(200).setListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            contextualToolbar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Called when the save file dialog closes. After 100 ms the window goes back to the
     * keyboard-hidden, resize-for-keyboard mode set in onCreate.
     */
    @Override
    public void onDismissed() {
        //Restore the soft input mode shortly after
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }, 100);
    }

    /**
     * Reset colors asks first through a yes/no dialog with code 0, which onDialogResult handles.
     * Save/load opens SaveLoadDialog with purpose 1, the sector colors. Every id, including those
     * two, is then also passed to onSettingsItemClicked.
     */
    @Override
    public void onItemClicked(int screenPosition, int resId) {

        //Ask before resetting colors
        if (resId == R.id.resetColors) {

            YesNoDialogFragment yesNo = new YesNoDialogFragment();
            Bundle information = new Bundle();
            information.putInt("textInt", R.string.reset_yes_no);
            information.putInt("yesNoCode", 0);
            yesNo.setArguments(information);
            yesNo.setListener(this);
            yesNo.show(getSupportFragmentManager(), "tagynfrag");
        }

        if (resId == R.id.saveLoadPieColors) {

            //Save or load the sector colors
            SaveLoadDialog saveLoad = new SaveLoadDialog(1);
            saveLoad.setListener(this);
            saveLoad.show(getSupportFragmentManager(), "saveloadfragtag");
        }

        onSettingsItemClicked(resId);
    }

    /**
     * While a settings control is being touched, the drawer is locked open so a drag on the
     * control cannot close it. It is unlocked when the touch ends.
     */
    @Override
    public void onTouchStateChanged(boolean interacting) {
        if (interacting) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawerContainer);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerContainer);
        }
    }

    /**
     * Opens the value picker with the chart data and selected indices; its outcome comes back
     * through onValueSelected or onCancelled.
     */
    @Override
    public void onDataRequested(BigDecimal[][] pieData, int[] indicesSelected) {
        PieValuePickerDialog valuePicker = new PieValuePickerDialog(pieData, indicesSelected);
        valuePicker.setListener(this);
        valuePicker.show(getSupportFragmentManager(), "pievalpickfragtag");
    }

    /**
     * Opens the color selector for a sector (below 1000) or a label (1000 and up) and shows that
     * slot's current color on the selector, copy and save/load buttons. Slot 3 shows pieColors[3],
     * and slot 1000 shows the first label's text color. The chart, action buttons, checkboxes and
     * sliders are then made unfocusable, so D-pad focus stays in the selector until
     * dismissColorSelector restores them.
     */
    @Override
    public void onSlotSelected(int selectedSlot) {
        colorSelectorOpen = true;

        //Setting the color button to match the selected slot
        if (selectedSlot < 1000) {
            colorSelectorButton.setTitleText(settingsLabels.getString(R.string.sector_color));
            colorSelectorButton.setValueColor(appSettings.pieColors[selectedSlot]);

            copyColorButton.setValueColor(appSettings.pieColors[selectedSlot]);
            saveLoadColorButton.setValueColor(appSettings.pieColors[selectedSlot]);
        }
        if (selectedSlot >= 1000) {
            colorSelectorButton.setTitleText(settingsLabels.getString(R.string.label_color));
            colorSelectorButton.setValueColor(appSettings.labels.get(selectedSlot - 1000).getTextColor());

            copyColorButton.setValueColor(appSettings.labels.get(selectedSlot - 1000).getTextColor());
            saveLoadColorButton.setValueColor(appSettings.labels.get(selectedSlot - 1000).getTextColor());
        }

        this.selectedSlot = selectedSlot;
        colorSelectorHolder.setVisibility(View.VISIBLE);
        colorSelectorButton.requestFocus();

        //Only the color selector takes focus now
        pieSheet.setFocusable(false);
        fabMain.setFocusable(false);
        fabSecondary.setFocusable(false);
        showMainTitleCheck.setFocusable(false);
        showPieTitlesCheck.setFocusable(false);
        showLegendCheck.setFocusable(false);

        horizPaddingSlider.setFocusable(false);
        vertPaddingSlider.setFocusable(false);
        angleSlider.setFocusable(false);
        donutSlider.setFocusable(false);
        depthSlider.setFocusable(false);
        startAngleSlider.setFocusable(false);
    }

    /**
     * savingChoice 0 saves and any other value loads. purposeCode 1 works on all sector colors in
     * the sector_colors folder; any other code works on the single pendingColor in the colors
     * folder. The chosen dialog is shown under its own fragment tag.
     */
    @Override
    public void onChoice(int savingChoice, int purposeCode) {
        DialogFragment directedDialog;
        String fragmentTag;

        //Saving
        if (savingChoice == 0) {
            String saveData;
            String folderName;
            int headingKey;

            //Saving one color
            if (purposeCode != 1) {
                saveData = String.valueOf(pendingColor);
                folderName = "colors";
                headingKey = R.string.save_color;
            }

            //Saving all sector colors
            else {
                //One color per line
                StringBuilder savingSectorColors = new StringBuilder();
                // Writes each color as a decimal int followed by a newline, then drops the final
                // newline. So {-65536, -16776961} becomes -65536, newline, -16776961, the layout
                // onFileLoaded reads back line by line.
                for (int sectorColor : appSettings.pieColors) {
                    savingSectorColors.append(sectorColor).append('\n');
                }
                savingSectorColors.deleteCharAt(savingSectorColors.length() - 1);
                saveData = savingSectorColors.toString();
                folderName = "sector_colors";
                headingKey = R.string.save_sector_colors;
            }

            SaveFileDialog savingFileDialog = new SaveFileDialog(saveData, folderName, headingKey);
            savingFileDialog.setDismissListener(this);
            directedDialog = savingFileDialog;
            fragmentTag = "savefragtag";
        }


        //Loading from an existing file
        else {

            String folderName;
            int headingKey;

            if (purposeCode != 1) {
                folderName = "colors";
                headingKey = R.string.load_color;
            } else {
                folderName = "sector_colors";
                headingKey = R.string.load_sector_colors;
            }


            // LoadDialog is given the purposeCode that onFileLoaded branches on.
            LoadDialog loadingDialog = new LoadDialog(folderName, headingKey, purposeCode);
            loadingDialog.setListener(this);

            directedDialog = loadingDialog;
            fragmentTag = "loadfragtag";
        }

        //Launching
        directedDialog.show(getSupportFragmentManager(), fragmentTag);
    }

    @Override
    public void onBackPressed() {
        //Back closes drawer first
        if (drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        //Back closes the color selector
        else if (colorSelectorOpen) {
            dismissColorSelector();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Views are looked up right after super.onCreate and then wired to the shared settings, with
     * the chart rows taken from the intent. Order matters where one step uses another's result:
     * navigationButton gets its generated id before the color selector's up focus points at it,
     * and the sliders and fabs exist before any focus wiring names them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //----------------------------------------------------------------------------------------------
        // Chart View
        //----------------------------------------------------------------------------------------------
        pieSheet = findViewById(R.id.pieChartSheet);

        contextualToolbar = findViewById(R.id.contextualAction);
        contextualToolbar.inflateMenu(R.menu.cut_copy_paste_menu);

        //Navigation icon follows the layout direction
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            contextualToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        } else {
            contextualToolbar.setNavigationIcon(R.drawable.ic_arrow_forward);
        }
        contextualToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Haptics.tap();
                pieSheet.clearSelection();
            }
        });
        // The sheet itself handles the cut, copy and paste menu clicks. The toolbar starts GONE
        // and is brought to the front of its siblings so it draws on top when faded in.
        contextualToolbar.setOnMenuItemClickListener(pieSheet);
        contextualToolbar.setVisibility(View.GONE);
        contextualToolbar.bringToFront();

        //----------------------------------------------------------------------------------------------
        // Main Toolbar
        //----------------------------------------------------------------------------------------------

        mainToolbar = findViewById(R.id.toolbar);
        mainToolbar.setNavigationIcon(R.drawable.ic_menu);
        mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsPress(v);
            }
        });

        // Keeps the toolbar out of separate keyboard clusters and lets it take focus on touch
        // screens, so D-pad focus can reach its navigation button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainToolbar.setKeyboardNavigationCluster(false);
        }
        mainToolbar.setTouchscreenBlocksFocus(false);

        //Find the image button that holds the navigation icon
        for (int i = 0; i < mainToolbar.getChildCount(); i++) {
            View v = mainToolbar.getChildAt(i);
            if (v instanceof ImageButton) {
                ImageButton button = (ImageButton) v;
                if (button.getDrawable() == mainToolbar.getNavigationIcon())
                    navigationButton = button;
            }
        }

        //Give it an id so focus can be directed to it
        navigationButton.setId(View.generateViewId());

        //----------------------------------------------------------------------------------------------
        // Settings Menu Content
        //----------------------------------------------------------------------------------------------

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Volume keys on this screen adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Typeface regular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        topLevelLayout = findViewById(R.id.top_level);
        TitleView title = findViewById(R.id.settingsTitle);
        title.setFont(regular);

        //Getting the settings and theme colors
        appSettings = PieChartSettings.getInstance();
        themeManager = ThemeColors.getInstance();
        themeManager.resolvePieChartColors(this);
        themeManager.loadPieChartColors(appSettings.getPreferences(this), this);

        settingsMenu = findViewById(R.id.menuTop);
        settingsMenu.setup(this);

        //----------------------------------------------------------------------------------------------
        // Color controls
        //----------------------------------------------------------------------------------------------

        controlBackground = findViewById(R.id.controlBackground);

        copyColorButton = findViewById(R.id.copyColor);
        pasteColorButton = findViewById(R.id.pasteColor);
        saveLoadColorButton = findViewById(R.id.saveLoadColor);

        //Copy, paste and save/load types
        copyColorButton.setType(0);
        pasteColorButton.setType(1);
        saveLoadColorButton.setType(2);

        //Stored paste color
        pasteColorButton.setValueColor(appSettings.piePasteColor);

        copyColorButton.setListener(this);
        pasteColorButton.setListener(this);
        saveLoadColorButton.setListener(this);

        // The selector's color changes reach this activity, which handles them in onValueChanging
        // under R.id.colorSelector.
        colorSelectorButton = findViewById(R.id.colorSelector);
        colorSelectorButton.colorListener = this;
        colorSelectorButton.setNextFocusUpId(navigationButton.getId());

        colorSelectorHolder = findViewById(R.id.colorSelectorHolder);
        if (colorSelectorOpen) {
            colorSelectorHolder.setVisibility(View.VISIBLE);
        } else {
            colorSelectorHolder.setVisibility(View.INVISIBLE);
        }

        //----------------------------------------------------------------------------------------------
        // Chart data
        //----------------------------------------------------------------------------------------------

        //Collect the selected rows to display
        boolean[] selectedLists = getIntent().getBooleanArrayExtra("selectedLists");
        // Collects the first numPieCharts grid rows whose selectedLists flag is true, along with
        // their grid indices. For flags {false, true, true, false, true} and a count of 2, it
        // keeps rows 1 and 2 with indices {1, 2}. If fewer flags are true than the count, the
        // trailing array slots stay null and 0. The count defaults to 1.
        int numberPieCharts = getIntent().getIntExtra("numPieCharts", 1);
        BigDecimal[][] newRowData = new BigDecimal[numberPieCharts][];
        int[] newIndexData = new int[numberPieCharts];
        int numberAdded = 0;
        for (int x = 0; x < DecimalGrid.grid.length; x++) {
            if (selectedLists[x]) {
                //This row added
                newRowData[numberAdded] = DecimalGrid.grid[x];
                newIndexData[numberAdded] = x;

                //Counting
                numberAdded++;
            }

            //All requested rows found
            if (numberAdded >= numberPieCharts)
                break;
        }

        pieSheet.setData(newRowData, newIndexData);
        pieSheet.setMaxRowSize(appSettings.piesPerRow);

        // Each stored label takes its text direction from the current layout direction before the
        // labels are handed to the sheet.
        boolean textLeftToRight = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        for (PieLabel label : appSettings.labels) {
            label.setLeftToRight(textLeftToRight);
        }

        pieSheet.setLabels(appSettings.labels);

        //Setting this class to listen for color requests
        pieSheet.setOnColorSelectListener(this);

        pieSheet.setSheetBackgroundColor(appSettings.pieBackgroundColor);

        //Sliders
        horizPaddingSlider = findViewById(R.id.horizPadding);
        // Each slider listener writes the value to the sheet and to appSettings on every change.
        // The padding sliders do nothing at drag end, while the angle, donut, depth and start
        // angle sliders rebuild slices and redraw once the drag ends.
        horizPaddingSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setHorizontalPadding(newValue);
                appSettings.horizPadding = newValue;
            }

            @Override
            public void onDragEnd() {
            }
        });
        horizPaddingSlider.setValue(appSettings.horizPadding);

        vertPaddingSlider = findViewById(R.id.vertPadding);
        vertPaddingSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setVerticalPadding(newValue);
                appSettings.vertPadding = newValue;
            }

            @Override
            public void onDragEnd() {
            }
        });
        vertPaddingSlider.setValue(appSettings.vertPadding);

        angleSlider = findViewById(R.id.angle3D);
        angleSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setAngle(newValue);
                appSettings.angle3D = newValue;
            }

            @Override
            public void onDragEnd() {

                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }
        });
        angleSlider.setValue(appSettings.angle3D);

        donutSlider = findViewById(R.id.donutSize);
        donutSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setDonut(newValue);
                appSettings.donutSize = newValue;
            }

            @Override
            public void onDragEnd() {
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }
        });
        donutSlider.setValue(appSettings.donutSize);

        depthSlider = findViewById(R.id.depth);
        depthSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setDepth(newValue);
                appSettings.depth = newValue;
            }

            @Override
            public void onDragEnd() {
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }

        });
        depthSlider.setValue(appSettings.depth);

        startAngleSlider = findViewById(R.id.startAngle);
        startAngleSlider.setSliderViewListener(new SliderView.SliderViewListener() {
            @Override
            public void onValueChanged(float newValue) {

                pieSheet.setStartAngle(newValue);
                appSettings.startAngle = newValue;
            }

            @Override
            public void onDragEnd() {
                pieSheet.rebuildSlices();
                pieSheet.invalidate();
            }

        });
        startAngleSlider.setValue(appSettings.startAngle);

        //All data now attached to the chart
        pieSheet.rebuildSlices();

        //Settings drawer
        drawerLayout = findViewById(R.id.drawer_top_level);
        // Opening the drawer hides the keyboard, clears any chart selection and closes the color
        // selector. When not in touch mode, focus moves to the language item so D-pad users land
        // inside the drawer. Closing the settings drawer resets its buttons.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                pieSheet.hideKeyboard();

                //Clearing the selection and the color selector
                pieSheet.resetSelection();
                dismissColorSelector();

                //Focus the first settings item when not in touch mode
                if (!drawerLayout.isInTouchMode()) {
                    findViewById(R.id.language).requestFocus();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                //Reset the settings buttons
                if (drawerView.getId() == R.id.settingsDrawer)
                    settingsMenu.resetButtons();
            }
        });

        drawerContainer = findViewById(R.id.settingsDrawer);

        // Setting this listener replaces the container's own inset handling, and returning the
        // insets unchanged passes them on untouched.
        drawerContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                return insets;
            }
        });

        //----------------------------------------------------------------------------------------------
        // Show checks
        //----------------------------------------------------------------------------------------------
        showMainTitleCheck = findViewById(R.id.showMainTitle);
        showPieTitlesCheck = findViewById(R.id.showPieTitles);
        showLegendCheck = findViewById(R.id.showLabels);
        showMainTitleCheck.setChecked(appSettings.showPieMainTitle);
        showPieTitlesCheck.setChecked(appSettings.showPieTitles);
        showLegendCheck.setChecked(appSettings.showPieLegend);
        showMainTitleCheck.setTextSize(DensityUtils.pxToSp(getResources().getDimension(R.dimen.show_check_text_size)));
        showPieTitlesCheck.setTextSize(DensityUtils.pxToSp(getResources().getDimension(R.dimen.show_check_text_size)));
        showLegendCheck.setTextSize(DensityUtils.pxToSp(getResources().getDimension(R.dimen.show_check_text_size)));

        // Each checkbox stores its flag in appSettings and asks the sheet to lay out again.
        showMainTitleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Save this new property to app settings
                Haptics.tap();
                appSettings.showPieMainTitle = isChecked;
                pieSheet.refreshLayout();
            }
        });
        showLegendCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Save this new property to app settings
                Haptics.tap();
                appSettings.showPieLegend = isChecked;
                pieSheet.refreshLayout();
            }
        });
        showPieTitlesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Save this new property to app settings
                Haptics.tap();
                appSettings.showPieTitles = isChecked;
                pieSheet.refreshLayout();
            }
        });

        //----------------------------------------------------------------------------------------------
        // Floating Action Buttons
        //----------------------------------------------------------------------------------------------

        fabAnimator.setDuration(animationDuration);
        // For types 0 and 1, otherFab is assigned when a raise starts and kept until
        // finishFabAnimation runs after the lower, so it is set for every frame in both
        // directions.
        fabAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                otherFab.setTranslationY((float) animation.getAnimatedValue());
            }
        });
        fabAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Haptics.tap();

                // fabsExpanded was flipped before the animation started, so false here means a
                // lower has just finished.
                if (!fabsExpanded) {
                    //Hide the lowered button again
                    pendingFabHide = true;
                    finishFabAnimation();
                }
            }
        });

        fabMain = findViewById(R.id.fab);

        fabSecondary = findViewById(R.id.fab1);

        //Only the active action button is shown and focusable
        switch (appSettings.actionButtonTypePie) {

            // Type 0 makes fabMain, the save button, the active one and sends focus chart,
            // fabMain, checkboxes. Type 1 does the same with fabSecondary, the add-label button.
            case 0:
                fabMain.setNextFocusUpId(R.id.pieChartSheet);
                fabMain.setNextFocusDownId(showLegendCheck.getId());
                fabMain.setNextFocusForwardId(showMainTitleCheck.getId());
                pieSheet.setNextFocusDownId(R.id.fab);
                showMainTitleCheck.setNextFocusUpId(R.id.fab);
                showPieTitlesCheck.setNextFocusUpId(R.id.fab);
                showLegendCheck.setNextFocusUpId(R.id.fab);
                fabMain.setFocusable(true);
                fabMain.bringToFront();
                fabMain.show();

                fabSecondary.setFocusable(false);
                fabSecondary.hide();
                break;
            case 1:
                fabSecondary.setNextFocusUpId(R.id.pieChartSheet);
                fabSecondary.setNextFocusDownId(showLegendCheck.getId());
                fabSecondary.setNextFocusForwardId(showMainTitleCheck.getId());
                pieSheet.setNextFocusDownId(R.id.fab1);
                showMainTitleCheck.setNextFocusUpId(R.id.fab1);
                showPieTitlesCheck.setNextFocusUpId(R.id.fab1);
                showLegendCheck.setNextFocusUpId(R.id.fab1);

                fabMain.setFocusable(false);
                fabMain.hide();

                fabSecondary.setFocusable(true);
                fabSecondary.bringToFront();
                fabSecondary.show();
                break;
        }

        // A normal tap saves the chart image. When the buttons are expanded and
        // longPressFabActionPie is 1, the tap instead makes this button active (type 0), updates
        // the fabFunc item and lowers the raised button. If type 1 was active before, the raised
        // fabMain animates back down and finishFabAnimation then hides fabSecondary beneath it.
        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //While both fabs are shown, pressing one makes it the active button
                if (fabsExpanded && appSettings.longPressFabActionPie == 1) {
                    appSettings.actionButtonTypePie = 0;
                    fabMain.bringToFront();

                    settingsMenu.findButton(R.id.fabFunc).setValueTextIndex(0);

                    toggleFabAnimation();
                    return;
                }
                requestStoragePermissionAndSave();
            }
        });

        // Mirrors fabMain's handler: a normal tap adds a label, and in the expanded pick mode a
        // tap makes type 1 active.
        fabSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //While both fabs are shown, pressing one makes it the active button
                if (fabsExpanded && appSettings.longPressFabActionPie == 1) {
                    appSettings.actionButtonTypePie = 1;
                    fabSecondary.bringToFront();

                    settingsMenu.findButton(R.id.fabFunc).setValueTextIndex(1);

                    toggleFabAnimation();
                    return;
                }
                addLabel();
            }
        });

        fabMain.setOnLongClickListener(new FabLongClickListener());
        fabSecondary.setOnLongClickListener(new FabLongClickListener());

        //Language and labels
        settingsLabels = SettingsLabels.getInstance();
        settingsLabels.setLocale(this, appSettings.languageCode);

        //Reapply right now
        themeManager.applyPieChartColors(this);
        settingsLabels.applyPieChartTitles(this);
        settingsLabels.populatePieChartOptions(this);

        //Start our requested keepScreenOn option
        if (appSettings.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        pieHolder = findViewById(R.id.pieHolder);

        clearFocusDirections();

        // The global layout listener receives this activity and is called whenever the layout of
        // the view tree changes.
        topLevelLayout.getViewTreeObserver().addOnGlobalLayoutListener(new PieChartLayoutListener(this));
    }

    /**
     * The editor comes from appSettings, receives the theme colors, and is committed synchronously
     * after the sheet's focus is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //Saving
        appSettings.save(this);
        SharedPreferences.Editor editor = appSettings.getEditor(this);
        themeManager.savePieChartColors(editor);

        pieSheet.clearFocus();

        editor.commit();
    }

    /**
     * Only request code 0, used by requestStoragePermissionAndSave, with a granted first result
     * starts the save. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            saveImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pieSheet.hideKeyboard();
    }

    /**
     * Haptics is started in each onStart and stopped in onStop. When Haptics reports no vibrator,
     * the haptic feedback setting is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Haptics.start(this);

        //No vibration, hide the haptic feedback setting
        if (Haptics.vibrator == null || !Haptics.vibrator.hasVibrator()) {
            settingsMenu.findButton(R.id.hapticFeedback).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Haptics.stop();
    }

    /**
     * Handles list-style settings by resId. Language, fabFunc and colorScheme return once handled;
     * the other ids are separate ifs, so each stores its own value.
     */
    @Override
    public void onTextChanged(int screenPosition, int resId, int newIndex, String newText) {
        if (resId == R.id.language) {
            appSettings.languageCode = newIndex;
            settingsLabels.setLocale(this, newIndex);
            settingsLabels.applyPieChartTitles(this);
            settingsLabels.populatePieChartOptions(this);
            pieSheet.refreshLayout();
            return;
        }
        // Switching the active button first lowers the raised one if the buttons are expanded, and
        // that lower's end calls finishFabAnimation with the new type. The newly active button is
        // then shown, made focusable and brought to the front, and chart and checkbox focus point
        // at it. An index other than 0 or 1 is stored but changes no buttons.
        if (resId == R.id.fabFunc) {
            appSettings.actionButtonTypePie = newIndex;
            if (fabsExpanded) {
                toggleFabAnimation();
            }
            int activeFabId;
            if (appSettings.actionButtonTypePie != 0) {
                if (appSettings.actionButtonTypePie != 1) {
                    return;
                }
                fabMain.setFocusable(false);
                fabMain.hide();
                fabSecondary.show();
                fabSecondary.setFocusable(true);
                fabSecondary.bringToFront();
                fabSecondary.setNextFocusUpId(R.id.pieChartSheet);
                fabSecondary.setNextFocusDownId(showLegendCheck.getId());
                fabSecondary.setNextFocusForwardId(showMainTitleCheck.getId());
                activeFabId = R.id.fab1;
            } else {
                fabSecondary.setFocusable(false);
                fabMain.show();
                fabMain.setFocusable(true);
                fabMain.bringToFront();
                fabSecondary.hide();
                fabMain.setNextFocusUpId(R.id.pieChartSheet);
                fabMain.setNextFocusDownId(showLegendCheck.getId());
                fabMain.setNextFocusForwardId(showMainTitleCheck.getId());
                activeFabId = R.id.fab;
            }
            pieSheet.setNextFocusDownId(activeFabId);
            showMainTitleCheck.setNextFocusUpId(activeFabId);
            showPieTitlesCheck.setNextFocusUpId(activeFabId);
            showLegendCheck.setNextFocusUpId(activeFabId);
            return;
        }
        if (resId == R.id.fabLongPress) {
            appSettings.longPressFabActionPie = newIndex;
        }
        if (resId == R.id.screenShotBackground) {
            appSettings.screenshotBackground = newIndex;
        }
        if (resId == R.id.legendPosition) {
            appSettings.pieLegendPosition = newIndex;
            pieSheet.refreshLayout();
        }
        // The current theme colors are written and committed before the chosen scheme's colors are
        // loaded from preferences and applied.
        if (resId == R.id.colorScheme) {
            //Save the current colors, then load the chosen scheme
            appSettings.colorScheme = newIndex;
            SharedPreferences.Editor editor = appSettings.getEditor(this);
            themeManager.savePieChartColors(editor);
            editor.commit();
            SharedPreferences preferences = appSettings.getPreferences(this);
            themeManager.loadPieChartColors(preferences, this);
            themeManager.applyPieChartColors(this);
            return;
        }
        // customNumber 0 disables the theme color buttons and 1 enables them, matching the guard
        // in onValueChanging. Colors are saved and committed while customNumber still holds the
        // old value, and loaded only after it changes.
        if (resId == R.id.customNumber) {
            if (newIndex == 0) {
                settingsMenu.disableThemeButtons();
            }
            if (newIndex == 1) {
                settingsMenu.enableThemeButtons();
            }
            //Save the current colors, then load the chosen set
            SharedPreferences.Editor editor = appSettings.getEditor(this);
            themeManager.savePieChartColors(editor);
            editor.commit();
            PieChartSettings.customNumber = newIndex;
            SharedPreferences preferences = appSettings.getPreferences(this);
            themeManager.loadPieChartColors(preferences, this);
            themeManager.applyPieChartColors(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pie_chart;
    }

    //----------------------------------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------------------------------

    public void settingsPress(View view) {
        // Handler for the main toolbar's navigation icon set in onCreate.
        Haptics.tap();

        drawerLayout.openDrawer(drawerContainer);
    }

    /**
     * True while the color selector is open, the same flag onBackPressed checks.
     */
    @Override
    public boolean isActive() {
        return colorSelectorOpen;
    }

    //Called when image saving is completed
    @Override
    public void unsetProcessing() {
        // runOnUiThread makes the button change happen on the UI thread, whichever thread reports
        // the end of the save. A garbage collection is requested before the processing state is
        // cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Free memory used by the export
                Runtime.getRuntime().gc();

                //Export complete
                fabMain.setProcessing(false);
            }
        });
    }

    /**
     * Closes the selector, sets selectedSlot to -1 and undoes the focus lock from onSlotSelected.
     * With the buttons expanded, both fabMain and fabSecondary become focusable; otherwise only
     * the active one for actionButtonTypePie does. Focus then goes to the toolbar's navigation
     * button.
     */
    @Override
    public void dismissColorSelector() {
        colorSelectorOpen = false;
        colorSelectorHolder.setVisibility(View.INVISIBLE);
        selectedSlot = -1;

        //The chart can be focused again
        pieSheet.setFocusable(true);
        pieSheet.setFocusableInTouchMode(true);

        View shownFab;
        //Giving back focus to the shown fabs
        if (fabsExpanded) {
            fabMain.setFocusable(true);
            shownFab = fabSecondary;
        } else {
            if (appSettings.actionButtonTypePie == 0) {
                shownFab = fabMain;
            } else {
                shownFab = fabSecondary;
            }
        }
        shownFab.setFocusable(true);

        showMainTitleCheck.setFocusable(true);
        showPieTitlesCheck.setFocusable(true);
        showLegendCheck.setFocusable(true);

        horizPaddingSlider.setFocusable(true);
        vertPaddingSlider.setFocusable(true);
        angleSlider.setFocusable(true);
        donutSlider.setFocusable(true);
        depthSlider.setFocusable(true);
        startAngleSlider.setFocusable(true);

        navigationButton.requestFocus();
    }

    /**
     * Only keepPhoneOn is handled here: the choice is stored and the window flag is applied at
     * once.
     */
    @Override
    public void onToggled(int screenPosition, int resId, boolean newValue) {

        if (resId == R.id.keepPhoneOn) {
            //Save this new property to app settings
            appSettings.keepScreenOn = newValue;
            Window window = getWindow();

            if (newValue) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * A confirmed reset (code 0) resolves the default theme colors, applies them and commits them
     * to preferences. A no, or any other code, does nothing.
     */
    @Override
    public void onDialogResult(boolean hit, int yesNoCode) {
        //Reset colors confirmed
        if (yesNoCode == 0 && hit) {
            themeManager.resolvePieChartColors(this);
            themeManager.applyPieChartColors(this);
            SharedPreferences.Editor editor = appSettings.getEditor(this);
            themeManager.savePieChartColors(editor);

            editor.commit();
        }
    }

    /**
     * Creates a label near the visible center, clamped to lie at least two selector boxes inside
     * the sheet on every side, then appends and selects it. With a 40 px box the margin is 80, so
     * on a 1000 px wide sheet a center x of 30 becomes 80 and 990 becomes 920.
     */
    public void addLabel() {
        Haptics.tap();
        float labelOffsetMax = getResources().getDimensionPixelSize(R.dimen.selector_box_size) * 2.0f;

        //New label at the view center, kept inside the sheet
        PieLabel newLabel = PieLabel.createDefault(this,
                Math.min(Math.max(pieSheet.getCenterX(), labelOffsetMax), pieSheet.getSheetWidth() - labelOffsetMax),
                Math.min(Math.max(pieSheet.getCenterY(), labelOffsetMax), pieSheet.getSheetHeight() - labelOffsetMax)
        );

        // The label's handle uses the theme color, and the sheet is registered for the label's
        // blink and change events.
        newLabel.setHandleColor(themeManager.themeColor);
        newLabel.setBlinkListener(pieSheet);
        newLabel.setListener(pieSheet);
        appSettings.labels.add(newLabel);

        //Label slots start at 1000
        int newSlotSelected = 1000 + (appSettings.labels.size() - 1);

        pieSheet.selectSlot(newSlotSelected);

    }

    boolean pendingFabHide;
}
