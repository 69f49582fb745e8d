/*
 * A settings row that shows a title and a colour block and, when clicked, expands to show a colour
 * wheel and a value slider. The row owns a SettingsButtonColor that is never added to the view
 * tree, so this view measures, lays out and draws it itself. measureItem returns the picker's full
 * height only while expanded, so a click changes the row's size through requestLayout. While the
 * row is expanded, touches below the title row go to the picker. During those touches the listener
 * and the settings screen are told whether a drag is under way. setListener copies index into the
 * picker, so index must hold its final value before setListener is called.
 */
package SettingsPackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import utils.Haptics;

public class SettingsColor extends SettingsItem
{
    // shared by every colour view, loaded by SettingsButtonColor
    public static Bitmap colorWheelBitmap, valueGradientBitmap;

    // draws the title, the colour block and, when expanded, the colour wheel and value slider
    SettingsButtonColor picker;
    /**
     * Fills from the bottom of the title row to the bottom of the view, which is the area the
     * wheel and slider take up.
     */
    Paint blockBackPaint;
    boolean isExpanded, isPicking;

    public SettingsColor(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        itemType = 3;

        picker = new SettingsButtonColor(context, attrs);
        blockBackPaint = new Paint();
        blockBackPaint.setStyle(Paint.Style.FILL);

        setOnClickListener(this);
    }

    @Override
    protected void onDrawItem(Canvas canvas)
    {
        canvas.drawRect(0, picker.baseHeight, viewWidth, viewHeight, blockBackPaint);
        picker.draw(canvas);
    }

    @Override
    protected int measureItem(int rowSize, int totalWidth)
    {
        // The picker has no parent to take a layout direction from, so it is copied here before
        // measuring.
        picker.setLayoutDirection(getLayoutDirection());
        // The width is exact and the height is unspecified, so the picker reports the full height
        // it needs when expanded.
        picker.measure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        picker.layout(0, 0, totalWidth, picker.getMeasuredHeight());
        // title in the same size as the other items
        picker.titlePaint.setTextSize(baseTextSize);
        picker.buildTitleLayout();

        if (isExpanded)
        {
            return picker.getMeasuredHeight();
        }
        // Collapsed, the row is only as tall as the title row.
        return (int) picker.baseHeight;
    }

    @Override
    protected void onReset()
    {
        // keep the opened wheel in view
        if (isExpanded)
        {
            settings.scrollToButton(index);
        }
    }

    @Override
    public void setListener(ItemListener listener)
    {
        super.setListener(listener);
        picker.colorListener = listener;
        picker.colorKey = index;
    }

    @Override
    public void onClick(View view)
    {
        Haptics.tap();
        isExpanded = !isExpanded;
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // touches below the title row go to the wheel and slider while expanded
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // This is decided only on the down event. Later events of the same gesture keep that
            // route, even if the finger moves up over the title row.
            isPicking = isEnabled() && isExpanded && event.getY() > picker.baseHeight;
        }
        if (!isPicking)
        {
            return super.onTouchEvent(event);
        }

        // The picker handles the event first, so the dragging flags read below already reflect it.
        picker.onTouchEvent(event);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // This is reported only on down, up and cancel, not on every move. The listener
                // and the touch lock therefore change only when a gesture starts or ends.
                boolean dragging = picker.draggingWheel || picker.draggingSlider;
                if (listener != null)
                {
                    listener.onTouchStateChanged(dragging);
                }
                settings.setTouchLocked(dragging);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public void reset()
    {
        isExpanded = false;
        requestLayout();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        if (!enabled)
        {
            // A disabled row collapses so that its wheel cannot stay open.
            reset();
        }
        setFocusable(enabled);
        setAlpha(enabled ? 1f : 0.2f);
        super.setEnabled(enabled);
    }

    public void setBlockBackPaint(int color)
    {
        blockBackPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setValueColor(int color)
    {
        picker.setValueColor(color);
        invalidate();
    }

    @Override
    public void setTextColor(int color)
    {
        super.setTextColor(color);
        picker.setTextColor(color);
    }

    @Override
    public void setTitleText(String newTitle)
    {
        super.setTitleText(newTitle);
        picker.setTitleText(newTitle);
    }

    public void setFont(Typeface tf)
    {
        picker.setFont(tf);
        requestLayout();
    }

    /**
     * This row has no small text, so the call is ignored.
     */
    @Override
    public void setSmallTextColor(int color) { }
}
