package SettingsPackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import utils.Haptics;
import zaltara.piechartmaker.DrawableIds;

/**
 * A setting that cycles through a list of strings on each click, showing the title and the current
 * value below it.
 */
public class SettingsSwitcher extends SettingsItem {

    String currentText;             //Current value string

    //Values such as "Top, Center, Bottom" and such
    String[] values;                //All values that the setting can be

    //The current position of interest
    int valueIndex;                 //Index of the current value in string

    int smallTextColor;             //Color for the small text
    TextPaint valuePaint;        //TextPaint for the small text

    StaticLayout valueLayout;       //Small text's layout

    //Size based on this object
    float textSize;                 //Size of font per this object's size.

    public SettingsSwitcher(Context cont, AttributeSet attrs)
    {
        super(cont, attrs);
        itemType = 0;

        //Grab this object's attributes
        TypedArray a = cont.getTheme().obtainStyledAttributes(attrs, DrawableIds.switcherAttrs, 0, 0);

        //Set the attributes
        try {
            // The attribute text shows until setOptions or setValueTextIndex replaces it from
            // values.
            currentText = a.getString(1);
            valueIndex = a.getInt(2, 0);
            smallTextColor = a.getInt(0, Color.GRAY);
        } finally {
            a.recycle();
        }

        //Set up the paint for the value text
        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(smallTextColor);

        // The view handles its own clicks through onClick.
        setOnClickListener(this);
    }

    /**
     * Draws the text for the item.
     */
    @Override
    protected void onDrawItem(Canvas c)
    {
        //Draw the string contents
        c.save();
            c.translate(startPadding, topPadding);
            primaryLayout.draw(c);
            // The value sits one labelGap below the title, matching the height sum in measureItem.
            c.translate(0, primaryLayout.getHeight() + labelGap);
            valueLayout.draw(c);
        c.restore();
    }

    /**
     * Provides the measurements for the object
     */
    @Override
    protected int measureItem(int selfH, int width)
    {
        //Set necessary sizes
        measuredHeight = selfH;
        // The value text is 90% of baseTextSize.
        valuePaint.setTextSize(textSize = baseTextSize * 0.9f);

        //Set up the layout
        setLayouts((int)(width - startPadding - endPadding));

        //Return the needed height
        return (int)(topPadding + primaryLayout.getHeight() + labelGap +
                valueLayout.getHeight() + bottomPadding);
    }

    @Override
    protected void onReset()
    {

    }

    //When caught, it toggles the setting to the next selection
    @Override
    public void onClick(View v)
    {
        //Give click feedback
        Haptics.tap();

        //Cycle to the next option
        valueIndex += 1;

        //If the option leads past the end
        if(valueIndex >= values.length)
            valueIndex = 0;

        // This refreshes currentText before the listener reads it.
        setValueTextIndex(valueIndex);

        //Let listener know that the setting for this item changed
        if(listener != null)
            listener.onTextChanged(index, viewId, valueIndex, currentText);
    }

    //Set the font
    @Override
    public void setFont(Typeface t)
    {
        primaryPaint.setTypeface(t);
        valuePaint.setTypeface(t);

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
            layoutText =  "\u200F" + primaryText;
        } else {
            layoutText =  "\u200E" + primaryText;
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        primaryLayout = new StaticLayout(layoutText, primaryPaint,
                    width, alignment, 1, 0, false);

        //Setup the small text layout
        if(isRtl) {
            layoutText =  "\u200F" + currentText;
        } else {
            layoutText =  "\u200E" + currentText;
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

    @Override
    public void setOptions(String[] newValues, int startingValue)
    {
        // The passed array is stored as given, not copied.
        values = newValues;
        valueIndex = startingValue;

        // An index past the end is clamped to the last entry. For example, length 3 and
        // startingValue 5 give 2.
        if(valueIndex >= values.length)
            valueIndex = values.length - 1;

        currentText = values[valueIndex];

        requestLayout();
    }

    @Override
    public void setValueTextIndex(int newIndex)
    {
        valueIndex = newIndex;

        if(valueIndex >= values.length)
            valueIndex = values.length - 1;

        currentText = values[valueIndex];

        requestLayout();
    }
}
