/*
 * Keeps one shared set of ARGB color ints for the spreadsheet editor screen and the pie chart
 * screen, and pushes them onto those screens' views. Each screen first calls its load method: it
 * fills the fields from color resources through a switch on the selected scheme's code, then, when
 * a custom slot number is nonzero, overrides the editable fields with values from
 * SharedPreferences. Its apply method then copies the fields onto toolbars, settings rows, buttons
 * and drawing views, and the save methods stage the editable fields under keys suffixed with the
 * slot number. Fields that only one screen resolves keep whatever that screen last wrote.
 */
package ZendaTix;

import SettingsPackage.CopyPasteButtonColors;
import SettingsPackage.SettingsButtonColor;
import SettingsPackage.SettingsColor;
import SettingsPackage.SettingsNumber;
import SettingsPackage.SettingsToggle;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import zaltara.piechartmaker.ListEditorActivity;
import zaltara.piechartmaker.PieChartActivity;
import zaltara.piechartmaker.R;

/**
 * Singleton holder of the current colors. The constructor is private, so the only object is the
 * one initInstance creates. Both activities read and write the same public fields, so a value set
 * while one screen was active stays in place until a later resolve, load or direct assignment
 * replaces it.
 */
public class ThemeColors {
    /**
     * Localized scheme labels, built once by the constructor through initColorNames. Its eleven
     * entries follow the same order as the schemes labelled in the switch cases of the resolve
     * methods, so entry i names the scheme reached through themeCodes[i], the same index that
     * PieChartSettings.colorScheme holds.
     */
    public String[] colorNames;
    /**
     * Stays null until initInstance runs; getInstance does not create it, so a caller that asks
     * earlier gets null back.
     */
    private static ThemeColors instance;
    /**
     * Accent color of both screens: toolbars, floating buttons, toggles, sliders, check boxes and
     * the status bar. It is saved and loaded under the same "themeColor" plus slot key by both
     * screens, so a custom slot holds one accent that both screens share.
     */
    public int themeColor;
    /**
     * Color drawn on top of themeColor, such as toolbar titles, the tinted navigation and menu
     * icons, floating button icons and the close control. Like themeColor, both screens persist it
     * under one shared key per slot.
     */
    public int themeTextColor;

    /**
     * Settings menu palette. elementBackground fills the menu and is also handed to toggle covers
     * and color block backgrounds so those parts blend with the menu; the text, small text and
     * plus/minus colors go to the row labels and number steppers; menuDividers colors both the
     * divider drawable and the three plain divider views.
     */
    public int elementBackground;
    public int elementText;
    public int elementSmallText;
    public int elementPlusMinus;
    public int menuDividers;

    /**
     * Color a toggle shows in its off state; it is passed only to rows cast to SettingsToggle.
     */
    public int toggleOffColor;

    /**
     * Dialog palette. Every case of both resolve methods assigns all seven fields, but no method
     * in this class reads them; they are public so other code can take them from the instance.
     */
    public int dialogBackground;
    public int dialogText;
    public int dialogCheckText;
    public int dialogDivider;
    public int dialogLink;
    public int dialogLinkFocused;
    public int dialogLinkPressed;

    /**
     * Spreadsheet-only colors, assigned only by resolveSpreadsheetColors, so opening the pie chart
     * screen leaves them untouched. cellCursor is persisted under the key
     * "spreadsheetCursorColor", not under its own field name; the other four use their field names
     * as key prefixes.
     */
    public int cellCursor;
    public int spreadsheetBackground;
    public int spreadsheetEdgeColor;
    public int spreadsheetEdgeText;
    public int spreadsheetSelectOutline;

    /**
     * Grid line and cell text colors of the spreadsheet; both are persisted per slot and shown as
     * value colors in the spreadsheet settings rows.
     */
    public int cellOutlineColor;
    public int cellTextColor;

    /**
     * Pie chart screen colors, assigned only by resolvePieChartColors. The main background paints
     * the top-level layout, and the controls pair colors the slider panel, slider labels and check
     * box labels.
     */
    public int pieChartMainBackground;
    public int pieChartMainText;
    public int pieChartControlsBackground;
    public int pieChartControlsText;

    /**
     * Scheme codes in a fixed order. The stored setting PieChartSettings.colorScheme is an index
     * into this array, not a code; the resolve methods read themeCodes[colorScheme] and switch on
     * that code, and indexOfThemeCode maps a code back to its index. Each of the eleven codes has
     * a case in both switches.
     */
    public final int[] themeCodes = {0, 100, 200, 400, 600, 1000000, 2000000, 3000000, 4000000, 6000000, 7000000};

    /**
     * Private so initInstance is the only way in. The constructor builds colorNames at once, which
     * calls SettingsLabels.getInstance().getString, so that object has to be ready before
     * initInstance is first called or the constructor throws.
     */
    private ThemeColors() {
        initColorNames();
    }

    /**
     * Plain accessor with no lazy creation; it returns null until initInstance has run.
     */
    public static ThemeColors getInstance() {
        return instance;
    }

    /**
     * Idempotent: later calls keep the existing object and every color already stored in it, so
     * calling this again never resets the colors.
     */
    public static void initInstance() {
        if (instance == null) { instance = new ThemeColors(); }
    }

    /**
     * Linear search from the front of themeCodes. For example 2000000 matches at index 6 and
     * returns 6, and 400 returns 3. An unknown code such as 500 falls through the loop and returns
     * 0.
     */
    public int indexOfThemeCode(int themeCode) {
        for (int index = 0; index < themeCodes.length; index++) {
            if (themeCodes[index] == themeCode) { return index; }
        }
        // A result of 0 is therefore ambiguous: it means either that code 0 was found at index 0
        // or that no code matched; callers cannot tell the two cases apart.
        return 0;                   //  default to first element
    }

    //  resolve the scheme colors, then override them with any saved custom colors
    public void loadSpreadsheetColors(SharedPreferences pSharedPref, ListEditorActivity pList) {
        // Resolving first matters because each getInt below uses the field's current value as its
        // default. A key that was never saved, say "cellTextColor3" in an unused slot 3, then
        // leaves the scheme color from the resolve step in place instead of a stale value from an
        // earlier load.
        resolveSpreadsheetColors(pList);
        // customNumber is read as a static field, while colorScheme comes from
        // PieChartSettings.getInstance(). When the slot is 0 nothing is read and the screen shows
        // pure scheme colors; for slot 3 every key gets the suffix "3", so themeColor is read from
        // "themeColor3".
        if (PieChartSettings.customNumber != 0) {
            this.themeColor = pSharedPref.getInt("themeColor" + PieChartSettings.customNumber, this.themeColor);
            this.themeTextColor = pSharedPref.getInt("themeTextColor" + PieChartSettings.customNumber, this.themeTextColor);
            // The key prefix here is "spreadsheetCursorColor" while the field is cellCursor;
            // saveSpreadsheetColors writes the same prefix, and the two have to change together or
            // a saved cursor color is never found again.
            this.cellCursor = pSharedPref.getInt("spreadsheetCursorColor" + PieChartSettings.customNumber, this.cellCursor);
            this.spreadsheetBackground = pSharedPref.getInt("spreadsheetBackground" + PieChartSettings.customNumber, this.spreadsheetBackground);
            this.cellTextColor = pSharedPref.getInt("cellTextColor" + PieChartSettings.customNumber, this.cellTextColor);
            this.cellOutlineColor = pSharedPref.getInt("cellOutlineColor" + PieChartSettings.customNumber, this.cellOutlineColor);
            this.spreadsheetEdgeColor = pSharedPref.getInt("spreadsheetEdgeColor" + PieChartSettings.customNumber, this.spreadsheetEdgeColor);
            this.spreadsheetEdgeText = pSharedPref.getInt("spreadsheetEdgeText" + PieChartSettings.customNumber, this.spreadsheetEdgeText);
            this.spreadsheetSelectOutline = pSharedPref.getInt("spreadsheetSelectOutline" + PieChartSettings.customNumber, this.spreadsheetSelectOutline);
        }
    }

    public void loadPieChartColors(SharedPreferences pSharedPref, PieChartActivity pPie) {
        // Same resolve-then-override order as the spreadsheet load: the defaults passed to getInt
        // are the scheme colors just resolved. Only the two shared theme keys and the four pie
        // chart keys are read here, so cell and grid colors stay as they were.
        resolvePieChartColors(pPie);
        if (PieChartSettings.customNumber != 0) {
            // "themeColor" and "themeTextColor" keys are the same ones the spreadsheet screen
            // uses, so a custom accent saved from either screen shows up on the other for the same
            // slot number.
            this.themeColor = pSharedPref.getInt("themeColor" + PieChartSettings.customNumber, this.themeColor);
            this.themeTextColor = pSharedPref.getInt("themeTextColor" + PieChartSettings.customNumber, this.themeTextColor);
            this.pieChartMainBackground = pSharedPref.getInt("pieChartMainBackground" + PieChartSettings.customNumber, this.pieChartMainBackground);
            this.pieChartMainText = pSharedPref.getInt("pieChartMainText" + PieChartSettings.customNumber, this.pieChartMainText);
            this.pieChartControlsBackground = pSharedPref.getInt("pieChartControlsBackground" + PieChartSettings.customNumber, this.pieChartControlsBackground);
            this.pieChartControlsText = pSharedPref.getInt("pieChartControlsText" + PieChartSettings.customNumber, this.pieChartControlsText);
        }
    }

    public void saveSpreadsheetColors(SharedPreferences.Editor pEdit) {
        // Only stages puts on the editor; nothing is written until the caller commits or applies
        // it. With slot 0 nothing is staged, so colors in the fields are not stored by this method
        // at all. The key prefixes here must mirror those read by loadSpreadsheetColors.
        if (PieChartSettings.customNumber != 0) {
            pEdit.putInt("themeColor" + PieChartSettings.customNumber, this.themeColor);
            pEdit.putInt("themeTextColor" + PieChartSettings.customNumber, this.themeTextColor);
            // Stored under "spreadsheetCursorColor" plus the slot number to match the key that
            // loadSpreadsheetColors reads into cellCursor.
            pEdit.putInt("spreadsheetCursorColor" + PieChartSettings.customNumber, this.cellCursor);
            pEdit.putInt("spreadsheetBackground" + PieChartSettings.customNumber, this.spreadsheetBackground);
            pEdit.putInt("cellTextColor" + PieChartSettings.customNumber, this.cellTextColor);
            pEdit.putInt("cellOutlineColor" + PieChartSettings.customNumber, this.cellOutlineColor);
            pEdit.putInt("spreadsheetEdgeColor" + PieChartSettings.customNumber, this.spreadsheetEdgeColor);
            pEdit.putInt("spreadsheetEdgeText" + PieChartSettings.customNumber, this.spreadsheetEdgeText);
            pEdit.putInt("spreadsheetSelectOutline" + PieChartSettings.customNumber, this.spreadsheetSelectOutline);
        }
    }

    public void savePieChartColors(SharedPreferences.Editor pEdit) {
        // Same staging rule as the spreadsheet save: the caller commits or applies, and slot 0
        // stages nothing. The first two puts share their keys with saveSpreadsheetColors, so
        // whichever screen saves last decides the accent pair stored for that slot.
        if (PieChartSettings.customNumber != 0) {
            pEdit.putInt("themeColor" + PieChartSettings.customNumber, this.themeColor);
            pEdit.putInt("themeTextColor" + PieChartSettings.customNumber, this.themeTextColor);
            pEdit.putInt("pieChartMainBackground" + PieChartSettings.customNumber, this.pieChartMainBackground);
            pEdit.putInt("pieChartMainText" + PieChartSettings.customNumber, this.pieChartMainText);
            pEdit.putInt("pieChartControlsBackground" + PieChartSettings.customNumber, this.pieChartControlsBackground);
            pEdit.putInt("pieChartControlsText" + PieChartSettings.customNumber, this.pieChartControlsText);
        }
    }
    
    /**
     * Reads fields only; it resolves nothing itself, so call loadSpreadsheetColors first. On
     * fields never assigned, the int default 0 is a fully transparent color (Color.TRANSPARENT),
     * so skipping the load would make these views invisible rather than raise an error.
     */
    public void applySpreadsheetColors(ListEditorActivity pList) {
    	// set the colors
        pList.toolbar.setBackgroundColor(this.themeColor);

        // set the theme text color
        pList.toolbar.setTitleTextColor(this.themeTextColor);

        // The toolbar may have no navigation icon, in which case getNavigationIcon returns null,
        // hence the check before tinting. SRC_IN keeps the icon's alpha shape and replaces its
        // pixels with themeTextColor, so the arrow takes the title color.
        android.graphics.drawable.Drawable upArrow;
        upArrow = pList.toolbar.getNavigationIcon();
        if (upArrow != null) {
            upArrow.setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The spreadsheet view gets its seven colors straight from the fields; cellCursor and
        // spreadsheetSelectOutline have no settings row in this method, but both are persisted by
        // the save method.
        pList.spreadsheet.setBackgroundColor(spreadsheetBackground);
        pList.spreadsheet.setCursorColor(cellCursor);
        pList.spreadsheet.setTextColor(cellTextColor);
        pList.spreadsheet.setDividersColor(cellOutlineColor);
        pList.spreadsheet.setEdgeColor(spreadsheetEdgeColor);
        pList.spreadsheet.setEdgeTextColor(spreadsheetEdgeText);
        pList.spreadsheet.setSelectedOutline(spreadsheetSelectOutline);

        // The menu title may be absent, so it is colored only when present, with the accent as
        // background and the theme text color on it.
        if (pList.settings.title != null) { pList.settings.title.setColors(themeColor, themeTextColor); }
        // The result of findButton supports setToggleColor directly, but setToggleOffColor needs a
        // cast to SettingsToggle. Each id cast here has to belong to a SettingsToggle view, or the
        // cast throws ClassCastException at runtime.
        pList.settings.findButton(R.id.thouSep).setToggleColor(this.themeColor);
        ((SettingsToggle) pList.settings.findButton(R.id.thouSep)).setToggleOffColor(this.toggleOffColor);
        pList.settings.findButton(R.id.button_colors_on).setToggleColor(this.themeColor);
        ((SettingsToggle) pList.settings.findButton(R.id.button_colors_on)).setToggleOffColor(this.toggleOffColor);
        pList.settings.findButton(R.id.keepPhoneOn).setToggleColor(this.themeColor);
        ((SettingsToggle) pList.settings.findButton(R.id.keepPhoneOn)).setToggleOffColor(this.toggleOffColor);
        // Each color row receives the field that it edits: themeColor, themeTextColor, then
        // backgroundColor for spreadsheetBackground, textColor for cellTextColor, linesColor for
        // cellOutlineColor, borderColor for spreadsheetEdgeColor and borderTextColor for
        // spreadsheetEdgeText.
        pList.settings.findButton(R.id.themeColor).setValueColor(this.themeColor);
        pList.settings.findButton(R.id.themeTextColor).setValueColor(this.themeTextColor);
        pList.settings.findButton(R.id.backgroundColor).setValueColor(this.spreadsheetBackground);
        pList.settings.findButton(R.id.textColor).setValueColor(this.cellTextColor);
        pList.settings.findButton(R.id.linesColor).setValueColor(this.cellOutlineColor);
        pList.settings.findButton(R.id.borderColor).setValueColor(this.spreadsheetEdgeColor);
        pList.settings.findButton(R.id.borderTextColor).setValueColor(this.spreadsheetEdgeText);

        //  set divider Drawables in the drop down menu
        final GradientDrawable divDraw = new GradientDrawable();
        // A new GradientDrawable is built on every call, so nothing is shared between the two
        // screens' menus. As a rectangle with only a fill color it draws as a solid bar in the
        // menu divider color.
        divDraw.setShape(GradientDrawable.RECTANGLE);
        divDraw.setColor(this.menuDividers);
        // setSize gives the drawable an intrinsic size, which LinearLayout uses as the divider
        // thickness: the height when children are stacked vertically, the width when they are laid
        // side by side. The 1000 pixel width is only a nominal value for the other direction.
        divDraw.setSize(1000, pList.getResources().getDimensionPixelSize(R.dimen.menu_divider_width));

        ((LinearLayout) pList.findViewById(R.id.elementsHolder)).setDividerDrawable(divDraw);

        //  set backgrounds
        //  set text colors
        //  set small text colors
        pList.settings.setBackgroundColor(this.elementBackground);

        // Rows get the large text color and, where they have a secondary line, the small text
        // color; a row gets only setTextColor when it has no small text call, as with keepPhoneOn,
        // thouSep and resetColors below.
        pList.settings.findButton(R.id.language).setTextColor(this.elementText);
        pList.settings.findButton(R.id.language).setSmallTextColor(this.elementSmallText);
        // volume and hapticFeedback are also cast to SettingsNumber so their plus/minus controls
        // take elementPlusMinus; both ids must belong to SettingsNumber views or the cast throws.
        pList.settings.findButton(R.id.volume).setTextColor(this.elementText);
        pList.settings.findButton(R.id.volume).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pList.settings.findButton(R.id.volume)).setPlusMinusColor(this.elementPlusMinus);
        pList.settings.findButton(R.id.hapticFeedback).setTextColor(this.elementText);
        pList.settings.findButton(R.id.hapticFeedback).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pList.settings.findButton(R.id.hapticFeedback)).setPlusMinusColor(this.elementPlusMinus);
        pList.settings.findButton(R.id.fabFunc).setTextColor(this.elementText);
        pList.settings.findButton(R.id.fabFunc).setSmallTextColor(this.elementSmallText);

        pList.settings.findButton(R.id.fabLongPress).setTextColor(this.elementText);
        pList.settings.findButton(R.id.fabLongPress).setSmallTextColor(this.elementSmallText);

        // keepPhoneOn and thouSep were given their toggle colors earlier; here they receive only
        // their label color.
        pList.settings.findButton(R.id.keepPhoneOn).setTextColor(this.elementText);
        pList.settings.findButton(R.id.decimalMarker).setTextColor(this.elementText);
        pList.settings.findButton(R.id.decimalMarker).setSmallTextColor(this.elementSmallText);

        pList.settings.findButton(R.id.thouSep).setTextColor(this.elementText);
        pList.settings.findButton(R.id.thouSepType).setTextColor(this.elementText);
        pList.settings.findButton(R.id.thouSepType).setSmallTextColor(this.elementSmallText);
        pList.settings.findButton(R.id.colorScheme).setTextColor(this.elementText);
        pList.settings.findButton(R.id.colorScheme).setSmallTextColor(this.elementSmallText);
        pList.settings.findButton(R.id.customNumber).setTextColor(this.elementText);
        pList.settings.findButton(R.id.customNumber).setSmallTextColor(this.elementSmallText);
        pList.settings.findButton(R.id.resetColors).setTextColor(this.elementText);

        //  color menus
        pList.settings.findButton(R.id.button_colors_on).setTextColor(this.elementText);
        ((SettingsToggle) pList.settings.findButton(R.id.button_colors_on)).setCoverPaint(this.elementBackground);
        // Each color row gets the label color and, after a cast to SettingsColor, a block back
        // paint equal to the menu background, so the area behind the color block matches the rest
        // of the menu.
        pList.settings.findButton(R.id.themeColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.themeColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.themeTextColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.themeTextColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.backgroundColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.backgroundColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.textColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.textColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.linesColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.linesColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.borderColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.borderColor)).setBlockBackPaint(this.elementBackground);
        pList.settings.findButton(R.id.borderTextColor).setTextColor(this.elementText);
        ((SettingsColor) pList.settings.findButton(R.id.borderTextColor)).setBlockBackPaint(this.elementBackground);

        // These views are found on the activity itself rather than through settings.findButton,
        // and each is cast to its own class, SettingsButtonColor or CopyPasteButtonColors, to
        // reach setTextColor.
        pList.findViewById(R.id.dialogButtonColor).setBackgroundColor(this.elementBackground);
        ((SettingsButtonColor) pList.findViewById(R.id.buttonColorBox)).setTextColor(this.elementText);
        ((SettingsButtonColor) pList.findViewById(R.id.buttonTextColorBox)).setTextColor(this.elementText);
        ((CopyPasteButtonColors) pList.findViewById(R.id.copyButtons)).setTextColor(this.elementText);
        ((CopyPasteButtonColors) pList.findViewById(R.id.pasteButtons)).setTextColor(this.elementText);

        //  button color dividers
        pList.findViewById(R.id.butColorDiv1).setBackgroundColor(menuDividers);
        // The three divider views are plain views filled with the same menuDividers color as the
        // drawable set on elementsHolder.
        pList.findViewById(R.id.butColorDiv2).setBackgroundColor(menuDividers);
        pList.findViewById(R.id.butColorDiv3).setBackgroundColor(menuDividers);

        //  FAB buttons
        pList.fab.setColor(this.themeColor);
        // Each floating button takes the accent as its fill, and its icon is tinted with SRC_IN in
        // themeTextColor, the same pairing as the toolbar title over the toolbar.
        pList.fab.getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pList.fab1.setColor(this.themeColor);
        pList.fab1.getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pList.fab2.setColor(this.themeColor);
        pList.fab2.getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        //  close banner
        pList.closeBar.setBackgroundColor(this.themeColor);
        // The close banner follows the toolbar pairing: accent background with a close control in
        // the theme text color.
        pList.closeBar.setCloseColor(this.themeTextColor);
        // DrawerLayout draws the status bar area behind it in this color, keeping the status bar
        // in line with the toolbar accent.
        pList.drawerLayout.setStatusBarBackgroundColor(themeColor);
        // Runs last, after every view handled here has its colors, so the activity's own theme
        // step sees the finished state of all fields.
        pList.applyColorTheme();
    }

    /**
     * Pie chart counterpart of applySpreadsheetColors; it relies on loadPieChartColors having
     * filled the pie chart fields first, since it resolves nothing itself and reads only the
     * fields.
     */
    public void applyPieChartColors(PieChartActivity pPie) {
    	//  general colors
        pPie.mainToolbar.setBackgroundColor(this.themeColor);
        pPie.mainToolbar.setTitleTextColor(this.themeTextColor);

        android.graphics.drawable.Drawable upArrow;
        // Same null-checked SRC_IN tint as on the spreadsheet toolbar; the upArrow variable is
        // reused below for the contextual toolbar's icon.
        upArrow = pPie.mainToolbar.getNavigationIcon();
        if (upArrow != null) {
            upArrow.setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The contextual toolbar shares the accent background with the main toolbar; its
        // navigation icon gets the same theme text tint when present.
        pPie.contextualToolbar.setBackgroundColor(this.themeColor);

        upArrow = pPie.contextualToolbar.getNavigationIcon();
        if (upArrow != null) {
            upArrow.setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Each of these five ids must exist in the contextual toolbar's menu and have an icon,
        // because the results of findItem and getIcon are used directly; every icon is tinted in
        // the theme text color.
        pPie.contextualToolbar.getMenu().findItem(R.id.selecAll).getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.contextualToolbar.getMenu().findItem(R.id.cut).getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.contextualToolbar.getMenu().findItem(R.id.copy).getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.contextualToolbar.getMenu().findItem(R.id.paste).getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.contextualToolbar.getMenu().findItem(R.id.pasteNumber).getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // The pie chart menu has one toggle, keepPhoneOn, which needs the SettingsToggle cast for
        // its off color just as on the spreadsheet screen.
        if (pPie.settingsMenu.title != null) { pPie.settingsMenu.title.setColors(themeColor, themeTextColor); }
        pPie.settingsMenu.findButton(R.id.keepPhoneOn).setToggleColor(this.themeColor);
        ((SettingsToggle) pPie.settingsMenu.findButton(R.id.keepPhoneOn)).setToggleOffColor(this.toggleOffColor);
        // Four color rows get the field that they edit; themeControlsBackground and
        // themeControlsText show the slider panel pair.
        pPie.settingsMenu.findButton(R.id.themeColor).setValueColor(this.themeColor);
        pPie.settingsMenu.findButton(R.id.themeTextColor).setValueColor(this.themeTextColor);
        pPie.settingsMenu.findButton(R.id.themeControlsBackground).setValueColor(this.pieChartControlsBackground);
        pPie.settingsMenu.findButton(R.id.themeControlsText).setValueColor(this.pieChartControlsText);

        //  sliders
        pPie.controlBackground.setBackgroundColor(this.pieChartControlsBackground);
        // Every slider uses the same pattern: labels in the controls text color, the slider itself
        // in the accent, and a cover paint equal to the controls background set on
        // controlBackground just above, so its covered areas match the panel behind it.
        pPie.horizPaddingSlider.setTextColor(this.pieChartControlsText);
        pPie.horizPaddingSlider.setSliderColor(this.themeColor);
        pPie.horizPaddingSlider.setCoverPaint(this.pieChartControlsBackground);
        pPie.vertPaddingSlider.setTextColor(this.pieChartControlsText);
        pPie.vertPaddingSlider.setSliderColor(this.themeColor);
        pPie.vertPaddingSlider.setCoverPaint(this.pieChartControlsBackground);
        pPie.angleSlider.setTextColor(this.pieChartControlsText);
        pPie.angleSlider.setSliderColor(this.themeColor);
        pPie.angleSlider.setCoverPaint(this.pieChartControlsBackground);
        pPie.donutSlider.setTextColor(this.pieChartControlsText);
        pPie.donutSlider.setSliderColor(this.themeColor);
        pPie.donutSlider.setCoverPaint(this.pieChartControlsBackground);
        pPie.depthSlider.setTextColor(this.pieChartControlsText);
        pPie.depthSlider.setSliderColor(this.themeColor);
        pPie.depthSlider.setCoverPaint(this.pieChartControlsBackground);
        pPie.startAngleSlider.setTextColor(this.pieChartControlsText);
        pPie.startAngleSlider.setSliderColor(this.themeColor);
        pPie.startAngleSlider.setCoverPaint(this.pieChartControlsBackground);

        //  set divider Drawables in the drop down menu
        final GradientDrawable divDraw = new GradientDrawable();
        // Built the same way as the spreadsheet divider: a fresh solid rectangle whose intrinsic
        // height comes from the menu_divider_width dimension and sets the divider thickness in
        // elementsHolder.
        divDraw.setShape(GradientDrawable.RECTANGLE);
        divDraw.setColor(this.menuDividers);
        divDraw.setSize(1000, pPie.getResources().getDimensionPixelSize(R.dimen.menu_divider_width));

        ((LinearLayout) pPie.findViewById(R.id.elementsHolder)).setDividerDrawable(divDraw);

        //  set backgrounds
        //  set text colors
        //  set small text colors
        pPie.settingsMenu.setBackgroundColor(this.elementBackground);

        // The general rows match the spreadsheet menu, including the SettingsNumber casts for
        // volume and hapticFeedback, which must hold for those ids on this screen too.
        pPie.settingsMenu.findButton(R.id.language).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.language).setSmallTextColor(this.elementSmallText);
        pPie.settingsMenu.findButton(R.id.volume).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.volume).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.volume)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.hapticFeedback).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.hapticFeedback).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.hapticFeedback)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.fabFunc).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.fabFunc).setSmallTextColor(this.elementSmallText);
        pPie.settingsMenu.findButton(R.id.fabLongPress).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.fabLongPress).setSmallTextColor(this.elementSmallText);

        //  graphics menu
        pPie.settingsMenu.findButton(R.id.piesPerRow).setTextColor(this.elementText);
        // Graphics rows with number steppers are cast to SettingsNumber for their plus/minus
        // color; legendPosition has no stepper and gets only text colors.
        pPie.settingsMenu.findButton(R.id.piesPerRow).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.piesPerRow)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.mainTitleSize).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.mainTitleSize).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.mainTitleSize)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.titleSize).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.titleSize).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.titleSize)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.marginSize).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.marginSize).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.marginSize)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.labelSize).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.labelSize).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.labelSize)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.legendPosition).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.legendPosition).setSmallTextColor(this.elementSmallText);

        //  color menus

        pPie.settingsMenu.findButton(R.id.saveLoadPieColors).setTextColor(this.elementText);
        // saveLoadPieColors, keepPhoneOn and resetColors take only the label color, while
        // screenShotSize also gets a SettingsNumber stepper color.
        pPie.settingsMenu.findButton(R.id.keepPhoneOn).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.screenShotSize).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.screenShotSize).setSmallTextColor(this.elementSmallText);
        ((SettingsNumber) pPie.settingsMenu.findButton(R.id.screenShotSize)).setPlusMinusColor(this.elementPlusMinus);
        pPie.settingsMenu.findButton(R.id.screenShotBackground).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.screenShotBackground).setSmallTextColor(this.elementSmallText);
        pPie.settingsMenu.findButton(R.id.colorScheme).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.colorScheme).setSmallTextColor(this.elementSmallText);
        pPie.settingsMenu.findButton(R.id.customNumber).setTextColor(this.elementText);
        pPie.settingsMenu.findButton(R.id.customNumber).setSmallTextColor(this.elementSmallText);
        pPie.settingsMenu.findButton(R.id.resetColors).setTextColor(this.elementText);
        // The color rows get the label color plus, via the SettingsColor cast, a block back paint
        // in the menu background, the same treatment as on the spreadsheet screen.
        pPie.settingsMenu.findButton(R.id.themeColor).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.themeColor)).setBlockBackPaint(this.elementBackground);
        pPie.settingsMenu.findButton(R.id.themeTextColor).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.themeTextColor)).setBlockBackPaint(this.elementBackground);

        pPie.settingsMenu.findButton(R.id.backgroundColor).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.backgroundColor)).setBlockBackPaint(this.elementBackground);
        pPie.settingsMenu.findButton(R.id.textColor).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.textColor)).setBlockBackPaint(this.elementBackground);

        pPie.settingsMenu.findButton(R.id.themeControlsBackground).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.themeControlsBackground)).setBlockBackPaint(this.elementBackground);
        pPie.settingsMenu.findButton(R.id.themeControlsText).setTextColor(this.elementText);
        ((SettingsColor) pPie.settingsMenu.findButton(R.id.themeControlsText)).setBlockBackPaint(this.elementBackground);

        // The color selector strip uses the menu palette: its holder takes elementBackground,
        // while its button text and the copy, paste and save/load icons take elementText.
        pPie.colorSelectorHolder.setBackgroundColor(this.elementBackground);
        pPie.colorSelectorButton.setTextColor(elementText);
        pPie.copyColorButton.setIconColor(this.elementText);
        pPie.pasteColorButton.setIconColor(this.elementText);
        pPie.saveLoadColorButton.setIconColor(this.elementText);

        //  button color dividers
        pPie.findViewById(R.id.butColorDiv1).setBackgroundColor(menuDividers);
        // Same three plain divider views as on the spreadsheet screen, filled with menuDividers.
        pPie.findViewById(R.id.butColorDiv2).setBackgroundColor(menuDividers);
        pPie.findViewById(R.id.butColorDiv3).setBackgroundColor(menuDividers);

        //  draw area
        pPie.pieSheet.setBackgroundColor(Color.GRAY);
        // The drawing sheet always gets Color.GRAY whatever the scheme, while its pointer follows
        // the accent; the layout around it takes pieChartMainBackground.
        pPie.pieSheet.setPointerColor(this.themeColor);
        pPie.topLevelLayout.setBackgroundColor(this.pieChartMainBackground);

        //  check boxes
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(pPie.showMainTitleCheck, ColorStateList.valueOf(this.themeColor));
        // The box of each check box is tinted through CompoundButtonCompat with
        // ColorStateList.valueOf, one accent color for every state, checked or not; its label uses
        // the controls text color like the slider labels.
        pPie.showMainTitleCheck.setTextColor(this.pieChartControlsText);
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(pPie.showPieTitlesCheck, ColorStateList.valueOf(this.themeColor));
        pPie.showPieTitlesCheck.setTextColor(this.pieChartControlsText);
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(pPie.showLegendCheck, ColorStateList.valueOf(this.themeColor));
        pPie.showLegendCheck.setTextColor(this.pieChartControlsText);

        //  FAB buttons
        pPie.fabMain.setColor(this.themeColor);
        // Floating buttons and the status bar follow the spreadsheet screen: accent fill, SRC_IN
        // icon tint in theme text color, status bar in the accent.
        pPie.fabMain.getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.fabSecondary.setColor(this.themeColor);
        pPie.fabSecondary.getIcon().setColorFilter(this.themeTextColor, android.graphics.PorterDuff.Mode.SRC_IN);
        pPie.drawerLayout.setStatusBarBackgroundColor(this.themeColor);
        // Runs after all colors above are in place, as on the spreadsheet screen.
        pPie.applyColorTheme();
    }
    
    //  put all the available color names in a string array
    public void initColorNames() {
        // Runs from the constructor and may be called again; each call rebuilds the array from
        // SettingsLabels, so the labels reflect the strings that SettingsLabels returns at that
        // moment and stay as they are until the next call.
        final SettingsLabels settLab = SettingsLabels.getInstance();
        this.colorNames = new String[]{settLab.getString(R.string.red_hl),
                settLab.getString(R.string.blue_hl),
                settLab.getString(R.string.purple_hl),
                settLab.getString(R.string.green_hl),
                settLab.getString(R.string.pink_hl),
                settLab.getString(R.string.red),
                settLab.getString(R.string.blue),
                settLab.getString(R.string.purple),
                settLab.getString(R.string.green),
                settLab.getString(R.string.pink),
                settLab.getString(R.string.dark)};
    }
    
    //  set the corresponding values to the color settings that were defined in
    //  the accompanying XML files
    public void resolveSpreadsheetColors(ListEditorActivity pList) {
        // colorScheme must be an index from 0 to 10; a larger or negative value throws
        // ArrayIndexOutOfBoundsException here. For example colorScheme 6 reads themeCodes[6],
        // 2000000, and the switch takes the blue theme case. All eleven codes have cases, so a
        // valid index sets every field assigned below.
        switch (this.themeCodes[PieChartSettings.getInstance().colorScheme]) {
            // The five highlight cases (0 to 600) share the highlight palette for menu and dialog
            // colors and differ only in the accent pair and the spreadsheet border color. The
            // cursor and the selection outline both copy themeColor.
            case 0:
                //  red highlight theme
                this.themeColor = pList.getResources().getColor(R.color.red_theme);
                this.themeTextColor = pList.getResources().getColor(R.color.white);
                this.cellCursor = this.themeColor;
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkPressed, null);
                // Highlight schemes use the standard background and original text color for cells,
                // and white text on the border.
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.standardBackground, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.originalTextColor, null);
                // A framework constant rather than a resource, used for grid lines in every scheme
                // except pink.
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.redSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = this.themeColor;
                break;
            // Differs from the red highlight case only in the accent pair and the border resource.
            case 100:
                //  blue highlight theme
                this.themeColor = pList.getResources().getColor(R.color.blueTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.blueThemeText);
                this.cellCursor = this.themeColor;
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.standardBackground, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.originalTextColor, null);
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.blueSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = this.themeColor;
                break;
            // Purple highlight: same pattern, with purple accent and border resources.
            case 200:
                //  purple highlight theme
                this.themeColor = pList.getResources().getColor(R.color.purpleTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.purpleThemeText);
                this.cellCursor = this.themeColor;
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.standardBackground, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.originalTextColor, null);
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.purpleSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = this.themeColor;
                break;
            // Green highlight: same pattern, with green accent and border resources.
            case 400:
                //  green highlight theme
                this.themeColor = pList.getResources().getColor(R.color.greenTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.greenThemeText);
                this.cellCursor = this.themeColor;
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.standardBackground, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.originalTextColor, null);
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.greenSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = this.themeColor;
                break;
            // Pink highlight: same pattern, with pink accent and border resources; grid lines stay
            // light gray here.
            case 600:
                //  pink highlight theme
                this.themeColor = pList.getResources().getColor(R.color.pinkTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.pinkThemeText);
                this.cellCursor = this.themeColor;
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.highlightDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.standardBackground, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.originalTextColor, null);
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = this.themeColor;
                break;
            // The full schemes (1000000 and up) take every palette color from their own resources;
            // unlike the highlight cases, the cursor and the selection outline come from a
            // separate cell cursor resource instead of the accent.
            case 1000000:
                //  red theme
                this.themeColor = pList.getResources().getColor(R.color.red_theme);
                this.themeTextColor = pList.getResources().getColor(R.color.white);
                this.cellCursor = pList.getResources().getColor(R.color.redCellCursor);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.redElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.redElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.redElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.redElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.redMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.redToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.redDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.redDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.redCell, null);
                // Cell text is resolved with the activity's theme rather than null, so theme
                // attributes used by that color resource can be resolved.
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.redCellText, pList.getTheme());
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.redSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = pList.getResources().getColor(R.color.redCellCursor);
                break;
            // Blue theme: same full-scheme pattern, with the cursor and outline both taken from
            // blueCellCursor.
            case 2000000:
                //  blue theme
                this.themeColor = pList.getResources().getColor(R.color.blueTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.blueThemeText);
                this.cellCursor = ResourcesCompat.getColor(pList.getResources(), R.color.blueCellCursor, null);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.blueElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.blueElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.blueElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.blueElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.blueMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.blueToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.blueDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.blueCell, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.blueCellText, pList.getTheme());
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.blueSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = ResourcesCompat.getColor(pList.getResources(), R.color.blueCellCursor, null);
                break;
            // Purple theme: same full-scheme pattern with purple resources.
            case 3000000:
                //  purple theme
                this.themeColor = pList.getResources().getColor(R.color.purpleTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.purpleThemeText);
                this.cellCursor = ResourcesCompat.getColor(pList.getResources(), R.color.purpleCellCursor, null);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.purpleElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.purpleElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.purpleElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.purpleElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.purpleMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.purpleToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.purpleDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.purpleCell, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.purpleCellText, pList.getTheme());
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.purpleSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = ResourcesCompat.getColor(pList.getResources(), R.color.purpleCellCursor, null);
                break;
            // Green theme: same full-scheme pattern with green resources.
            case 4000000:
                //  green theme
                this.themeColor = pList.getResources().getColor(R.color.greenTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.greenThemeText);
                this.cellCursor = ResourcesCompat.getColor(pList.getResources(), R.color.greenCellCursor, null);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.greenElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.greenElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.greenElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.greenElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.greenMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.greenToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.greenDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.greenCell, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.greenCellText, pList.getTheme());
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.greenSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = ResourcesCompat.getColor(pList.getResources(), R.color.greenCellCursor, null);
                break;
            // Pink theme: the one scheme whose grid lines come from a resource, pinkTableLineColor
            // resolved with the activity theme, instead of Color.LTGRAY.
            case 6000000:
                //  pink theme
                this.themeColor = pList.getResources().getColor(R.color.pinkTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.pinkThemeText);
                this.cellCursor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkCellCursor, null);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.pinkElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.pinkElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.pinkElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.pinkElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.pinkMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.pinkDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.pinkCell, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkCellText, pList.getTheme());
                this.cellOutlineColor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkTableLineColor, pList.getTheme());
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.pinkSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = ResourcesCompat.getColor(pList.getResources(), R.color.pinkCellCursor, null);
                break;
            // Dark theme: same full-scheme pattern with dark resources; the border text stays
            // white as in every case.
            case 7000000:
                //  dark theme
                this.themeColor = pList.getResources().getColor(R.color.darkTheme);
                this.themeTextColor = pList.getResources().getColor(R.color.darkThemeText);
                this.cellCursor = ResourcesCompat.getColor(pList.getResources(), R.color.darkCellCursor, null);
                this.elementBackground = ResourcesCompat.getColor(pList.getResources(), R.color.darkElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pList.getResources(), R.color.darkElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pList.getResources(), R.color.darkElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pList.getResources(), R.color.darkElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pList.getResources(), R.color.darkMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pList.getResources(), R.color.darkToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogText, null);
                ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pList.getResources(), R.color.darkDialogLinkPressed, null);
                this.spreadsheetBackground = ResourcesCompat.getColor(pList.getResources(), R.color.darkCell, null);
                this.cellTextColor = ResourcesCompat.getColor(pList.getResources(), R.color.darkCellText, pList.getTheme());
                this.cellOutlineColor = Color.LTGRAY;
                this.spreadsheetEdgeColor = ResourcesCompat.getColor(pList.getResources(), R.color.darkSpreadsheetBorder, null);
                this.spreadsheetEdgeText = ResourcesCompat.getColor(pList.getResources(), R.color.white, null);
                this.spreadsheetSelectOutline = ResourcesCompat.getColor(pList.getResources(), R.color.darkCellCursor, null);
                break;
        }
    }

    /**
     * Uses the same index-to-code lookup as resolveSpreadsheetColors, so an out-of-range
     * colorScheme throws here as well. It assigns the shared palette plus the four pie chart
     * fields and never touches the cursor, cell or grid colors.
     */
    public void resolvePieChartColors(PieChartActivity pPie) {
        switch (this.themeCodes[PieChartSettings.getInstance().colorScheme]) {
            case 0:
                //  red highlight theme
                this.themeColor = pPie.getResources().getColor(R.color.red_theme);
                this.themeTextColor = pPie.getResources().getColor(R.color.white);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkPressed, null);
                // In every case the main area uses the standard background and original text
                // color; only the controls pair changes with the scheme.
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                // Highlight schemes give the slider panel the same standard background and text as
                // the main area.
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                break;
            // Blue highlight: accent pair changes, everything else as in case 0.
            case 100:
                //  blue highlight theme
                this.themeColor = pPie.getResources().getColor(R.color.blueTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.blueThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                break;
            // Purple highlight: accent pair changes, everything else as in case 0.
            case 200:
                //  purple highlight theme
                this.themeColor = pPie.getResources().getColor(R.color.purpleTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.purpleThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                break;
            // Green highlight: accent pair changes, everything else as in case 0.
            case 400:
                //  green highlight theme
                this.themeColor = pPie.getResources().getColor(R.color.greenTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.greenThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                break;
            // Pink highlight: accent pair changes, everything else as in case 0.
            case 600:
                //  pink highlight theme
                this.themeColor = pPie.getResources().getColor(R.color.pinkTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.pinkThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogText, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.highlightDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                break;
            case 1000000:
                //  red theme
                this.themeColor = pPie.getResources().getColor(R.color.red_theme);
                this.themeTextColor = pPie.getResources().getColor(R.color.white);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.redMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.redToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.redDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                // Full schemes reuse the scheme's element background and text resources for the
                // slider panel, so the controls match the settings menu rows of that scheme.
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.redElementText, null);
                break;
            // Blue theme: blue palette throughout, controls from the blue element colors.
            case 2000000:
                //  blue theme
                this.themeColor = pPie.getResources().getColor(R.color.blueTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.blueThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.blueMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.blueToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.blueDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.blueElementText, null);
                break;
            // Purple theme: purple palette throughout, controls from the purple element colors.
            case 3000000:
                //  purple theme
                this.themeColor = pPie.getResources().getColor(R.color.purpleTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.purpleThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.purpleElementText, null);
                break;
            // Green theme: green palette throughout, controls from the green element colors.
            case 4000000:
                //  green theme
                this.themeColor = pPie.getResources().getColor(R.color.greenTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.greenThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.greenMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.greenToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.greenDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.greenElementText, null);
                break;
            // Pink theme: pink palette throughout, controls from the pink element colors.
            case 6000000:
                //  pink theme
                this.themeColor = pPie.getResources().getColor(R.color.pinkTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.pinkThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.pinkElementText, null);
                break;
            // Dark theme: dark palette for the menus and controls, while the main area keeps the
            // standard background like every other case.
            case 7000000:
                //  dark theme
                this.themeColor = pPie.getResources().getColor(R.color.darkTheme);
                this.themeTextColor = pPie.getResources().getColor(R.color.darkThemeText);
                this.elementBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementBackground, null);
                this.elementText = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementText, null);
                this.elementSmallText = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementSmallText, null);
                this.elementPlusMinus = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementPlusMinus, null);
                this.menuDividers = ResourcesCompat.getColor(pPie.getResources(), R.color.darkMenuDividers, null);
                this.toggleOffColor = ResourcesCompat.getColor(pPie.getResources(), R.color.darkToggleOffColor, null);
                this.dialogBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogBackground, null);
                this.dialogText = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogText, null);
                ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogCheck, null);
                this.dialogCheckText = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogCheckText, null);
                this.dialogDivider = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogDivider, null);
                this.dialogLink = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogLink, null);
                this.dialogLinkFocused = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogLinkFocused, null);
                this.dialogLinkPressed = ResourcesCompat.getColor(pPie.getResources(), R.color.darkDialogLinkPressed, null);
                this.pieChartMainBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.standardBackground, null);
                this.pieChartMainText = ResourcesCompat.getColor(pPie.getResources(), R.color.originalTextColor, null);
                this.pieChartControlsBackground = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementBackground, null);
                this.pieChartControlsText = ResourcesCompat.getColor(pPie.getResources(), R.color.darkElementText, null);
                break;
        }
    }
}
