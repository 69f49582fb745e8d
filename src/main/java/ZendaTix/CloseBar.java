/*
 * Draws an X inside a square hit area at the end edge of the view and reports a close action
 * through CloseListener. onSizeChanged derives the bar, the square and the rotation centre from
 * the height and the layout direction, and onDraw paints the same bar twice at different angles.
 * The shared pressed flag is set by a touch down inside the square or by an Enter key down. It is
 * cleared by moving out, a cancel, focus loss or release, and drawn as a highlight. A release
 * while it is still set calls onClose.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import zaltara.piechartmaker.R;

//simple close button

public class CloseBar extends View {

    int width;
    int height;

    /**
     * Horizontal centre of the X; the vertical centre is always height/2, and the pair is the
     * pivot for both rotations in onDraw.
     */
    float centerX;

    /**
     * Set only by a touch down inside fullRect or an Enter key down; a release calls the listener
     * only while this is still true.
     */
    boolean pressed = false;

    RectF closeRect;
    RectF fullRect;

    public int closeColor;

    public Paint closePaint;
    public Paint selectPaint;
    public Paint focusPaint;

    //listener for onClose action
    public interface CloseListener {
        public void onClose();
    }

    /**
     * May be null; releases then only clear the press and redraw.
     */
    CloseListener listener;

    public void setCloseBarListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the X colour; the focus and press highlight paints keep their resource colours.
     */
    public void setCloseColor(int closeColor) {
        this.closeColor = closeColor;
        closePaint.setColor(closeColor);
        this.invalidate();
    }

    public CloseBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        //get the close color and create the close paint
        closeColor = ContextCompat.getColor(context, R.color.white);
        closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        closePaint.setColor(closeColor);

        //create a select paint for highlighting a touch
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(ContextCompat.getColor(context, R.color.transparentselect));

        //create a focus paint for highlighting a focus
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(ContextCompat.getColor(context, R.color.transparentfocus));

        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both rectangles and centerX depend on the height, so they are rebuilt on every size
        // change.
        width = w;
        height = h;

        //close rectangle - add a small margin
        //full rectangle - a square clickable area the height of the view
        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            // Example: LTR, width 200, height 40 gives closeRect (178, 4, 182, 36), a bar 4 wide
            // and 32 tall centred on centerX 180, inside fullRect (160, 0, 200, 40); RTL puts the
            // same shapes between x 0 and height.
            closeRect = new RectF(width - 0.55f*height, 0.1f*height, width - 0.45f*height, 0.9f*height);
            fullRect = new RectF(width - height, 0, width, height);
            centerX = width - 0.5f*height;
        }
        else {
            closeRect = new RectF(0.45f*height, 0.1f*height, 0.55f*height, 0.9f*height);
            fullRect = new RectF(0, 0, height, height);
            centerX = 0.5f * height;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //rotate the X then draw a double rotated rectangle
        canvas.save();
        // The first rotate turns the vertical bar 45 degrees; the second adds 90 more, 135 in all,
        // so the copies cross at a right angle, and restore keeps the highlights below unrotated.
        canvas.rotate(45,centerX, height*0.5f);
        canvas.drawRect(closeRect, closePaint);
        canvas.rotate(90,centerX, height*0.5f);
        canvas.drawRect(closeRect, closePaint);
        canvas.restore();

        //add focus highlights as needed
        if (hasFocus())
            canvas.drawRect(fullRect, focusPaint);
        // The press highlight is drawn after the focus highlight, so both show when the view is
        // focused and pressed.
        if (pressed)
            canvas.drawRect(fullRect, selectPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        //capture touch events
        int action = event.getAction();
        // A down outside the square leaves pressed false, so the matching up does nothing but
        // redraw.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (fullRect.contains(event.getX(), event.getY())) {
                    pressed = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressed && listener != null) {
                    // Only the touch release gives haptic feedback; the Enter key path calls
                    // onClose without it.
                    utils.Haptics.tap();
                    listener.onClose();
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Staying inside returns at once without a redraw; leaving clears the press for
                // the rest of the gesture, because only a new ACTION_DOWN sets it again.
                if (fullRect.contains(event.getX(), event.getY()))
                    return true;
                pressed = false;
                break;
            default:
                // Any other action is consumed with no state change and no redraw.
                return true;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Losing focus drops any pending press, so no later release can call onClose for it.
        if (!gainFocus)
            pressed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //show select key pressed
        switch(keyCode)
        {
            // Enter or numpad Enter marks the press and consumes the event; key repeats just set
            // it again.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                pressed = true;
                invalidate();
                return (true);
        }

        return super.onKeyDown( keyCode,event );
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Perform click action on a key up
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // onClose fires only if the matching key down reached this view; the key up is
                // consumed either way.
                if (pressed && listener != null)
                    listener.onClose();
                pressed = false;
                invalidate();
                return (true);
        }

        return super.onKeyUp( keyCode, event );
    }
}
