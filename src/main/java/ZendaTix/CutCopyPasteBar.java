/*
 * Shows a toolbar with a back region at the start edge and select all, cut, copy and paste regions
 * at the end edge, each as tall as the bar, and reports taps through ActionListener. layoutRegions
 * turns the view height into a unit that sizes every hit rectangle and icon, and mirrors them for
 * right-to-left layouts. onTouchEvent keeps one pressed flag per region for highlighting and hands
 * every event to a GestureDetector. Its TapGestureListener sets the flag on down and fires the
 * matching action on a single tap up. onDraw paints highlights first and icons over them.
 */
package ZendaTix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import zaltara.piechartmaker.R;
import utils.Haptics;

//View to handle select cut copy and paste actions

public class CutCopyPasteBar extends View {
    /**
     * A quarter of the view height, truncated; each region is four units wide, and each icon is
     * two units square with a one unit margin.
     */
    int unit;

    ActionListener listener;

    Paint highlightPaint;

    GestureDetector gestureDetector;

    Drawable backIcon;
    Drawable forwardIcon;
    Drawable selectAllIcon;
    Drawable cutIcon;
    Drawable copyIcon;
    Drawable pasteIcon;

    /**
     * Empty until layoutRegions runs with a non-zero width, and an empty RectF contains no point,
     * so no region can be hit before then.
     */
    RectF backRect = new RectF();
    RectF selectAllRect = new RectF();
    RectF cutRect = new RectF();
    RectF copyRect = new RectF();
    RectF pasteRect = new RectF();

    /**
     * Highlight flags, set only in onDown and cleared in onTouchEvent when the pointer leaves that
     * region or the gesture ends.
     */
    boolean backPressed = false;
    boolean selectAllPressed = false;
    boolean cutPressed = false;
    boolean copyPressed = false;
    boolean pastePressed = false;

    //onTap gesture returns true if the touch event should be processed by this class otherwise false
    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            //check for action down
            float x = event.getX();
            float y = event.getY();

            // The regions do not overlap, so at most one flag is set per down; a down outside all
            // of them sets none.
            if (backRect.contains(x,y)) {
                backPressed = true;
                return true;
            }
            if (selectAllRect.contains(x,y)) {
                selectAllPressed = true;
                return true;
            }
            if (cutRect.contains(x,y)) {
                cutPressed = true;
                return true;
            }
            if (copyRect.contains(x,y)) {
                copyPressed = true;
                return true;
            }
            if (pasteRect.contains(x,y)) {
                pastePressed = true;
                return true;
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            //check for action up
            float x = event.getX();
            float y = event.getY();

            // The action is picked from the up position, not from the pressed flags, which
            // onTouchEvent has already cleared by now. The detector calls this only while it still
            // treats the gesture as a tap, so a drag past the touch slop or a long press fires
            // nothing.
            if (listener != null) {
                if (backRect.contains((int) x, (int) y)) {
                    Haptics.tap();
                    listener.onBack();
                    return true;
                }
                if (selectAllRect.contains(x, y)) {
                    Haptics.tap();
                    listener.onSelectAll();
                    return true;
                }
                if (cutRect.contains(x, y)) {
                    Haptics.tap();
                    listener.onCut();
                    return true;
                }
                if (copyRect.contains(x, y)) {
                    Haptics.tap();
                    listener.onCopy();
                    return true;
                }
                if (pasteRect.contains(x, y)) {
                    Haptics.tap();
                    listener.onPaste();
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * One callback per region; onBack serves the back region in both layout directions.
     */
    interface ActionListener {
        public void onBack();
        public void onSelectAll();
        public void onCut();
        public void onCopy();
        public void onPaste();
    }

    public CutCopyPasteBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        //gesture detector will only process onDown and onSingleTapUp events
        gestureDetector = new GestureDetector(context, new TapGestureListener());

        // All six icons load here; back and forward are both kept so onDraw can pick one by layout
        // direction.
        backIcon = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_back);
        forwardIcon = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_forward);
        selectAllIcon = AppCompatResources.getDrawable(context, R.drawable.ic_select_all);
        cutIcon = AppCompatResources.getDrawable(context, R.drawable.ic_content_cut);
        copyIcon = AppCompatResources.getDrawable(context, R.drawable.ic_content_copy);
        pasteIcon = AppCompatResources.getDrawable(context, R.drawable.ic_content_paste);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.transparentselect, null));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event){

        float x = event.getX();
        float y = event.getY();

        //allow the gesture listener to also process events that are supported
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Leaving a region ends its highlight for the rest of the gesture; moving back in
                // does not restore it, since only onDown sets the flags.
                if (backPressed && !backRect.contains(x,y))
                    backPressed = false;
                if (selectAllPressed && !selectAllRect.contains(x,y))
                    selectAllPressed = false;
                if (cutPressed && !cutRect.contains(x,y))
                    cutPressed = false;
                if (copyPressed && !copyRect.contains(x,y))
                    copyPressed = false;
                if (pastePressed && !pasteRect.contains(x,y))
                    pastePressed = false;
                gestureDetector.onTouchEvent(event);
                invalidate();

                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flags are cleared before the detector sees the up event; the tap action in
                // onSingleTapUp does not read them.
                backPressed = false;
                selectAllPressed = false;
                cutPressed = false;
                copyPressed = false;
                pastePressed = false;
                gestureDetector.onTouchEvent(event);
                invalidate();

                return true;
        }

        // Down and other actions go straight to the detector; every event returns true, so the
        // view keeps receiving the gesture even after a down that missed all regions.
        gestureDetector.onTouchEvent(event);
        invalidate();

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Regions are recomputed on every layout pass, so a change of size or layout direction
        // shows up after the next layout.
        layoutRegions();
    }

    public void layoutRegions() {

        //only layout if width has been calculated
        if (getWidth() == 0)
            return;

        //set icon bounds
        unit = (int) (getHeight() * 0.25);

        // The back icon sits one unit in from the left edge and the forward icon one unit in from
        // the right edge; onDraw draws only one of them, by layout direction.
        backIcon.setBounds(unit, unit, unit*3, unit*3);
        forwardIcon.setBounds(getWidth() - unit*3, unit, getWidth() - unit, unit*3);

        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            selectAllIcon.setBounds(getWidth() - unit * 15, unit, getWidth() - unit * 13, unit * 3);
            cutIcon.setBounds(getWidth() - unit * 11, unit, getWidth() - unit * 9, unit * 3);
            copyIcon.setBounds(getWidth() - unit * 7, unit, getWidth() - unit * 5, unit * 3);
            pasteIcon.setBounds(getWidth() - unit * 3, unit, getWidth() - unit, unit * 3);

            //the four action regions are each four units wide and end at the right edge
            int left = getWidth() - 16 * unit;

            //set rectangles
            backRect.set(0, 0, unit * 4, getHeight());
            // Example: height 48 gives unit 12; with width 400, left is 208, so select all spans
            // 208-256, cut 256-304, copy 304-352 and paste 352-400, and the select all icon at
            // 220-244 sits centred in its region.
            selectAllRect.set(left, 0, left + 4 * unit, getHeight());
            cutRect.set(left + 4 * unit, 0, left + 8 * unit, getHeight());
            copyRect.set(left + 8 * unit, 0, left + 12 * unit, getHeight());
            pasteRect.set(left + 12 * unit, 0, left + 16 * unit, getHeight());
        }
        else {
            // Mirrored layout: the back region moves to the right edge and the actions run from
            // the left in reverse order, paste first. With unit 12, paste spans 0-48 with its icon
            // at 12-36, and copy spans 48-96 with its icon at 60-84.
            backRect.set(getWidth() - unit * 4, 0, getWidth(), getHeight());
            pasteIcon.setBounds(unit, unit, unit*2 + unit, unit*3);
            copyIcon.setBounds(unit * 4 + unit, unit, unit*6 + unit, unit*3);
            cutIcon.setBounds(unit * 8 + unit, unit, unit*10 + unit, unit*3);
            selectAllIcon.setBounds(unit * 12 + unit, unit, unit*14 + unit, unit*3);
            pasteRect.set(0, 0, unit*4, getHeight());
            copyRect.set(unit*4, 0, unit*8, getHeight());
            cutRect.set(unit*8, 0, unit*12, getHeight());
            selectAllRect.set(unit*12, 0, unit*16, getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Highlights are drawn before any icon so the icons stay visible on top of them.
        if (backPressed)
            canvas.drawRect(backRect, highlightPaint);

        if (selectAllPressed)
            canvas.drawRect(selectAllRect, highlightPaint);

        if (cutPressed)
            canvas.drawRect(cutRect, highlightPaint);

        if (copyPressed)
            canvas.drawRect(copyRect, highlightPaint);

        if (pastePressed)
            canvas.drawRect(pasteRect, highlightPaint);

        // The back region shows the back arrow at the left edge in LTR and the forward arrow at
        // the right edge in RTL.
        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR)
            backIcon.draw(canvas);
        else
            forwardIcon.draw(canvas);

        selectAllIcon.draw(canvas);
        cutIcon.draw(canvas);
        copyIcon.draw(canvas);
        pasteIcon.draw(canvas);
    }

    public void setIconColors(int color) {
        // SRC_IN keeps each icon's shape and alpha but replaces its colours with the given colour;
        // forward is tinted as well, so both directions match.
        backIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        forwardIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        selectAllIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        cutIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        copyIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pasteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setCutCopyPasteListener(ActionListener listener) {
        this.listener = listener;
    }
}
