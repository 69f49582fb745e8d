package SettingsPackage;

import ZendaTix.PieChartSettings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import utils.Haptics;
import zaltara.piechartmaker.DrawableIds;

/**
 * A numeric setting with a title, its value below, and plus and minus glyph buttons. It supports
 * taps, press-and-hold repeat, D-pad and Tab switching between the buttons, and optional direct
 * writes to PieChartSettings.
 */
public class SettingsNumber extends SettingsItem {

    int value;                          //Current value

    //Plus button
    RectF plusRect;                     //Plus button's boundaries

    //Minus button
    RectF minusRect;                    //Minus button's boundaries

    int smallTextColor;                 //Color for the small text
    boolean wrapAround;                 //Whether to wrap around to the other side when going out of bounds.

    TextPaint valuePaint;               //Value's text settings

    boolean plusFocused;                //Whether the plus button is focused. False is minus button.

    Rect focusRect;                     //Current drawn focus area for highlighting
    Rect textBoundsRect;                //To set up plus and minus signs
    StaticLayout valueLayout;           //The value's layout

    boolean plusHeld = false;           //Whether the plus is being held
    boolean plusRepeatable = true;      //Whether plus can auto repeat
    boolean minusHeld = false;          //Whether the minus is being held
    boolean minusRepeatable = true;     //Whether minus can auto repeat
    Handler handler = new Handler();

    //Setting's values.
    int minValue;                       //Minimum possible value
    int maxValue;                       //Maximum possible value

    //Modes for saving directly to PieChartSettings;
    boolean saveToVolumeCache;          //Determines if the value should be saved to PieChartSettings.volume
    boolean saveToVibCache;             //Determines if the value should be saved to PieChartSettings.vibLength

    //Paint colors
    Paint symbolPaint;                  //Paint for plus/minus symbols

    //Symbol data
    float textSize;                     //Size of text (using slightly small)
    float plusBaselineY;                //Baseline of plus symbol
    float minusBaselineY;               //Baseline of minus symbol
    float plusWidth;                    //Width of plus symbol
    float minusWidth;                   //Width of minus symbol
    float gap;                          //Gap between last symbol and first symbol
    float separatorX;                   //X position of the separation between the symbols' touch areas

    //Background for focusing
    Drawable background;                //Default background to just use it's highlighting

    public SettingsNumber(Context cont, AttributeSet attrs)
    {
        super(cont, attrs);
        itemType = 1;

        TypedArray a = cont.getTheme().obtainStyledAttributes(attrs, DrawableIds.numberAttrs, 0, 0);

        //Set the attributes
        try {
            // The initial value is taken as given and is not clamped to the bounds here; only
            // setNumber clamps.
            value = a.getInt(6, 0);
            maxValue = a.getInt(3, 10);
            minValue = a.getInt(4, 0);
            wrapAround = a.getBoolean(2, false);
            smallTextColor = a.getInt(5, Color.GRAY);
            saveToVolumeCache = a.getBoolean(1, false);
            saveToVibCache = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }

        //Set up text
        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(smallTextColor);

        //Set up symbol paint
        symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolPaint.setColor(Color.DKGRAY);

        // The repeaters are created once and reused, so handler.removeCallbacks matches the same
        // instances that were posted.
        minusRepeater = new DecrementRepeater();
        plusRepeater = new IncrementRepeater();

        focusRect = new Rect();
        textBoundsRect = new Rect();

        //Get the default background for the Number.
        background = this.getBackground();
    }

    /**
     * Draws the text for the item.
     */
    @Override
    protected void onDrawItem(Canvas c)
    {
        //Set default button background
        background.setBounds(focusRect);

        if(isRtl) {
            c.save();
            //Draw string contents, right of the buttons
            c.translate(startPadding + plusWidth + minusWidth + gap + startPadding, topPadding);
            primaryLayout.draw(c);
            c.translate(0, primaryLayout.getHeight() + labelGap);
            valueLayout.draw(c);
            c.restore();

            //Draw plus button first, left.
            c.drawText("+", startPadding, plusBaselineY, symbolPaint);

            //Draw minus button next, middle
            c.drawText("\u2212", startPadding + plusWidth + gap, minusBaselineY, symbolPaint);

        } else {
            c.save();
            //Draw string contents first, above buttons
            c.translate(startPadding, topPadding);
            primaryLayout.draw(c);
            c.translate(0, primaryLayout.getHeight() + labelGap);
            valueLayout.draw(c);
            c.restore();

            //Draw plus button, on right
            c.drawText("+", viewWidth - endPadding - plusWidth, plusBaselineY, symbolPaint);

            //Draw minus button, left of plus
            c.drawText("\u2212", viewWidth - endPadding - plusWidth - gap - minusWidth,
                    minusBaselineY, symbolPaint);
        }
    }

    /**
     * Provides the measurements for the object
     */
    @Override
    protected int measureItem(int selfH, int width)
    {
        //Set necessary sizes
        measuredHeight = selfH;
        valuePaint.setTextSize(textSize = baseTextSize * 0.9f);
        // The gap is 7% of the width, so a width of 400 gives 28.
        gap = width * 0.07f;
        // The symbols are half the row height, so a selfH of 120 gives a 60 text size.
        symbolPaint.setTextSize(measuredHeight * 0.5f);

        //Get sizes of plus and minus symbols
        plusWidth = symbolPaint.measureText("+");
        minusWidth = symbolPaint.measureText("\u2212");

        //Set up the layout
        setLayouts((int)(width - startPadding - endPadding - plusWidth - minusWidth - gap - startPadding));

        //Set needed height
        int neededH = (int)(topPadding + primaryLayout.getHeight() +
                labelGap + valueLayout.getHeight() + bottomPadding);

        // Glyph baselines are centered on neededH, while the touch rects below use measuredHeight.
        // The two line up only when the heights are equal.
        float centerY = neededH * 0.5f;

        symbolPaint.getTextBounds("+", 0, 1, textBoundsRect);
        // Subtracting the glyph bounds' center puts the glyph's visual middle on centerY. For
        // example, centerY 50 and a bounds center of -15 give a baseline of 65.
        plusBaselineY = centerY - textBoundsRect.centerY();
        symbolPaint.getTextBounds("\u2212", 0, 1, textBoundsRect);
        minusBaselineY = centerY - textBoundsRect.centerY();

        float centerHeight = measuredHeight * 0.5f;

        // The touch rects extend padding around each glyph for a larger target and are four
        // paddings tall. RTL sizes them from startPadding and LTR from endPadding.
        if(isRtl) {
            //Set plus button dimensions
            plusRect = new RectF(-startPadding + plusWidth * 0.5f,
                    centerHeight - startPadding*2,
                    startPadding + startPadding*2 + plusWidth * 0.5f,
                    centerHeight + startPadding*2);

            //Set minus button dimensions
            minusRect = new RectF(- startPadding + plusWidth + gap + minusWidth * 0.5f,
                    centerHeight - startPadding*2,
                    startPadding*3 + plusWidth + gap + minusWidth * 0.5f,
                    centerHeight + startPadding*2);

            //Separation between the buttons' touch areas
            separatorX = startPadding + plusWidth + gap * 0.5f;

        } else {
            //Set plus button dimensions
            plusRect = new RectF(width - endPadding*3 - plusWidth * 0.5f,
                    centerHeight - endPadding*2,
                    width + endPadding - plusWidth * 0.5f,
                    centerHeight + endPadding*2);
            //set minus button dimensions
            minusRect = new RectF(width - endPadding*3 - plusWidth - gap - minusWidth * 0.5f,
                    centerHeight - endPadding*2,
                    width + endPadding - plusWidth - gap - minusWidth * 0.5f,
                    centerHeight + endPadding*2);

            //Separation between the buttons' touch areas
            separatorX = width - endPadding - plusWidth - gap * 0.5f;
        }

        return neededH;
    }
    //Set up the two repeating Runnables for use with on hold events
    IncrementRepeater plusRepeater;
    /**
     * The first run comes 500 ms after ACTION_DOWN, then it reposts every 100 ms while plus is
     * held. Once the hold ends, the next run restores plusRepeatable and stops.
     */
    private class IncrementRepeater implements Runnable {
        @Override
        public void run() {
            if (plusHeld) {
                // After a repeat has fired, ACTION_UP must not add another step.
                plusRepeatable = false;
                incrementValue();
                handler.postDelayed(plusRepeater, 100);
            } else {
                plusRepeatable = true;
            }
        }
    }

    DecrementRepeater minusRepeater;
    private class DecrementRepeater implements Runnable {
        @Override
        public void run() {
            if (minusHeld) {
                minusRepeatable = false;
                decrementValue();
                handler.postDelayed(minusRepeater, 100);
            } else {
                minusRepeatable = true;
            }
        }
    }

    @Override
    protected void onReset()
    {

    }

    /*
        Setup for settings parameters
     */
    public void setValueNumber(int newVal)
    {
        // No clamping here; callers keep the value in range.
        value = newVal;

        requestLayout();
    }

    @Override
    public void setNumber(int newVal, int max) {
        value = newVal;
        maxValue = max;

        // minValue is checked last, so if max is below min the result is minValue. The
        // two-argument form keeps the existing minValue.
        if(newVal > maxValue)
            value = maxValue;
        if(newVal < minValue)
            value = minValue;

        requestLayout();
    }

    @Override
    public void setNumber(int newVal, int low, int max)
    {
        value = newVal;
        maxValue = max;
        minValue = low;

        if(newVal > maxValue)
            value = maxValue;
        if(newVal < minValue)
            value = minValue;

        requestLayout();
    }

    /**
     * Uses the padding data to select layouts
     */
    public void setLayouts(int width)
    {
        //For other settings, RTL
        if(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        } else {
            isRtl = false;
        }

        if(isRtl) {
            layoutText = "\u200F" + primaryText;
        } else {
            layoutText = "\u200E" + primaryText;
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        primaryLayout = new StaticLayout(layoutText, primaryPaint,
                width, alignment, 1, 0, false);

        //Setup the small text layout
        if(isRtl) {
            layoutText = "\u200F" + value;
        } else {
            layoutText = "\u200E" + value;
        }

        alignment = Layout.Alignment.ALIGN_NORMAL;

        //Set the correct layout for the small text
        valueLayout = new StaticLayout(layoutText, valuePaint,
                width, alignment, 1, 0, false);
    }

    @Override
    public void setSmallTextColor(int color)
    {
        smallTextColor = color;
        valuePaint.setColor(color);

        invalidate();
    }

    //Increases the setting until it reaches its top.
    private void incrementValue()
    {
        //Increase to show change
        value += 1;

        //Wrap around if needed
        if(value > maxValue) {
            if(wrapAround)
                value = minValue;
            else
                value = maxValue;

        }

        setValueNumber(value);

        //Save the new value directly if requested
        if(saveToVolumeCache)
            PieChartSettings.volume = value;
        if(saveToVibCache)
            PieChartSettings.vibLength = value;

        if(!saveToVolumeCache && !saveToVibCache && listener != null)
            listener.onValueChanged(index, viewId, value);

        Haptics.tap();
        invalidate();
    }

    //Decreases the setting until it reaches its bottom
    private void decrementValue()
    {
        //Decrease to show change
        value -= 1;

        //Wrap around if needed
        if(value < minValue) {
            if(wrapAround) {
                value = maxValue;
            } else {
                value = minValue;
            }
        }

        setValueNumber(value);

        //Save the new value directly if requested
        if(saveToVolumeCache)
            PieChartSettings.volume = value;
        if(saveToVibCache)
            PieChartSettings.vibLength = value;

        if(!saveToVolumeCache && !saveToVibCache && listener != null)
            listener.onValueChanged(index, viewId, value);

        Haptics.tap();
        invalidate();
    }

    //Determines if the event touched the plus button
    private boolean isPlusTouched(MotionEvent event)
    {
        if(isRtl)
        {
            // In RTL plus is on the left, so its area runs from plusRect.left to separatorX.
            if(event.getX() > plusRect.left && event.getX() < separatorX &&
                    event.getY() > plusRect.top && event.getY() < plusRect.bottom)
                return true;
        }
        else {
            if(event.getX() > separatorX && event.getX() < plusRect.right &&
                    event.getY() > plusRect.top && event.getY() < plusRect.bottom)
                return true;
        }

        return false;
    }

    //Determines if the event touched the minus button
    private boolean isMinusTouched(MotionEvent event)
    {
        if(isRtl) {
            if (event.getX() > separatorX && event.getX() < minusRect.right &&
                    event.getY() > minusRect.top && event.getY() < minusRect.bottom)
                return true;
        } else {
            if (event.getX() > minusRect.left && event.getX() < separatorX &&
                    event.getY() > minusRect.top && event.getY() < minusRect.bottom)
                return true;
        }

        return false;
    }

    //Clicks are handled by the touch and key events
    @Override
    public void onClick(View v)
    {

    }

    /*
         For focusing events, disabling repeaters in handler from going past the View
     */

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending repeats are dropped so they stop changing the value once the view is detached.
        handler.removeCallbacks(minusRepeater);
        handler.removeCallbacks(plusRepeater);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        //If the button received focus...
        if(gainFocus) {

            // Arriving backward lands on plus, the later button in forward order. Any other
            // direction lands on minus.
            if (direction == View.FOCUS_BACKWARD) {
                //Highlight plus button
                plusFocused = true;
                plusRect.round(focusRect);

            } else {
                //Highlights minus button
                plusFocused = false;
                minusRect.round(focusRect);

            }
        }
    }

    //Override of SettingsItem's Key event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //If the select button was pressed...
        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
        {
            //Change the value for the focused button
            if(plusFocused)
                incrementValue();
            else
                decrementValue();
        }

        //If pressing right
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.hasNoModifiers()) {
            //If pressing right in a LTR language, and we're on the minus button...
            if (this.getLayoutDirection() == LAYOUT_DIRECTION_LTR && !plusFocused) {
                //Switch to focus on plus
                plusFocused = true;
                plusRect.round(focusRect);

                //Make a sound
                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                setSoundEffectsEnabled(false);
            }

            if (this.getLayoutDirection() == LAYOUT_DIRECTION_RTL && plusFocused) {
                //Switch to focus on minus
                plusFocused = false;
                minusRect.round(focusRect);

                //Make a sound
                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                setSoundEffectsEnabled(false);
            }

            invalidate();

            return true;
        }

        //If pressing left
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.hasNoModifiers()) {
            //If pressing left in a LTR language, and we're on the plus button...
            if (this.getLayoutDirection() == LAYOUT_DIRECTION_LTR && plusFocused) {
                //Switch to focus on minus
                plusFocused = false;
                minusRect.round(focusRect);

                //Make a sound
                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                setSoundEffectsEnabled(false);
            }

            //If pressing left in a RTL language
            if (this.getLayoutDirection() == LAYOUT_DIRECTION_RTL && !plusFocused) {
                //Switch to focus on plus
                plusFocused = true;
                plusRect.round(focusRect);

                //Make a sound
                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                setSoundEffectsEnabled(false);
            }

            invalidate();

            return true;
        }

        //If the Tab was pressed
        if(keyCode == KeyEvent.KEYCODE_TAB ) {
            // Tab from minus moves to plus and is consumed. Tab from plus, or Shift+Tab from
            // minus, goes to super so focus can leave the view.
            if(event.hasNoModifiers() && !plusFocused) {
                //If tab was pressed and we're not on the plus button, switch to it.
                plusFocused = true;
                plusRect.round(focusRect);

                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants
                        .getContantForFocusDirection(View.FOCUS_FORWARD));
                setSoundEffectsEnabled(false);

                invalidate();

                return true;
            }
            else if(event.hasModifiers(KeyEvent.META_SHIFT_ON) && plusFocused) {
                //If pressed Shift+Tab and we're focused on plus button, switch to minus
                plusFocused = false;
                minusRect.round(focusRect);

                setSoundEffectsEnabled(true);
                playSoundEffect(SoundEffectConstants
                        .getContantForFocusDirection(View.FOCUS_BACKWARD));
                setSoundEffectsEnabled(false);

                invalidate();

                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    public void setPlusMinusColor(int color) {
        // Only the paint changes; the new color shows on the next draw.
        symbolPaint.setColor(color);
    }

    //Touch event for the corrected buttons.
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if(listener != null)
                    listener.onTouchStateChanged(false);

                // A tap counts only if no repeat fired during the hold, and it is tested at the
                // release position.
                if (isPlusTouched(event) && plusRepeatable) {
                    incrementValue();
                }
                if (isMinusTouched(event) && minusRepeatable) {
                    decrementValue();
                }

                // Make sure both buttons are deactivated
                plusHeld = false;
                minusHeld = false;
                plusRepeatable = true;
                minusRepeatable = true;

                break;

            case MotionEvent.ACTION_CANCEL:
                if(listener != null)
                    listener.onTouchStateChanged(false);

                // Make sure both buttons are deactivated
                plusHeld = false;
                minusHeld = false;
                plusRepeatable = true;
                minusRepeatable = true;

                break;

            case MotionEvent.ACTION_DOWN:
                if (isPlusTouched(event)) {
                    // Both repeaters are cancelled first so only one can be pending.
                    handler.removeCallbacks(plusRepeater);
                    handler.removeCallbacks(minusRepeater);
                    plusHeld = true;
                    if(listener != null)
                        listener.onTouchStateChanged(true);
                    handler.postDelayed(plusRepeater, 500);
                    plusRect.round(focusRect);
                } else if(isMinusTouched(event)) {
                    handler.removeCallbacks(plusRepeater);
                    handler.removeCallbacks(minusRepeater);
                    minusHeld = true;
                    if(listener != null)
                        listener.onTouchStateChanged(true);
                    handler.postDelayed(minusRepeater, 500);
                    minusRect.round(focusRect);
                } else {
                    // A press outside both buttons is consumed without starting a repeat or
                    // reaching super.
                    return true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // Sliding off a button ends its hold. The pending repeater sees the flag and stops
                // on its next run.
                if (plusHeld && !isPlusTouched(event)) {
                    plusHeld = false;
                    plusRepeatable = true;
                }
                if (minusHeld && !isMinusTouched(event)) {
                    minusHeld = false;
                    minusRepeatable = true;
                }

                return super.onTouchEvent(event);

            default:
                // Other actions are consumed without reaching super.
                return true;
        }
        return super.onTouchEvent(event);
    }

    //Set the font
    @Override
    public void setFont(Typeface t)
    {
        primaryPaint.setTypeface(t);
        valuePaint.setTypeface(t);
        symbolPaint.setTypeface(t);

        requestLayout();
    }
}
