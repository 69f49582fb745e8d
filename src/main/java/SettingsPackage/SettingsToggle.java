/*
 * Implements an on/off switch row that shows a wrapped title beside a rounded track with a round
 * thumb. measureItem lays out the title, places the track at the end side for the current layout
 * direction and positions the thumb from isOn. Taps flip the state through onClick. A touch that
 * starts on the thumb is instead dragged, clamped between the two end positions, and then snapped
 * to whichever side it is nearer. Every state change reports onToggled and animates thumbX, and
 * setEnabled separately fades the drawing alpha.
 */
package SettingsPackage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import utils.Haptics;

import zaltara.piechartmaker.DrawableIds;
import zaltara.piechartmaker.R;

public class SettingsToggle extends SettingsItem
{
    /**
     * These rectangles are replaced with new objects rather than mutated, by measureItem and by
     * setToggleRects.
     */
    RectF trackRect, thumbInnerRect, thumbRect;
    Paint currentPaint, coverPaint, onPaint, offPaint, borderPaint;
    float trackWidth, trackLeft;
    float thumbWidth, thumbInset;
    /**
     * thumbX is an offset from trackLeft that stays between offPosition and onPosition. In
     * right-to-left layouts those two values are swapped, so the thumb moves left when turned on.
     */
    float offPosition, onPosition, thumbX;
    float touchDownX;
    boolean isDragging = false;
    boolean isOn;
    int toggleColor;
    /**
     * The current drawing alpha is written by the update listener of animator, and onDrawItem
     * applies it to each paint except coverPaint.
     */
    int alpha = 255;
    ValueAnimator animator = new ValueAnimator();

    /**
     * A disabled toggle fades to alpha 50 and stops taking focus, while an enabled toggle returns
     * to full opacity.
     */
    public void setEnabled(boolean enabled) {
        int newAlpha = 255;
        if (!enabled) {
            newAlpha = 50;
            setFocusable(false);
        }
        else {
            setFocusable(true);
        }

        // The fade starts from the current alpha, so toggling enabled again partway through
        // continues from the value already on screen.
        animator.setIntValues(alpha, newAlpha);
        animator.start();
        super.setEnabled(enabled);
    }

    public SettingsToggle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        itemType = 2;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.toggleAttrs, 0 , 0);
        try
        {
            isOn = a.getBoolean(0, false);
            toggleColor = a.getInt(1, getContext().getResources().getColor(R.color.red_theme));
        }
        finally { a.recycle(); }

        // set paint colors
        onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        onPaint.setColor(toggleColor);
        onPaint.setStyle(Paint.Style.FILL);
        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        offPaint.setColor(Color.LTGRAY);
        offPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.FILL);
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint.setStyle(Paint.Style.FILL);
        coverPaint.setColor(getContext().getResources().getColor(R.color.standardBackground));


        trackRect = new RectF();
        thumbInnerRect = new RectF();
        thumbRect = new RectF();

        // This routes plain taps to onClick. Touches that start on the thumb are consumed by
        // onTouchEvent before a click can form.
        setOnClickListener(this);

        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int)animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onDrawItem(Canvas canvas)
    {
        // update alpha of the paints
        primaryPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        onPaint.setAlpha(alpha);
        offPaint.setAlpha(alpha);

        // The thumb is rebuilt here against the real view height, whereas measureItem centred it
        // on the content height, so the thumb stays vertically centred even when the parent forces
        // a different height.
        setToggleRects(viewHeight);

        canvas.save();
        if (isRtl)
        {
            // In right-to-left layouts the track sits at the start edge, so the text is shifted
            // past the padding, the track width and one more padding.
            canvas.translate(startPadding + trackWidth + startPadding, topPadding);
        }
        else
        {
            canvas.translate(startPadding, topPadding);
        }
        primaryLayout.draw(canvas);
        canvas.restore();

        canvas.drawRoundRect(trackRect, measuredHeight * 0.2f, measuredHeight * 0.2f, borderPaint);
        // The thumb is painted in three passes: the background-coloured cover hides the track
        // beneath it, then the grey disc, then the inset fill in the on or off colour, which
        // leaves a thin grey ring of width thumbInset.
        canvas.drawOval(thumbRect, coverPaint);
        canvas.drawOval(thumbRect, borderPaint);
        currentPaint = isOn ? onPaint : offPaint;
        canvas.drawOval(thumbInnerRect, currentPaint);
    }

    @Override
    protected int measureItem(int rowSize, int totalWidth)
    {
        // With a rowSize of 200, measuredHeight is 175 and trackWidth is 140. On a width of 1000
        // with padding 50, the title can wrap within 1000 - 50 - 50 - 140 - 50 = 710 pixels.
        measuredHeight = (int)(rowSize * (7f / 8f));

        trackWidth = measuredHeight * 0.8f;

        int contentHeight;
        setLayouts((int)(totalWidth - startPadding - endPadding - trackWidth - startPadding));

        contentHeight = (int)(topPadding + primaryLayout.getHeight() + bottomPadding);
        // measure height to be exactly toggle height if it is taller than text
        if (measuredHeight > contentHeight)
        {
            contentHeight = measuredHeight;
            // When the toggle is taller than the text, the row takes the toggle's height and the
            // spare space is split evenly above and below the text, which keeps it vertically
            // centred.
            topPadding = (contentHeight - primaryLayout.getHeight())*0.5f;
            bottomPadding = topPadding;
        }

        if (isRtl)
        {
            trackLeft = startPadding;
        }
        else
        {
            // In left-to-right layouts the track ends at the end padding, for example at 1000 - 50
            // - 140 = 810.
            trackLeft = totalWidth - endPadding - trackWidth;
        }
        // The inset is never below one pixel, so the grey ring stays visible on small rows. A
        // rowHeight of 200 gives 2.
        thumbInset = Math.max(1, rowHeight * 0.01f);

        // The visible bar covers the middle 80 percent of trackWidth and 30 percent of
        // measuredHeight, centred on the row. With the example numbers it is 112 by 52.5.
        trackRect = new RectF(trackLeft + trackWidth*0.1f, contentHeight*0.5f - measuredHeight*0.15f,
                trackLeft + trackWidth*0.9f, contentHeight*0.5f + measuredHeight*0.15f);

        // set toggle size/position
        thumbWidth = measuredHeight * 0.5f;

        // move position
        if (isRtl)
        {
            // The thumb travels 0.3 of measuredHeight, which is 52.5 in the example, so with a
            // thumb width of 87.5 it stays within the 140-wide track area.
            offPosition = measuredHeight * 0.3f;
            onPosition = 0;
        }
        else
        {
            offPosition = 0;
            onPosition = measuredHeight * 0.3f;
        }

        // On measure the thumb snaps to its resting position without animation.
        if (isOn)
        {
            thumbX = onPosition;
        }
        else
        {
            thumbX = offPosition;
        }

        setToggleRects(contentHeight);

        return contentHeight;
    }

    @Override
    protected void onReset()
    {
        // nothing needs to be done here
    }

    public boolean isTouchOnThumb(MotionEvent event)
    {
        // Only the horizontal position is tested, so any height within the row counts as a hit on
        // the thumb.
        if ((event.getX() > trackLeft + thumbX) && (event.getX() < trackLeft + thumbX + thumbWidth))
        {
            return true;
        }
        return false;
    }

    public void animateThumb()
    {
        float newThumbX;
        if (isOn)
        {
            newThumbX = onPosition;
        }
        else
        {
            newThumbX = offPosition;
        }
        ValueAnimator thumbAnimator = ValueAnimator.ofFloat(thumbX, newThumbX);
        // The duration is proportional to the distance left to travel. A full 52.5 move takes 250
        // ms, and releasing a drag at 40 of 52.5 animates the remaining 12.5 in about 60 ms.
        thumbAnimator.setDuration((long) (Math.abs((newThumbX - thumbX) / Math.max(offPosition, onPosition)) * 250));

        thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                thumbX = (float)animation.getAnimatedValue();
                setToggleRects(viewHeight);
                invalidate();
            }
        });
        thumbAnimator.start();
    }

    @Override
    public void onClick(View view)
    {
        Haptics.tap();
        // The state flips before the listener is called, so the listener receives the new value.
        isOn = !isOn;
        if (listener != null)
        {
            listener.onToggled(index, viewId, isOn);
        }
        animateThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only a press on the thumb starts a drag. Any other press goes to super, which
                // leads to onClick on release.
                if (isTouchOnThumb(event))
                {
                    touchDownX = event.getX();
                    isDragging = true;
                    if (listener != null)
                    {
                        listener.onTouchStateChanged(true);
                    }
                    // settings must be set through setSettings before touches arrive, because it
                    // is used here without a null check.
                    settings.setTouchLocked(true);
                    return true;
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (isDragging)
                {
                    // Each move adds only the change since the previous event, so the thumb
                    // follows the finger while the clamps below keep it inside the travel range.
                    thumbX = thumbX + event.getX() - touchDownX;
                    touchDownX = event.getX();
                    // out of bounds check
                    if (isRtl)
                    {
                        if (thumbX < onPosition)
                        {
                            thumbX = onPosition;
                        }
                        if (thumbX > offPosition)
                        {
                            thumbX = offPosition;
                        }
                    } else
                    {
                        if (thumbX > onPosition)
                        {
                            thumbX = onPosition;
                        }
                        if (thumbX < offPosition)
                        {
                            thumbX = offPosition;
                        }
                    }
                    invalidate();
                    return true;
                }
                return super.onTouchEvent(event);
            // Cancel and up report the end of touch and unlock settings even when no drag was in
            // progress.
            case MotionEvent.ACTION_CANCEL: // intentional fall-through
            case MotionEvent.ACTION_UP:
                if (listener != null)
                {
                    listener.onTouchStateChanged(false);
                }
                settings.setTouchLocked(false);
                if (isDragging)
                {
                    isDragging = false;
                    // figure out if on or off
                    if (isRtl)
                    {
                        // In right-to-left layouts the on side is at 0, so the toggle ends up on
                        // when the thumb is at or past the midpoint toward 0.
                        isOn = (thumbX <= offPosition * 0.5f);
                    } else
                    {
                        // In left-to-right layouts the toggle ends up on when the thumb is at or
                        // past the midpoint, which is 26.25 of 52.5 in the example.
                        isOn = (thumbX >= onPosition * 0.5f);
                    }
                    if (listener != null)
                    {
                        listener.onToggled(index, viewId, isOn);
                    }
                    // The thumb slides from where it was released to the chosen end.
                    animateThumb();
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setCoverPaint(int color) {
        coverPaint.setColor(color);
    }

    public void setFont(Typeface tf)
    {
        primaryPaint.setTypeface(tf);
        requestLayout();
    }

    public void setToggleColor(int color)
    {
        toggleColor = color;
        onPaint.setColor(color);
        invalidate();
    }

    public void setIsOn(boolean o)
    {
        isOn = o;
        animateThumb();
    }

    public void setLayouts(int width)
    {
        // The direction is read on every layout, so the text mark, track side and thumb positions
        // follow a direction change at the next measure.
        isRtl = (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        String mark;
        if (isRtl)
        {
            // A leading right-to-left or left-to-right mark sets the paragraph direction that
            // StaticLayout uses, so ALIGN_NORMAL aligns the text to the correct side even when the
            // title starts with neutral characters.
            mark = "\u200F";
        }
        else
        {
            mark = "\u200E";
        }
        layoutText = mark + primaryText;
        // The layout uses a line spacing multiplier of 1 and no extra spacing, so its height is
        // the plain height of the wrapped lines.
        primaryLayout = new StaticLayout(layoutText, primaryPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
    }

    @Override
    public void setSmallTextColor(int color) { }

    public void setToggleOffColor(int color)
    {
        offPaint.setColor(color);
            invalidate();
    }

    public void setToggleRects(int height)
    {
        // The thumb is a square of side thumbWidth, centred on the given height and offset from
        // trackLeft by thumbX. The inner fill shrinks by thumbInset on each side.
        thumbRect = new RectF(trackLeft + thumbX, height*0.5f - thumbWidth*0.5f,
                trackLeft + thumbWidth + thumbX, height*0.5f + thumbWidth*0.5f);
        thumbInnerRect = new RectF(thumbRect.left + thumbInset, thumbRect.top + thumbInset,
                thumbRect.right - thumbInset, thumbRect.bottom - thumbInset);
    }
}
