/*
 * Renders an editable block of text onto a caller's canvas. It can show a dimmed hint when the
 * text is empty, a blinking cursor, a selection highlight and drawable drag handles. Text and hint
 * each sit in a SpannableStringBuilder wrapped by a DynamicLayout, which is rebuilt when width,
 * size or alignment change; padding, handle radius and stroke widths all scale with textSize. The
 * draw methods place geometry at offsetX/offsetY plus padding, and the handle-drawing methods
 * store handle rectangles in those same local coordinates, so the hit tests only work after a
 * draw. A Handler-posted BlinkRunnable toggles the cursor alpha every blinkInterval ms and
 * notifies a BlinkListener so the host can redraw.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.Objects;

import utils.DensityUtils;
import zaltara.piechartmaker.R;

public class EditableTextLayer {

    /**
     * Layout of the real text, replaced by updateTextLayout; all caret, selection, offset and
     * hit-test geometry is read from it, even while only the hint is visible.
     */
    DynamicLayout textLayout;
    DynamicLayout hintLayout;
    TextPaint textPaint;
    TextPaint hintPaint;
    /**
     * Its alpha is toggled between 0 and 255 by BlinkRunnable; cursorStrokePaint is never blinked,
     * so draw uses it for a steady cursor when lockCursor is set.
     */
    Paint cursorPaint;
    Paint cursorStrokePaint;
    /**
     * Semi-transparent fill (alpha 140) for the selection path, drawn over the text in the text
     * color.
     */
    Paint selectionPaint;
    Paint highlightPaint;
    /**
     * Horizontal inset applied on both sides of the text, always 5% of textSize.
     */
    public float padding;
    BlinkListener listener;
    // If not NaN, then we have explicitly set a fixed width for this object
    float fixedWidth = Float.NaN;
    // If not NaN, then we have explicitly set a fixed height; this is used only to actually return to client
    float fixedHeight = Float.NaN;
    // Position of text layer within canvas, in canvas coordinates
    float offsetX = 0, offsetY = 0;
    // If 1, the cursor is moved to the far end of the layer while only the hint is shown
    int cursorMode;

    SpannableStringBuilder text = new SpannableStringBuilder("");
    SpannableStringBuilder hint = new SpannableStringBuilder("");
    float textSize = 20;
    int textColor = Color.BLACK;

    /**
     * -1 means the layer has no focus; equal start and end is a caret, and end greater than start
     * is a selection.
     */
    int selectionStart = -1;
    int selectionEnd = -1;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the layer must be
     * created on a thread that has one, and blinks run on that thread.
     */
    Handler handler = new Handler();
    BlinkRunnable blinkRunnable = new BlinkRunnable();
    long blinkInterval = 500;

    Path cursorPath = new Path();
    Path selectionPath = new Path();

    /**
     * Each drawable is mutated in setup so that setHandleColor's color filter does not spread to
     * other users of the same resource.
     */
    Drawable leftAnchor;
    Drawable rightAnchor;
    Drawable centerAnchor;
    float anchorRadius;
    public Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    /**
     * Tolerance added to both horizontal edges by isPointInside.
     */
    float touchSlop;

    /**
     * Written by the handle-drawing methods in layer-local coordinates (after offset and padding)
     * and read by the hit tests; until a handle is drawn, they keep the values from the last draw.
     */
    RectF startAnchorRect = new RectF();
    RectF endAnchorRect = new RectF();
    RectF centerAnchorRect = new RectF();
    /**
     * Record on which side of its position each handle was last drawn; getHandleXOffset turns this
     * into a drag correction.
     */
    boolean startOnLeft;
    boolean endOnRight;

    public EditableTextLayer(String initialText, float textSize, Context context) {
        setup(initialText, textSize, context);
    }


    /**
     * requireNonNull makes construction fail at once if a handle drawable cannot be loaded. Every
     * size value is derived from textSize, e.g. textSize 20 gives padding 1, stroke width 1 and
     * anchorRadius 10.
     */
    private void setup(String initialText, float textSize, Context context) {
        text.clear();
        text.append(initialText);
        this.textSize = textSize;

        // Set up selection drag handles
        leftAnchor = Objects.requireNonNull(AppCompatResources.getDrawable(context, R.drawable.ic_left_anchor)).mutate();
        rightAnchor = Objects.requireNonNull(AppCompatResources.getDrawable(context, R.drawable.ic_right_anchor)).mutate();
        centerAnchor = Objects.requireNonNull(AppCompatResources.getDrawable(context, R.drawable.ic_center_anchor)).mutate();

        // Set up text rendering
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setTextSize(textSize);
        hintPaint.setColor(textColor);
        hintPaint.setAlpha(100);

        padding = 0.05f * textSize;

        cursorPaint = new Paint();
        cursorPaint.setColor(textColor);
        cursorPaint.setStyle(Paint.Style.STROKE);
        // The int cast truncates and the minimum is 1, e.g. padding 2.7 gives a 2 px stroke.
        cursorPaint.setStrokeWidth((int)Math.max(padding, 1));

        cursorStrokePaint = new Paint();
        cursorStrokePaint.setColor(textColor);
        cursorStrokePaint.setStyle(Paint.Style.STROKE);
        cursorStrokePaint.setStrokeWidth((int)Math.max(padding, 1));

        selectionPaint = new Paint();
        selectionPaint.setColor(textColor);
        selectionPaint.setAlpha(140);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(context.getResources().getColor(R.color.transparentfocus));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeWidth(DensityUtils.dpToPx(2.0f));

        anchorRadius = textSize * 0.5f;
        // Both layouts must exist before draw, getLayoutWidth or any geometry query is used.
        updateTextLayout();
        updateHintLayout();
    }

    /**
     * With no fixed width, the layout is as wide as the text's widest line, rounded up, so it
     * never wraps; a fixed width makes DynamicLayout wrap at that width.
     */
    private void updateTextLayout() {
        int width;
        if (Float.isNaN(fixedWidth))
            width = (int) Math.ceil(DynamicLayout.getDesiredWidth(text, textPaint));
        else
            width = (int) fixedWidth;
        textLayout = new DynamicLayout(text, textPaint, width, alignment, 1.0f, 0.0f, false);
    }


    /**
     * Any pending blink is cancelled first so that only one blink chain runs. For a caret, the
     * cursor is forced fully opaque and the timer restarts, so a moved cursor stays visible for a
     * full interval; a selection or -1 leaves blinking stopped.
     */
    public void setSelection(int selectionStart, int selectionEnd) {
        handler.removeCallbacks(blinkRunnable);
        // Flash on cursor move
        if (selectionStart >= 0 && selectionEnd == selectionStart) {
            cursorPaint.setColor(textColor);
            cursorPaint.setAlpha(255);
            cursorStrokePaint.setColor(textColor);
            handler.postDelayed(blinkRunnable, blinkInterval);
        }
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    public void setCursorMode(int mode) { cursorMode = mode; }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public void setHandleColor(int color) {
        leftAnchor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        rightAnchor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        centerAnchor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * DynamicLayout reflows as the builder is edited, so only the natural-width case needs a new
     * layout sized to the new text.
     */
    public void setText(String val) {
        text.clear();
        text.append(val);
        if (Float.isNaN(fixedWidth))
            updateTextLayout();
    }

    public void setListener(BlinkListener listener) {
        this.listener = listener;
    }

    /**
     * The cursor keeps its current alpha so that a color change during the hidden blink phase does
     * not reveal it; the hint and selection alphas are set again because setColor overwrites
     * alpha.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        hintPaint.setColor(textColor);
        hintPaint.setAlpha(100);
        int alpha = cursorPaint.getAlpha();
        cursorPaint.setColor(textColor);
        cursorPaint.setAlpha(alpha);
        cursorStrokePaint.setColor(textColor);
        selectionPaint.setColor(textColor);
        selectionPaint.setAlpha(140);
    }

    /**
     * Recomputes every size-derived value as setup does, then rebuilds both layouts for the new
     * font metrics.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        padding = 0.05f * textSize;
        cursorPaint.setStrokeWidth((int)Math.max(padding, 1));
        cursorStrokePaint.setStrokeWidth((int)Math.max(padding, 1));
        hintPaint.setTextSize(textSize);
        anchorRadius = textSize * 0.5f;
        updateTextLayout();
        updateHintLayout();
    }

    /**
     * NaN never equals any value, so the first call always rebuilds; later calls with the same
     * width do nothing.
     */
    public void setFixedWidth(int fixedWidth) {
        if (this.fixedWidth != fixedWidth)
        {
            this.fixedWidth = fixedWidth;
            updateTextLayout();
            updateHintLayout();
        }
    }

    /**
     * Keeps the caret's x position and finds the nearest offset on the next line; on the last line
     * it returns the caret unchanged. Only selectionStart is used.
     */
    public int getOffsetBelow() {
        int iLin = textLayout.getLineForOffset(selectionStart);
        if (iLin + 1 >= textLayout.getLineCount())
            return selectionStart;

        float x = textLayout.getPrimaryHorizontal(selectionStart);
        return textLayout.getOffsetForHorizontal(iLin + 1, x);
    }

    /**
     * Mirror of getOffsetBelow for the previous line; on the first line it returns the caret
     * unchanged.
     */
    public int getOffsetAbove() {
        int iLin = textLayout.getLineForOffset(selectionStart);
        if (iLin <= 0)
            return selectionStart;

        float x = textLayout.getPrimaryHorizontal(selectionStart);
        return textLayout.getOffsetForHorizontal(iLin - 1, x);
    }


    /**
     * Scaling comes before translating, so offsetX/offsetY are in unscaled layer units.
     */
    public void draw(Canvas canvas, float scale, boolean lockCursor, boolean showFocus) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(offsetX, offsetY);
        if (selectionStart >= 0 && showFocus)
        {
            // The focus frame is drawn before clipping; the clip then keeps the text and cursor
            // inside the layout box.
            canvas.drawRect(0, 0, getLayoutWidth(), getLayoutHeight(), highlightPaint);
        }
        canvas.clipRect(0, 0, getLayoutWidth(), getLayoutHeight());

        canvas.translate(padding, 0);
        // When the text is empty, the hint is drawn instead; the caret at offset 0 still comes
        // from the empty textLayout.
        if (text.length() == 0 && hint.length() > 0) {
            hintLayout.draw(canvas);
            if (selectionStart == 0) {
                canvas.save();
                if (cursorMode == 1)
                    canvas.translate(getLayoutWidth() - 3 * padding, 0);
                textLayout.getCursorPath(selectionStart, cursorPath, null);
                // The "cursor" shows insertion point; when empty, this is zero by definition
                textLayout.draw(canvas, cursorPath, lockCursor ? cursorStrokePaint : cursorPaint, 0);
                canvas.restore();
            }

        }
        else {
            // The path variants of draw paint the text together with the caret or selection path,
            // so each focused case also renders the text.
            if (selectionStart >= 0 && selectionStart == selectionEnd) {
                // Draw a cursor at the specified position
                textLayout.getCursorPath(selectionStart, cursorPath, null);
                textLayout.draw(canvas, cursorPath, lockCursor ? cursorStrokePaint : cursorPaint, 0);
            }
            if (selectionStart >= 0 && selectionEnd > selectionStart) {
                // Draw a selection at the specified positions
                textLayout.getSelectionPath(selectionStart, selectionEnd, selectionPath);
                textLayout.draw(canvas, selectionPath, selectionPaint, 0);
            }

            // Without focus the text is drawn on its own.
            if (selectionStart < 0)
                textLayout.draw(canvas);
        }


        canvas.restore();
    }

    /**
     * Repeats draw's translation, without its scale, so that centerAnchorRect is stored in the
     * local coordinates that isCenterHandleHit expects.
     */
    public void drawCursorHandle(Canvas canvas) {
        if (selectionStart >= 0 && selectionStart == selectionEnd) {
            // Show a drag handle at the cursor
            canvas.save();
            canvas.translate((offsetX + padding), offsetY);
            if (text.length() == 0 && hint.length() > 0 && cursorMode == 1)
                canvas.translate(getLayoutWidth() - 3 * padding, 0);

            float cursorX = textLayout.getPrimaryHorizontal(selectionStart);
            int lineNumber = textLayout.getLineForOffset(selectionStart);
            float lineBottom = textLayout.getLineBottom(lineNumber);
            // Place the center handle horizontally centered on the cursor, just below its line.
            centerAnchorRect.set(cursorX - anchorRadius, lineBottom, cursorX + anchorRadius, lineBottom + anchorRadius * 2);
            centerAnchor.setBounds((int)centerAnchorRect.left, (int)centerAnchorRect.top, (int)centerAnchorRect.right, (int)centerAnchorRect.bottom);
            centerAnchor.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Both handles sit just below their line. By default the start handle hangs left of its
     * position and the end handle right; either flag, or an RTL character at that offset, swaps
     * the side.
     */
    public void drawSelectionHandles(Canvas canvas, boolean selectionHandleFlip) {
        if (selectionStart >= 0 && selectionEnd >= 0) {
            // Show the drag handles at the start and end of the selection
            canvas.save();
            canvas.translate(offsetX + padding, offsetY);
            if (text.length() == 0 && hint.length() > 0 && cursorMode == 1)
                canvas.translate(getLayoutWidth() - 3 * padding, 0);

            float startX = textLayout.getPrimaryHorizontal(selectionStart);
            int startLine = textLayout.getLineForOffset(selectionStart);
            float startLineBottom = textLayout.getLineBottom(startLine);

            float endX = textLayout.getPrimaryHorizontal(selectionEnd);
            int endLine = textLayout.getLineForOffset(selectionEnd);
            float endLineBottom = textLayout.getLineBottom(endLine);


            // XOR: a flip combined with an RTL character cancels out, leaving the default side.
            if (selectionHandleFlip ^ textLayout.isRtlCharAt(selectionStart)) {
                startOnLeft = false;
                startAnchorRect.set(startX, startLineBottom, startX + anchorRadius * 2, startLineBottom + anchorRadius * 2);
                // The same drawables may serve both handles, so bounds are set right before each
                // draw.
                rightAnchor.setBounds((int) startAnchorRect.left, (int) startAnchorRect.top, (int) startAnchorRect.right, (int) startAnchorRect.bottom);
                rightAnchor.draw(canvas);
            } else {
                startOnLeft = true;
                startAnchorRect.set(startX - anchorRadius * 2, startLineBottom, startX, startLineBottom + anchorRadius * 2);
                leftAnchor.setBounds((int) startAnchorRect.left, (int) startAnchorRect.top, (int) startAnchorRect.right, (int) startAnchorRect.bottom);
                leftAnchor.draw(canvas);
            }

            if (selectionHandleFlip ^ textLayout.isRtlCharAt(selectionEnd)) {
                endOnRight = false;
                endAnchorRect.set(endX - anchorRadius * 2, endLineBottom, endX, endLineBottom + anchorRadius * 2);
                leftAnchor.setBounds((int) endAnchorRect.left, (int) endAnchorRect.top, (int) endAnchorRect.right, (int) endAnchorRect.bottom);
                leftAnchor.draw(canvas);
            } else {
                endOnRight = true;
                endAnchorRect.set(endX, endLineBottom, endX + anchorRadius * 2, endLineBottom + anchorRadius * 2);
                rightAnchor.setBounds((int) endAnchorRect.left, (int) endAnchorRect.top, (int) endAnchorRect.right, (int) endAnchorRect.bottom);
                rightAnchor.draw(canvas);
            }

            canvas.restore();
        }
    }

    /**
     * On a single line, it picks the offset with the smaller x, e.g. in RTL text with start at x
     * 80 and end at x 20 it returns selEnd. Across lines it follows the start line's paragraph
     * direction.
     */
    public int getLeftSelectionEdge(int selStart, int selEnd) {
        int line = textLayout.getLineForOffset(selStart);
        if (line == textLayout.getLineForOffset(selEnd)) {
            float startX = textLayout.getPrimaryHorizontal(selStart);
            float endX = textLayout.getPrimaryHorizontal(selEnd);
            if (startX < endX)
                return selStart;
            return selEnd;
        }
        if (textLayout.getParagraphDirection(line) == Layout.DIR_LEFT_TO_RIGHT)
            return selStart;
        return selEnd;
    }

    /**
     * Mirror of getLeftSelectionEdge, returning the offset that is visually further right.
     */
    public int getRightSelectionEdge(int selStart, int selEnd) {
        int line = textLayout.getLineForOffset(selStart);
        if (line == textLayout.getLineForOffset(selEnd)) {
            float startX = textLayout.getPrimaryHorizontal(selStart);
            float endX = textLayout.getPrimaryHorizontal(selEnd);
            if (startX > endX)
                return selStart;
            return selEnd;
        }
        if (textLayout.getParagraphDirection(line) == Layout.DIR_LEFT_TO_RIGHT)
            return selEnd;
        return selStart;
    }

    /**
     * The offset is clamped to [0, text length]; the result is in canvas coordinates at the bottom
     * of the offset's line, where handles hang.
     */
    public void getCursorCoords(int offset, float[] xy) {
        offset = Math.max(Math.min(offset, text.length()), 0);
        xy[0] = offsetX + padding + textLayout.getPrimaryHorizontal(offset);
        xy[1] = offsetY + textLayout.getLineBottom(textLayout.getLineForOffset(offset));
    }

    /**
     * NaN fixedHeight means the layout's own height is used.
     */
    public float getLayoutHeight() {
        if (Float.isNaN(fixedHeight))
            return textLayout.getHeight();
        return fixedHeight;
    }

    /**
     * Tests against the rectangle from the last drawCursorHandle call.
     */
    public boolean isCenterHandleHit(float x, float y) {
        x -= offsetX + padding;
        y -= offsetY;
        return centerAnchorRect.contains(x, y);
    }

    /**
     * Returns 0 for the start handle, 1 for the end handle and -1 for neither; if they overlap,
     * the start handle wins.
     */
    public int getHandleAt(float x, float y) {
        x -= offsetX + padding;
        y -= offsetY;
        if (startAnchorRect.contains(x, y))
            return 0;
        if (endAnchorRect.contains(x, y))
            return 1;
        return -1;
    }

    /**
     * Returns +textSize for a handle drawn left of its position and -textSize for one drawn right,
     * e.g. a start handle on the left gives +textSize.
     */
    public float getHandleXOffset(int handle) {
        if (handle == 0) {
            if (startOnLeft)
                return textSize;
        }
        else {
            if (!endOnRight)
                return textSize;
        }
        return -textSize;
    }

    public String getText() {
        return text.toString();
    }

    public int getTextLength() {
        return text.length();
    }

    public float getTextSizeValue() {
        return textSize;
    }

    public float getLayoutWidth() {
        // The width of whichever layout is visible plus padding on both sides, e.g. a hint 100
        // wide with padding 1 gives 102.
        return (text.length() > 0 || hint.length() == 0 ? textLayout : hintLayout).getWidth() + 2 * padding;
    }

    /**
     * Same sizing rule as updateTextLayout, applied to the hint.
     */
    public void updateHintLayout() {
        int width;
        if (Float.isNaN(fixedWidth))
            width = (int) Math.ceil(DynamicLayout.getDesiredWidth(hint, hintPaint));
        else
            width = (int) fixedWidth;

        hintLayout = new DynamicLayout(hint, hintPaint, width, alignment, 1.0f, 0.0f, false);
    }

    public int getPreviousOffset(int offset) {
        return textLayout.getOffsetToLeftOf(offset);
    }

    public int getNextOffset(int offset) {
        return textLayout.getOffsetToRightOf(offset);
    }

    /**
     * Converts to layout coordinates, picks the line under y and then the nearest offset to x on
     * that line.
     */
    public int getOffsetAtPoint(float x, float y) {
        x -= offsetX + padding;
        y -= offsetY;
        int line = textLayout.getLineForVertical((int)y);
        return textLayout.getOffsetForHorizontal(line, x);
    }

    /**
     * Restarts blinking from a visible cursor without checking for a caret or resetting its color.
     */
    public void resetBlink() {
        handler.removeCallbacks(blinkRunnable);
        cursorPaint.setAlpha(255);
        handler.postDelayed(blinkRunnable, blinkInterval);
    }

    public boolean isPointInside(float x, float y) {
        x -= offsetX;
        y -= offsetY;
        // Horizontal tolerance is touchSlop on each side, while the vertical test is strict; the
        // box already includes padding, so padding is not subtracted here.
        return x > -touchSlop && x < getLayoutWidth() + touchSlop
                && y > 0 && y < getLayoutHeight();
    }

    public void setAlignment(int alignment) {
        // 0 maps to normal, 2 to opposite, and any other value to center.
        switch (alignment) {
            case 0: this.alignment = Layout.Alignment.ALIGN_NORMAL; break;
            case 2: this.alignment = Layout.Alignment.ALIGN_OPPOSITE; break;
            default: this.alignment = Layout.Alignment.ALIGN_CENTER; break;
        }
        updateTextLayout();
        updateHintLayout();
    }

    /**
     * Same rebuild rule as setText, applied to the hint.
     */
    public void setHint(String val) {
        hint.clear();
        hint.append(val);
        if (Float.isNaN(fixedWidth))
            updateHintLayout();
    }

    /**
     * Toggles the cursor between hidden and fully opaque, notifies the listener, then reposts
     * itself, so the chain runs until removeCallbacks cancels it.
     */
    public class BlinkRunnable implements Runnable {

        @Override
        public void run() {
            cursorPaint.setAlpha(cursorPaint.getAlpha() == 0 ? 255 : 0);
            if (listener != null)
                listener.onBlink();
            handler.postDelayed(blinkRunnable, blinkInterval);
        }
    }

    /**
     * Called on the Handler's thread after each alpha toggle, so the host can invalidate its view.
     */
    public interface BlinkListener {
        void onBlink();
    }


}
