/*
 * Draws a round button with an optional icon, runs press, ripple and release animations, and
 * rotates a gradient while processing. A touch down or Enter key down sets pressed and starts
 * pressAnimator, which fades the press highlight in. If the button is still held when that ends,
 * rippleAnimator grows a circle to the edge. A release calls fadeOut at once, or the running
 * animator's end listener calls it, and releaseAnimator then fades both highlights and resets the
 * flags. While processing, touches and Enter keys only cancel a press and are consumed, and the
 * TimeAnimator spinner turns the gradient until setProcessing(false) or detach.
 */
package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import zaltara.piechartmaker.DrawableIds;
import zaltara.piechartmaker.R;

//custom floating action button with press, ripple and processing spinner animations

public class FloatingActionButton extends View {

    int width;
    int height;

    /**
     * True while the pointer or Enter key is held; the animator end listeners read it to choose
     * between continuing to ripple and fading out.
     */
    boolean pressed = false;
    /**
     * True from startPress or fadeOut until releaseAnimator ends, so onDraw keeps drawing the
     * press highlight while it fades after pressed is cleared.
     */
    boolean animating = false;
    /**
     * Set when the ripple starts and cleared when the release fade ends or focus is lost; release
     * paths also use it to pick a 300 ms fade over a 100 ms one.
     */
    boolean rippling;

    float rippleRadius;

    Paint fillPaint;
    Paint pressPaint;
    Paint focusPaint;
    Paint spinPaint;
    Paint ripplePaint;

//animations
    ValueAnimator pressAnimator = new ValueAnimator();
    ValueAnimator releaseAnimator = new ValueAnimator();
    ValueAnimator rippleAnimator = new ValueAnimator();

    ShapeDrawable background = new ShapeDrawable(new OvalShape());
    Drawable icon;

    //Spinner used when the floating action button triggers a processing action
    boolean processing = false;
    /**
     * Degrees of rotation for the sweep gradient; 270 is the resting value restored whenever
     * processing stops.
     */
    float spinAngle = 270;

    //time based animator used for the spin
    TimeAnimator spinner = new TimeAnimator();

//constructor ****************************************************************************************
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        //get icon set by xml attribute
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, DrawableIds.fabAttrs, 0, 0);

        try {
            // Index 0 of DrawableIds.fabAttrs; -1 marks a missing attribute and leaves icon null,
            // so sizing and drawing skip it.
            int resource = styledAttributes.getResourceId(0,-1);
            if (resource != -1)
                icon = AppCompatResources.getDrawable(context, resource);
        } finally {
            // Recycled in finally so the TypedArray is released even if loading the drawable
            // throws.
            styledAttributes.recycle();
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        pressPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressPaint.setStyle(Paint.Style.FILL);
        pressPaint.setColor(getResources().getColor(R.color.transparentselect));
        // The press highlight starts fully transparent; pressAnimator raises it to 63.
        pressPaint.setAlpha(0);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.FILL);
        focusPaint.setColor(getResources().getColor(R.color.transparentfocus));

        spinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        spinPaint.setStyle(Paint.Style.FILL);

        ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(getResources().getColor(R.color.transparentselect));

        setFocusable(true);
        // 126 is twice the 63 the release fade starts from, so releaseAnimator's doubled value
        // continues from the ripple's alpha without a jump.
        ripplePaint.setAlpha(126);

        pressAnimator.setDuration(100);
        pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                pressPaint.setAlpha((int)valueAnimator.getAnimatedValue());
                invalidate();
            }
        });
        pressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A release during the fade-in fades straight out; a button still held goes on to
                // the ripple.
                if(!pressed) {
                    fadeOut(100);
                }
                else {
                    startRipple();
                }
            }
        });

        rippleAnimator.setDuration(400);
        rippleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rippleRadius = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the button is still held when the ripple reaches the edge, nothing starts
                // here; the later release finds both animators idle and calls fadeOut itself.
                if (!pressed) {
                    //fade out quickly if the pressed is no longer selected
                    fadeOut(200);
                }
            }
        });

        releaseAnimator.setDuration(100);
        releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                pressPaint.setAlpha((int)valueAnimator.getAnimatedValue());
                // Example: at value 63 the press alpha is 63 and the ripple alpha 126; at 30 they
                // are 30 and 60; both reach 0 together.
                ripplePaint.setAlpha((int)valueAnimator.getAnimatedValue()*2);
                invalidate();
            }
        });
        releaseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                rippling = false;
                // Restores the ripple alpha that the fade drove to 0, ready for the next ripple.
                ripplePaint.setAlpha(126);
                invalidate();
            }
        });

        spinner.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                // 0.6 degrees per millisecond is 600 degrees a second, one turn about every 0.6 s;
                // the modulo keeps the angle between 0 and 360.
                spinAngle = (spinAngle + deltaTime * 0.6f) % 360;
                invalidate();
            }
        });

    }
//end constructor **********************************************************************************

//button actions
    //hide the FAB**********************************
    public void hide() {
        setVisibility(GONE);
    }
    //show the FAB
    public void show() {
        setVisibility(VISIBLE);
    }

    //fade out the press highlight and ripple
    public void fadeOut(long duration) {
        // Always fades from 63 down to 0; callers pass 100, 200 or 300 ms depending on how far the
        // press got.
        releaseAnimator.setDuration(duration);
        releaseAnimator.setIntValues(63,0);
        releaseAnimator.start();
        animating = true;
    }

    //start the ripple animation
    public void startRipple() {
        // The ripple radius grows from 0 to width/2, the radius of the drawn button.
        rippleAnimator.setFloatValues(0, width/2f);
        rippleAnimator.start();
        rippling = true;
    }

    //start the press animation
    public void startPress() {
        pressAnimator.setIntValues(0,63);
        pressAnimator.start();
        animating = true;
    }

    //update the press state for a touch event
    //returns true only while processing so the touch is consumed here
    public boolean handleTouch(MotionEvent event) {

        // While processing, any touch event drops a held press and fades it. Returning true makes
        // onTouchEvent skip super.onTouchEvent, so no click is dispatched.
        if (processing) {
            if (pressed) {
                pressed = false;
                invalidate();
                // If the press or ripple animation is still running, its end listener sees pressed
                // false and starts the fade, so fading here only when both are idle avoids
                // starting it twice.
                if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                    if (rippling)
                        fadeOut(300);
                    else
                        //fade out quickly when no ripple was started
                        fadeOut(100);
                }
            }
            return true;
        }

        //get the action of the event and process as needed
        int action = event.getAction();
        switch(action) {
            case MotionEvent.ACTION_MOVE:
                // NumericTextUtils.isOutsideView decides when a move ends the press; the release
                // steps then match ACTION_UP, and every branch returns false.
                if(pressed && NumericTextUtils.isOutsideView(this,event)) {
                    pressed = false;
                    invalidate();
                    if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                        if (rippling) {
                            fadeOut(300);
                            return false;
                        }
                        else {
                            fadeOut(100);
                            return false;
                        }
                    }
                    else
                        return false;
                }
                else
                    return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                    invalidate();
                    if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                        if (rippling) {
                            fadeOut(300);
                            return false;
                        }
                        else {
                            fadeOut(100);
                        }
                    }
                    else
                        return false;
                }
                else
                    return false;
                break;
            case MotionEvent.ACTION_DOWN:
                // A down always restarts the press fade-in from 0, even if an earlier fade is
                // still running.
                pressed = true;
                invalidate();
                startPress();
                break;
        }
        return false;
    }

    //return the icon drawable
    public Drawable getIcon() {
        return icon;
    }

    //set fill color
    public void setColor(int fillColor) {
        fillPaint.setColor(fillColor);
        background.getPaint().setColor(fillColor);
        // The oval background gets the same colour as fillPaint, so the colour appears both in the
        // background and in the circle onDraw paints.
        setBackground(background);
        invalidate();
    }
//end button actions *******************************************************************************

//on size changed**************************
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        // Example: for a 56 px button the icon insets 15% on each side, giving bounds 8 to 48 on
        // both axes. The sweep gradient is centred on the new size, so it is rebuilt here too.
        height = h;
        if (icon != null)
            icon.setBounds(Math.round(w * 0.15f), Math.round(h * 0.15f),
                    Math.round(width * 0.85f), Math.round(height * 0.85f));

        //spin paint uses the width and height to set
        spinPaint.setShader(new SweepGradient(width/2f, height/2f, 0, getResources().getColor(R.color.transparentselect)));
    }

//on draw**********************************
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw final color fill then press highlight then focus highlight
        canvas.drawCircle(width/2f, height/2f, width/2f, fillPaint);
        // The press highlight stays drawn while animating, covering the whole release fade after
        // pressed is cleared.
        if (pressed || animating)
            canvas.drawCircle(width/2f, height/2f, width/2f, pressPaint);
        if (hasFocus()) {
            canvas.drawCircle(width/2f, height/2f, width/2f, focusPaint);
        }
        if (rippling)
            canvas.drawCircle(width/2f, height/2f, rippleRadius, ripplePaint);

        // The spinner circle rotates a sweep gradient that runs from transparent at angle 0 to the
        // select colour; at the resting 270 degrees that start edge sits at the top.
        if (processing) {
            canvas.save();
            canvas.rotate(spinAngle, width/2f, height/2f);
            canvas.drawCircle(width/2f, height/2f, width/2f, spinPaint);
            canvas.restore();
        }

        //draw icon
        if (icon != null)
            icon.draw(canvas);
    }

//on focus changed**************************
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        //clear the press and animation state when focus is lost
        if (!gainFocus) {
            // Focus loss clears press and ripple state so onDraw stops painting the highlights.
            pressed = false;
            animating = false;
            rippling = false;
        }

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

//on keyDown**********************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //allow a key button to show press and ripple
        //show press indicator
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // While processing, Enter only cancels a held press and is consumed, so
                // super.onKeyDown is skipped.
                if (processing) {
                    if (pressed) {
                        pressed = false;
                        invalidate();
                        if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                            if (rippling) {
                                fadeOut(300);
                            }
                            else {
                                //fade out quickly when no ripple was started
                                fadeOut(100);
                            }
                        }
                    }
                    return true;
                }
                else if (!pressed) {
                    // The first key down starts the press; key repeats arrive with pressed already
                    // true and go to super without restarting the animation.
                    pressed = true;
                    invalidate();
                    startPress();
                }
                else break;
        }

        return super.onKeyDown( keyCode, event );
    }

//on keyUp*************************************
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        //allow key up to also show the ripple effect
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // While processing the key up is consumed the same way as the key down, with no
                // call to super.
                if (processing) {
                    if (pressed) {
                        pressed = false;
                        invalidate();
                        if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                            if (rippling) {
                                fadeOut(300);
                            }
                            else {
                                //fade out quickly when no ripple was started
                                fadeOut(100);
                            }
                        }
                    }
                    return true;
                }
                else if (pressed) {
                    // Outside processing the release follows the touch path, and the key still
                    // reaches super.onKeyUp afterwards.
                    pressed = false;
                    invalidate();
                    if (!pressAnimator.isRunning() && !rippleAnimator.isRunning()) {
                        if (rippling) {
                            fadeOut(300);
                        }
                        else {
                            //fade out quickly when no ripple was started
                            fadeOut(100);
                        }
                    }
                }
        }

        return super.onKeyUp(keyCode, event);
    }

//on touchEvent******************************
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Outside processing every event also goes to the standard View touch handling, which
        // deals with clicks.
        return (handleTouch(event) || super.onTouchEvent(event));
    }

//end events ***************************************************************************************

//spinner ******************************************************************************************

    //set spinner animation
    public void setProcessing(boolean processing) {
        // Stopping resets the angle to 270 so each run starts from the same position.
        this.processing = processing;
        if (processing)
            spinner.start();
        else {
            spinner.cancel();
            spinAngle = 270;
        }
        invalidate();
    }

    //keep the spinner only while the button is on screen
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the spin after a re-attach if processing is still set, since detach cancelled
        // it.
        if (processing)
            spinner.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled on detach so the time animator stops invalidating a view that is no longer in
        // a window.
        spinner.cancel();
        super.onDetachedFromWindow();
    }

//end spinner **************************************************************************************
}
