/*
 * Draws a horizontal slider with a centred title above a rounded track and a ring-shaped thumb,
 * and maps the thumb's pixel offset to a float value between the min and max attributes. The value
 * and the offset are kept in step in both directions. updateThumbPosition turns the value into an
 * offset on setValue and on a size change, and getValue turns the offset back into a value after
 * drags and key steps. A touch drag that starts on the thumb, or shift with D-pad left or right,
 * moves the offset, clamps it to 0 through slideRange and reports the new value to the listener.
 * Releasing the touch or the key calls onDragEnd. The geometry comes from onSizeChanged, and in
 * right-to-left layouts the mapping is mirrored.
 */
package ZendaTix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import zaltara.piechartmaker.DrawableIds;
import zaltara.piechartmaker.R;

public class SliderView extends View {
    Paint sliderPaint, trackPaint, coverPaint, titlePaint, focusPaint, selectPaint;
    /**
     * Pixels from trackLeft to the thumb's left edge, kept between 0 and slideRange.
     */
    float thumbOffset;
    float lastTouchX;
    private float minValue = 0;
    private float maxValue = 1;
    int sliderColor;
    float currentValue, slideRange;
    int textColor;
    float titleTextSize;
    /**
     * 255 when enabled; setEnabled animates it to 50 when disabled. onDraw applies it to the
     * title, track and slider paints.
     */
    int alpha = 255;
    ValueAnimator alphaAnimator = new ValueAnimator();
    boolean dragging = false;
    /**
     * Pixel step for shift with D-pad; reset to 0 on every key release.
     */
    int keyRepeatCount = 0;
    /**
     * True while a shift key is held; it adds the select overlay when the view has focus.
     */
    boolean keyPressed = false;

    public SliderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        currentValue = 0;
        sliderColor = Color.RED;

        // Index 0 is read as the maximum, 1 as the minimum, 2 as the title and 3 as the text
        // colour. The finally block recycles the array even if a read throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, DrawableIds.sliderAttrs, 0, 0);
        try {
            minValue = typedArray.getFloat(1, minValue);
            maxValue = typedArray.getFloat(0, maxValue);
            textColor = typedArray.getColor(3, ResourcesCompat.getColor(context.getResources(), R.color.originalTextColor, null));
            title = typedArray.getString(2);
        } finally {
            typedArray.recycle();
        }
        // An empty string stands in for a missing title, so measureText and drawText always get
        // text.
        if (title == null) {
            title = "";
        }

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(textColor);

        // Clamps the starting value of 0 into range; for example, a minimum of 5 makes the start
        // value 5.
        if (currentValue > maxValue) {
            currentValue = maxValue;
        }
        if (currentValue < minValue) {
            currentValue = minValue;
        }

        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setColor(sliderColor);
        sliderPaint.setStyle(Paint.Style.FILL);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStyle(Paint.Style.FILL);
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        coverPaint.setStyle(Paint.Style.FILL);
        coverPaint.setColor(getResources().getColor(R.color.standardBackground));
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(getResources().getColor(R.color.transparentfocus));
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(getResources().getColor(R.color.transparentselect));
        trackRect = new RectF();
        thumbInnerRect = new RectF();
        thumbRect = new RectF();

        alphaAnimator.setDuration(300);
        // Each animation frame stores the new alpha and redraws, which produces the fade in
        // setEnabled.
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                alpha = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        setFocusable(true);
    }

    private void updateThumbPosition() {
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            // For example, with min 0, max 10, value 2.5 and slideRange 200, the offset is 50 in
            // left-to-right layouts and (10-2.5)/10*200 = 150 in right-to-left layouts.
            thumbOffset = (currentValue - minValue) / (maxValue - minValue) * slideRange;
        } else {
            thumbOffset = (maxValue - currentValue) / (maxValue - minValue) * slideRange;
        }
    }

    private float getValue() {
        float result;
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            // This is the inverse of updateThumbPosition. In right-to-left layouts an offset of
            // 150 of 200 gives (1-0.75)*10 = 2.5.
            result = thumbOffset/slideRange * (maxValue - minValue) + minValue;
        } else {
            result = (1-thumbOffset/slideRange) * (maxValue - minValue) + minValue;
        }
        return result;
    }

    public boolean isTouchOnThumb(MotionEvent motionEvent) {
        // Only X is tested. The hit span runs from one thumb width left of the thumb to one thumb
        // width past its right edge, so it is three thumbs wide.
        if (trackLeft + thumbOffset - thumbWidth < motionEvent.getX() && trackLeft + thumbOffset + thumbWidth*2 > motionEvent.getX())
            return true;
        else
            return false;
    }

    RectF trackRect, thumbRect, thumbInnerRect;
    int viewWidth, viewHeight;
    float thumbWidth;
    float leftMargin, rightMargin;
    float trackLeft, trackWidth;
    float ringInset;
    String title;
    float titleWidth;
    float titleX;

    public interface SliderViewListener {
        void onValueChanged(float value);
        void onDragEnd();
    }

    public void updateRects() {
        // The thumb sits between 44% and 71% of the view height, starting thumbOffset pixels right
        // of trackLeft.
        thumbRect = new RectF(trackLeft + thumbOffset, viewHeight*0.44f, trackLeft + thumbWidth + thumbOffset, viewHeight*0.71f);
        // Inset by ringInset, so that the outer oval drawn in the track colour shows as a ring
        // around the slider colour.
        thumbInnerRect = new RectF(thumbRect.left + ringInset, thumbRect.top + ringInset, thumbRect.right - ringInset, thumbRect.bottom - ringInset);
    }

    SliderViewListener sliderListener;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        titlePaint.setAlpha(alpha);
        trackPaint.setAlpha(alpha);
        sliderPaint.setAlpha(alpha);

        // The focus tint is drawn first, and the select tint is layered on it only while shift is
        // held.
        if (isFocused()) {
            canvas.drawRect(0,0,viewWidth, viewHeight, focusPaint);
            if (keyPressed) {
                canvas.drawRect(0, 0, viewWidth, viewHeight, selectPaint);
            }
        }

        // Recomputed on every draw because drags, keys and setValue change thumbOffset without
        // rebuilding the rects.
        updateRects();

        // The title baseline is at 33% of the height, above the track, which starts at 50%.
        canvas.drawText(title,
                titleX,
                0.33f*viewHeight,
                titlePaint
        );

        canvas.drawRoundRect(trackRect, viewHeight*0.1f, viewHeight*0.1f, trackPaint);
        // The cover-coloured oval first hides the track under the thumb. The track-coloured and
        // slider-coloured ovals then form the ring.
        canvas.drawOval(thumbRect, coverPaint);
        canvas.drawOval(thumbRect, trackPaint);
        canvas.drawOval(thumbInnerRect, sliderPaint);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Clears the shift overlay on focus loss, since the matching key release may go to another
        // view.
        if (!gainFocus) {
            keyPressed = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    keyRepeatCount = Math.max(keyRepeatCount+1, 5); // Step increases with repeated key presses.

                    // The step is in pixels, not value units. Starting from 0, repeats give 5, 6,
                    // 7 and so on, because the count never drops below 5. The new offset is
                    // clamped before it is converted back to a value.
                    thumbOffset = Math.min(Math.max(thumbOffset-keyRepeatCount, 0), slideRange);
                    currentValue = getValue();
                    if (sliderListener != null) {
                        sliderListener.onValueChanged(currentValue);
                    }
                    invalidate();
                    return true;
                }
                // Without shift, the key goes to the superclass, so plain D-pad presses can still
                // move focus.
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    keyRepeatCount = Math.max(keyRepeatCount+1, 5); // Step increases with repeated key presses.

                    thumbOffset = Math.min(Math.max(thumbOffset+keyRepeatCount, 0), slideRange);
                    currentValue = getValue();
                    if (sliderListener != null) {
                        sliderListener.onValueChanged(currentValue);
                    }
                    invalidate();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // Only marks the overlay; the event still goes on to the superclass.
                keyPressed = true;
                invalidate();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release restarts the step at its minimum for the next shift press.
        keyRepeatCount = 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Fires on every D-pad left or right release, whether or not shift moved the
                // thumb.
                if (sliderListener != null) {
                    sliderListener.onDragEnd();
                }
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                keyPressed = false;
                invalidate();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        titleTextSize = viewHeight/4f;
        titlePaint.setTextSize(titleTextSize);

        leftMargin = viewWidth*0.05f;
        rightMargin = viewWidth*0.05f;

        titleWidth = titlePaint.measureText(title);

        // trackWidth is 80% of the width and trackLeft is 10%. For example, a width of 1000 gives
        // margins of 50, trackWidth 800 and trackLeft 100.
        trackLeft = viewWidth-rightMargin-rightMargin - (trackWidth = viewWidth-leftMargin-leftMargin-rightMargin-rightMargin);

        // At least 1 px, so the ring stays visible on short views.
        ringInset = Math.max(1, viewHeight*0.01f);

        // The drawn track runs from 1000-100-792 = 108 to 900-16 = 884 for a width of 1000,
        // spanning 50% to 65% of the height.
        trackRect = new RectF(viewWidth-rightMargin-rightMargin-trackWidth*0.99f, viewHeight*0.5f, viewWidth-rightMargin-rightMargin-trackWidth*0.02f, viewHeight*0.65f);
        thumbWidth = viewHeight*0.27f;
        // 92% of the track, so with trackWidth 800 the thumb's left edge moves from 100 to 836.
        slideRange = trackWidth*0.92f;
        // Keeps the current value when the size changes by recomputing its offset from the new
        // slideRange.
        updateThumbPosition();
        titleX = (viewWidth-titleWidth)*0.5f;
        updateRects();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isEnabled()) {
            int eventAction = event.getAction();

            // A release or cancel is consumed only if a drag was active; other releases go to the
            // superclass.
            if ((eventAction == MotionEvent.ACTION_UP) || (eventAction == MotionEvent.ACTION_CANCEL)) {
                if (dragging) {
                    dragging = false;

                    if (sliderListener != null) {
                        sliderListener.onDragEnd();
                    }

                    return true;
                }
            }
            else if (eventAction == MotionEvent.ACTION_DOWN) {
                // Drags start only on the thumb, so a tap elsewhere on the track does not move the
                // value.
                if (isTouchOnThumb(event)) {
                    lastTouchX = event.getX();
                    dragging = true;
                    return true;
                }
            }
            else if (eventAction == MotionEvent.ACTION_MOVE) {
                if (dragging) {
                    // The offset moves by the raw screen delta even in right-to-left layouts;
                    // getValue does the mirroring.
                    thumbOffset = thumbOffset + event.getX() - lastTouchX;
                    lastTouchX = event.getX();
                    if (thumbOffset > slideRange) {
                        thumbOffset = slideRange;
                    }
                    if (thumbOffset < 0) {
                        thumbOffset = 0;
                    }
                    currentValue = getValue();
                    if (sliderListener != null) {
                        sliderListener.onValueChanged(currentValue);
                    }
                    invalidate();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets the colour of the oval that hides the track behind the thumb, which needs to match the
     * background.
     */
    public void setCoverPaint(int color) {
        coverPaint.setColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The fade starts from the current alpha, so a toggle during a running fade continues from
        // where it is.
        int endAlpha = enabled?255:50;

        alphaAnimator.setIntValues(alpha, endAlpha);
        alphaAnimator.start();

        super.setEnabled(enabled);
    }

    public void setFont(Typeface typeface) {
        titlePaint.setTypeface(typeface);
        invalidate();
    }

    public void setSliderColor(int color) {
        sliderColor = color;
        sliderPaint.setColor(sliderColor);
        invalidate();
    }

    public void setSliderViewListener(SliderViewListener listener) {
        sliderListener = listener;
    }

    public void setTextColor(int color) {
        textColor = color;
        titlePaint.setColor(textColor);
        invalidate();
    }

    public void setTitleText(String text) {
        title = text;
        // titleX uses viewWidth, which is 0 before the first size change; onSizeChanged then
        // recomputes it.
        titleWidth = titlePaint.measureText(title);
        titleX = (viewWidth-titleWidth)*0.5f;
        invalidate();
    }

    public void setValue(float value) {
        // The value is clamped before the thumb is repositioned. The listener is notified even for
        // calls from code, not only for user input.
        currentValue = Math.min(Math.max(value, minValue), maxValue);
        updateThumbPosition();
        if (sliderListener != null) {
            sliderListener.onValueChanged(currentValue);
        }
        invalidate();
    }
}
