/*
 * Draws a header block with an optional icon in its upper part and a single-line title near its
 * bottom, all on a solid background. Its title, colours and icon come from theme attributes. The
 * height defaults to nine sixteenths of the width. Whenever the size changes, the icon bounds and
 * the fitted text size are recomputed from the view dimensions. The setters for font and title
 * refit the text and redraw the view.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import utils.TextFit;

import zaltara.piechartmaker.DrawableIds;

public class TitleView extends View
{
    int viewHeight, viewWidth;
    Paint titlePaint;
    Rect textBounds;

    String titleText;
    int titleColor;
    /**
     * This stays null when no icon resource is given, and each use of it checks for that.
     */
    Drawable iconDrawable;

    public TitleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        textBounds = new Rect();
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int backgroundColor;
        int iconId;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.titleViewAttrs, 0 , 0);
        try
        {
            titleText = a.getString(2);
            if (titleText == null)
            {
                titleText = "";
            }
            titleColor = a.getInt(3, Color.WHITE);
            backgroundColor = a.getInt(0, Color.RED);
            // -1 marks a missing icon attribute, and in that case no drawable is loaded.
            iconId = a.getResourceId(1, -1);
            if (iconId != -1)
            {
                iconDrawable = AppCompatResources.getDrawable(context, iconId);
            }
            // At this point the size is still zero, so the icon bounds set here are empty until
            // onSizeChanged lays the icon out again.
            setColors(backgroundColor, titleColor);
        }
        finally { a.recycle(); }
    }

    private void layoutIcon()
    {
        if (iconDrawable != null)
        {
            // scale icon size and draw it
            float iconSize = 0.5f * (viewHeight * 0.65f - viewHeight * 0.05f);
            iconSize *= iconDrawable.getIntrinsicWidth();
            iconSize /= iconDrawable.getIntrinsicHeight();
            iconDrawable.setBounds((int)(viewWidth*0.5f - iconSize), (int)(viewHeight*0.05f),
                                   (int)(viewWidth*0.5f + iconSize), (int)(viewHeight*0.65f));
        }
    }

    public void setColors(int bgColor, int fgColor)
    {
        if (iconDrawable != null)
        {
            // SRC_IN keeps the icon's shape and alpha but replaces its colours with the foreground
            // colour.
            iconDrawable.setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);
        }
        layoutIcon();
        setBackgroundColor(bgColor);
        setTitleColor(fgColor);
    }

    public void updateTextSize()
    {
        // The text is fitted to 90 percent of the width and 14 percent of the height. It is
        // measured on a copy of the paint so that the fitting cannot change titlePaint except
        // through the returned size.
        titlePaint.setTextSize(TextFit.fitTextSize(titleText, new Paint(titlePaint), viewWidth*0.9f, viewHeight*0.14f));
        // The cached bounds let onDraw centre the text horizontally and place its vertical centre
        // at 82.5 percent of the height.
        titlePaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
    }

    @Override
    protected void onDraw(Canvas c)
    {
        super.onDraw(c);

        // draw icon
        if (iconDrawable != null)
        {
            iconDrawable.draw(c);
        }

        // text
        c.drawText(titleText, viewWidth*0.5f - textBounds.centerX(), viewHeight*0.825f - textBounds.centerY(), titlePaint);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int widthSize  = MeasureSpec.getSize(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        viewWidth = widthSize;
        // For example, a width of 1000 gives an ideal height of 562, which is then capped or
        // overridden according to the height mode.
        int viewHeightIdeal = (int)(widthSize * (9f/16f));

        if (heightMode == MeasureSpec.EXACTLY)
        {
            viewHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.AT_MOST)
        {
            viewHeight = Math.min(viewHeightIdeal, heightSize);
        }
        else {
            viewHeight = viewHeightIdeal;
        }

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        viewHeight = h;
        viewWidth = w;

        // Both of these read viewWidth and viewHeight, so they must run after the new size is
        // stored.
        layoutIcon();
        updateTextSize();
    }

    public void setFont(Typeface tf)
    {
        titlePaint.setTypeface(tf);
        // A new typeface changes the glyph widths, so the text size is fitted again before the
        // redraw.
        updateTextSize();
        invalidate();
    }

    public void setTitle(String text)
    {
        titleText = text;
        updateTextSize();
        invalidate();
    }

    public void setTitleColor(int color)
    {
        titleColor = color;
        titlePaint.setColor(color);
        invalidate();
    }
}
