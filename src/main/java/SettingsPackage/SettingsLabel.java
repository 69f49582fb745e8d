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

import zaltara.piechartmaker.DrawableIds;

/**
 * A label row showing a primary text and an optional smaller second text beneath it. It cannot be
 * clicked or focused.
 */
public class SettingsLabel extends SettingsItem {

    int textAlign;                  //Alignment. 0 left, 1 center, 2 right
    int secondAlignment;            //Secondary label's alignment. 0 left, 1 center, 2 right
    int smallTextColor;            //Text color for the second label.

    TextPaint secondPaint;        //Text settings for second (small) text

    StaticLayout secondLayout;      //Secondary layout for smaller text
    String secondText;              //Secondary text for smaller label

    float textSize;                 //Size per this object's size

    public SettingsLabel(Context cont, AttributeSet attrs)
    {
        super(cont, attrs);

        //Grab this object's attributes
        TypedArray a = cont.getTheme().obtainStyledAttributes(attrs, DrawableIds.labelAttrs, 0, 0);

        //Set the attributes
        try {
            textAlign = a.getInt(0, 0);
            secondText = a.getString(2);
            // The second label defaults to alignment 2 (opposite edge), while the primary text
            // defaults to 0.
            secondAlignment = a.getInt(1, 2);
            smallTextColor = a.getInt(3, Color.GRAY);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        //Set up the paint for the second label
        secondPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        secondPaint.setColor(smallTextColor);

        setClickable(false);
        setFocusable(false);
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

        //  Draws the secondary label if it exists
        if(secondText != null)
        {
            // The second label starts one labelGap below the primary layout, matching the height
            // sum in measureItem.
            c.translate(0, primaryLayout.getHeight() + labelGap);
            secondLayout.draw(c);
        }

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
        // The second label is 90% of baseTextSize, so 20 becomes 18.
        textSize = baseTextSize * 0.9f;
        secondPaint.setTextSize(textSize);

        //Set up the layout
        setLayouts((int)(width - startPadding - endPadding));

        //Set needed height
        int neededH;
        if(secondText != null)
            neededH = (int)(topPadding + primaryLayout.getHeight() + labelGap +
                    secondLayout.getHeight() + bottomPadding);
        else
            neededH = (int)(topPadding + primaryLayout.getHeight() + bottomPadding);

        // Only a lone label is centered. With a second label, any extra height stays below the
        // text. This writes into topPadding and bottomPadding, which onDrawItem and later measures
        // read. For example, measuredHeight 100 and a primary height of 40 give 30 on each side.
        if(measuredHeight > neededH && secondText == null) {
            //Center a single label vertically
            topPadding = bottomPadding = (measuredHeight - primaryLayout.getHeight()) * 0.5f;

            neededH = measuredHeight;
        }

        return neededH;
    }

    //Set the font
    @Override
    public void setFont(Typeface t)
    {
        primaryPaint.setTypeface(t);
        secondPaint.setTypeface(t);

        // A typeface change alters glyph widths, so the layouts must be rebuilt through a new
        // measure, not just redrawn.
        requestLayout();
    }

    @Override
    protected void onReset()
    {

    }

    /**
     * Uses the padding data to select layouts
     */
    public void setLayouts(int width)
    {
        //For language settings
        if(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true;
        } else {
            isRtl = false;
        }

        if(isRtl) {
            // A leading right-to-left or left-to-right mark fixes the paragraph direction, even
            // when the text starts with neutral or opposite-direction characters. ALIGN_NORMAL
            // then lands on the side that matches the layout direction.
            layoutText = "\u200F" + primaryText;
        } else {
            layoutText = "\u200E" + primaryText;
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

        // 1 centers the text and 2 puts it on the opposite edge (right in LTR, left in RTL). Any
        // other value keeps ALIGN_NORMAL.
        switch(textAlign) {
            case(1):
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case(2):
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
        }

        primaryLayout = new StaticLayout(layoutText, primaryPaint,
                width, alignment, 1, 0, false);

        // secondLayout is only built while secondText is non-null. onDrawItem and measureItem
        // check the same condition before using it.
        if(secondText != null) {
            //Make sure the second string is correct for the language direction
            if(isRtl) {
                layoutText = "\u200F" + secondText;
            } else {
                layoutText = "\u200E" + secondText;
            }

            alignment = Layout.Alignment.ALIGN_NORMAL;

            //Apply alignment to the small text layout
            switch(secondAlignment) {
                case(1):
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case(2):
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }

            //Set the correct layout for the small text
            secondLayout = new StaticLayout(layoutText, secondPaint,
                    width, alignment, 1, 0, false);
        }
    }

    @Override
    public void setSecondLabel(String label)
    {
        //Set new string and request layout rebuild
        secondText = label;

        // New text can change the height, so a full layout is requested rather than a redraw.
        requestLayout();
    }

    @Override
    public void setSmallTextColor(int color)
    {
        smallTextColor = color;
        secondPaint.setColor(color);

        // A color change keeps the sizes, so a redraw is enough.
        invalidate();
    }
}
