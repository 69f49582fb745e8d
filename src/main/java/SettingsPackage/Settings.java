/*
 * Hosts a scrolling list of settings items, collects them from a child container at setup time,
 * and gives callers lookup, scrolling and group enable or disable over that list. One of the two
 * setup overloads must run before any other method, because they build the buttons array that
 * findButton, the enable and disable methods and resetButtons all walk. Each overload fills the
 * items with stored settings values, gives them a shared font and sets the activity as their
 * listener. Items whose type is 3 are handled as one group for enabling and resetting colors. A
 * touch lock lets callers stop the view from scrolling or taking gestures.
 */
package SettingsPackage;

import ZendaTix.PieChartSettings;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zaltara.piechartmaker.ListEditorActivity;
import zaltara.piechartmaker.PieChartActivity;
import zaltara.piechartmaker.R;

public class Settings extends ScrollView {

    LinearLayout buttonHolder;
    /**
     * Filled only by setup and null before it runs.
     */
    SettingsItem[] buttons;
    public TitleView title;
    boolean touchLocked = false;

    public Settings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToButton(int button) {
        // Scrolls only when the item's bottom, shifted by the title height, falls below the
        // visible area, and then just far enough to line that bottom up with the viewport bottom.
        // For example, an item at y 900 that is 100 px tall, with a 150 px title in an 800 px view
        // at scroll 0, reaches 1150, so the view scrolls to 350. It never scrolls upward.
        if (buttons[button].getY() + title.viewHeight + buttons[button].getHeight() > getHeight() + getScrollY()) {
            scrollTo(0, (int) buttons[button].getY() + buttons[button].getHeight() + title.viewHeight - getHeight());
        }
    }

    /**
     * Linear search by view id over the collected items; returns null when no item matches.
     */
    public SettingsItem findButton(int id) {
        for (SettingsItem b : buttons) {
            if (b.getId() == id) {
                return b;
            }
        }
        return null;
    }

    /**
     * Disables the two named buttons plus every type-3 item; enableColorButtons does the exact
     * reverse.
     */
    public void disableColorButtons() {
        findButton(R.id.button_colors_on).setEnabled(false);
        findButton(R.id.resetColors).setEnabled(false);
        for (SettingsItem b : buttons) {
            if (b.getType() == 3) {
                b.setEnabled(false);
            }
        }
    }

    public void enableColorButtons() {
        findButton(R.id.button_colors_on).setEnabled(true);
        findButton(R.id.resetColors).setEnabled(true);
        for (SettingsItem b : buttons) {
            if (b.getType() == 3) {
                b.setEnabled(true);
            }
        }
    }

    /**
     * Covers the reset button and the four theme color buttons.
     */
    public void disableThemeButtons() {
        findButton(R.id.resetColors).setEnabled(false);
        findButton(R.id.themeColor).setEnabled(false);
        findButton(R.id.themeTextColor).setEnabled(false);
        findButton(R.id.themeControlsBackground).setEnabled(false);
        findButton(R.id.themeControlsText).setEnabled(false);
    }

    public void enableThemeButtons() {
        findButton(R.id.resetColors).setEnabled(true);
        findButton(R.id.themeColor).setEnabled(true);
        findButton(R.id.themeTextColor).setEnabled(true);
        findButton(R.id.themeControlsBackground).setEnabled(true);
        findButton(R.id.themeControlsText).setEnabled(true);
    }

    public void setTouchLocked(Boolean lock) {
        touchLocked = lock;
    }

    public void resetButtons() {
        for (SettingsItem b : buttons) {
            // Only type-3 items are reset, and then the list returns to the top.
            if (b.getType() == 3) {
                b.reset();
            }
        }
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the view neither takes gestures from its children nor handles them itself,
        // so scrolling stops.
        if (touchLocked) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchLocked) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    public void setup(ListEditorActivity activity) {
        PieChartSettings settings = PieChartSettings.getInstance();
        buttonHolder = findViewById(R.id.elementsHolder);
        title = findViewById(R.id.settingsTitle);
        // The holder's last child is left out of the array; every other child must be a
        // SettingsItem or the cast fails.
        int numButtons = buttonHolder.getChildCount() - 1;
        buttons = new SettingsItem[numButtons];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = (SettingsItem) buttonHolder.getChildAt(i);
            buttons[i].setIndex(i);
            buttons[i].setSettings(this);
        }
        findButton(R.id.volume).setNumber(PieChartSettings.volume, 20);
        findButton(R.id.hapticFeedback).setNumber((int) PieChartSettings.vibLength, 20);
        findButton(R.id.keepPhoneOn).setIsOn(settings.keepScreenOn);
        findButton(R.id.thouSep).setIsOn(settings.isSeparator);
        // The separator-type item is shown only while the thousands separator is on.
        if (settings.isSeparator) {
            findButton(R.id.thouSepType).setVisibility(View.VISIBLE);
        } else {
            findButton(R.id.thouSepType).setVisibility(View.GONE);
        }

        // One typeface is loaded from assets and shared by all items.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
        for (SettingsItem b : buttons) {
            // The activity becomes each item's listener, so it receives every item click.
            b.setListener(activity);
            b.setFont(font);
        }
        findButton(R.id.button_colors_on).setIsOn(activity.buttonColorsOn);
        // A customNumber of 0 starts the screen with the color controls disabled.
        if (PieChartSettings.customNumber == 0) {
            disableColorButtons();
        }
    }

    /**
     * Collects the items the same way as the list-editor overload, but fills in the chart items,
     * text and background colors included, and disables the theme buttons instead of the color
     * buttons.
     */
    public void setup(PieChartActivity activity) {
        PieChartSettings settings = PieChartSettings.getInstance();
        buttonHolder = findViewById(R.id.elementsHolder);
        title = findViewById(R.id.settingsTitle);
        int numButtons = buttonHolder.getChildCount() - 1;
        buttons = new SettingsItem[numButtons];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = (SettingsItem) buttonHolder.getChildAt(i);
            buttons[i].setIndex(i);
            buttons[i].setSettings(this);
        }
        findButton(R.id.volume).setNumber(PieChartSettings.volume, 20);
        findButton(R.id.hapticFeedback).setNumber((int) PieChartSettings.vibLength, 20);
        findButton(R.id.piesPerRow).setNumber(settings.piesPerRow, 1, 10);
        findButton(R.id.mainTitleSize).setNumber(settings.pieMainTitleSize, 1, 50);
        findButton(R.id.titleSize).setNumber(settings.pieTitleSize, 1, 50);
        findButton(R.id.labelSize).setNumber(settings.pieLegendSize, 1, 50);
        findButton(R.id.marginSize).setNumber(settings.pieMargin, 0, 50);
        findButton(R.id.textColor).setValueColor(settings.pieTextColor);
        findButton(R.id.backgroundColor).setValueColor(settings.pieBackgroundColor);
        findButton(R.id.screenShotSize).setNumber(settings.screenshotMultiplier, 1, 20);
        findButton(R.id.keepPhoneOn).setIsOn(settings.keepScreenOn);
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
        for (SettingsItem b : buttons) {
            b.setListener(activity);
            b.setFont(font);
        }
        // A customNumber of 0 starts the screen with the theme controls disabled.
        if (PieChartSettings.customNumber == 0) {
            disableThemeButtons();
        }
    }
}
