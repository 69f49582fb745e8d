/*
 * Provides the abstract base for one row in a settings list, drawn as a custom view. The
 * constructor reads the title text and text colour from theme attributes and builds the shared
 * text paint. On each measure pass, onMeasure derives the row height, text size and paddings from
 * the available width. It then asks the subclass for its content height through measureItem and
 * resolves that against the height spec. Drawing is handed to onDrawItem, and size changes are
 * passed to onReset. Most setters here do nothing and serve as hooks that subclasses override;
 * user actions are reported through ItemListener along with the row's index and view id.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import zaltara.piechartmaker.DrawableIds;

public abstract class SettingsItem extends View implements View.OnClickListener
{
    // dimension
    int viewWidth, viewHeight, rowHeight, measuredHeight;
    /**
     * These values are recomputed from the width at the start of every onMeasure, before
     * measureItem runs, so a subclass may change them inside measureItem for that pass only.
     */
    float startPadding, endPadding, topPadding, bottomPadding, labelGap;
    float strokeWidth;
    float baseTextSize;

    // text
    String layoutText;
    TextPaint primaryPaint;
    StaticLayout primaryLayout;
    String primaryText;
    int textColor;
    boolean isRtl;

    /**
     * This may be null; subclasses check it before each callback.
     */
    ItemListener listener;
    int itemType, index, viewId;
    Settings settings;

    public void setListener(ItemListener listener)
    {
        this.listener = listener;
    }
    public void reset() {}

    public void setSettings(Settings set)
    {
        settings = set;
    }

    protected abstract void onDrawItem(Canvas canvas);
    protected abstract int measureItem(int rowSize, int totalWidth);
    protected abstract void onReset();
    public abstract void setFont(Typeface tf);
    public abstract void setSmallTextColor(int color);

    public void setOptions(String[] options, int value)
    {
        // does nothing - only useful for subclasses
    }

    public int getIndex() { return index; }
    public String getTitleText() { return primaryText; }
    public int getType() { return itemType; }
    public void setNumber(int value, int max) {}
    public void setNumber(int value, int min, int max) {}
    public void onClick(View v) {}

    /**
     * The attribute indices used below refer to positions in DrawableIds.itemAttrs, not to
     * resource ids.
     */
    public SettingsItem (Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // default values from attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.itemAttrs, 0 , 0);
        try
        {
            primaryText = a.getString(1);
            textColor = a.getInt(0, Color.BLACK);
        }
        finally { a.recycle(); }
        // A missing title attribute yields null, and this replaces it with an empty string so that
        // subclasses building text layouts from primaryText always get a real string.
        if (primaryText == null)
        {
            primaryText = "";
        }

        // PaintTools
        primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(textColor);

        // misc settings
        setClickable(true);
        setFocusable(true);
        // The id is captured once here, so a later setId call does not change the viewId passed to
        // the listener.
        viewId = this.getId();
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        onDrawItem(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Everything scales from the width. For example, a width of 1000 gives rowHeight 200, text
        // size 50, start and end padding 50, top and bottom padding 40, stroke width 8 and a label
        // gap of 10.
        rowHeight = (int)(widthSize / 5f);
        baseTextSize = rowHeight / 4f;
        primaryPaint.setTextSize(baseTextSize);

        // offsets
        startPadding = widthSize * 0.05f;
        endPadding = startPadding;
        topPadding = widthSize * 0.04f;
        bottomPadding = topPadding;
        strokeWidth = topPadding * 0.2f;
        labelGap = topPadding * 0.25f;

        // This must come after the paint size and paddings are set, because subclasses lay out
        // text with primaryPaint and may overwrite the paddings.
        int contentHeight = measureItem(rowHeight, widthSize);

        // final dimensions
        viewWidth = widthSize;
        // EXACTLY takes the parent's height, AT_MOST caps the subclass's content height, and any
        // other mode uses the content height unchanged.
        if (heightMode == MeasureSpec.EXACTLY)
        {
            viewHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            viewHeight = Math.min(contentHeight, heightSize);
        }
        else
        {
            viewHeight = contentHeight;
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // The stored size is updated before onReset so that the subclass reset sees the new
        // dimensions.
        onReset();
    }

    public void setDeveloperText(String text)
    {
        // does nothing - only useful for subclasses
    }
    public void setIndex(int index)
    {
        this.index = index;
    }
    public void setToggleColor(int color) { }
    public void setIsOn(boolean isOn) {}
    public void setPosition(float position) {}
    public void setValueColor(int color) {}
    public void setSecondLabel(String msg) {}
    public void setSliderColor(int color) {}
    public void setValueTextIndex(int index) {}

    public void setTextColor(int color)
    {
        textColor = color;
        primaryPaint.setColor(color);
        // A colour change does not alter the size, so a redraw is enough.
        invalidate();
    }

    public void setTitleText(String newTitle)
    {
        primaryText = newTitle;
        // New text can wrap onto a different number of lines, so the view is measured again rather
        // than only redrawn.
        requestLayout();
    }

    /**
     * Each callback carries the row index and the view id captured at construction, so a single
     * listener can serve several rows.
     */
    public interface ItemListener
    {
        void onItemClicked(int index, int viewID);
        void onToggled(int index, int viewID, boolean newValue);
        void onValueChanged(int index, int viewId, int newValue);
        void onValueChanging(int index, int viewId, int newValue);
        void onTextChanged(int index, int viewId, int valueIndex, String newText);
        void onTouchStateChanged(boolean touching);
    }
}
