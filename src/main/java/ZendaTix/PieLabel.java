/*
 * An editable text label drawn on a canvas, with square handles around its box to move it, resize
 * it, rotate it, change its text size, open text editing, or close it. The box sits at an origin
 * point with a rotation in degrees. Every hit test turns screen points into the label's unrotated
 * local frame through toLocal, and layoutRects places the handle rectangles in that frame. Touch
 * input runs onTouchDown, then dragTo, then endDrag. Keyboard input moves activeHandle with
 * nextHandle and previousHandle and applies it through the move and performHandleAction methods.
 * State is saved either as a line-based text block (write and readFrom) or as indexed
 * SharedPreferences keys (save and fromPreferences).
 */
package ZendaTix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import androidx.appcompat.content.res.AppCompatResources;
import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;
import zaltara.piechartmaker.R;

public class PieLabel {
    /**
     * Handle rectangles in the local frame, relative to the origin and before rotation;
     * layoutRects rebuilds them from width, height and handleSize, so it must run after any of
     * those or leftToRight changes.
     */
    RectF moveRect;
    RectF resizeRect;
    RectF closeRect;
    RectF textRect;
    RectF increaseRect;
    RectF decreaseRect;
    RectF rotateRect;

    /**
     * Box size in pixels; clampSize keeps each side at least two handle sizes.
     */
    float width;
    float height;
    /**
     * Rotation pivot and canvas translation; in left-to-right layout it is the box's top-left
     * corner, in right-to-left its top-right corner, with the box spanning negative local x.
     */
    float originX;
    float originY;

    /**
     * Both strings are rebuilt on every draw from rotation and textSize.
     */
    String angleText;
    /**
     * Text size in dp, converted with dpToPx when applied; the size buttons keep it within 1..50
     * when they change it.
     */
    int textSize;
    String sizeText;

    /**
     * Side length of each square handle, taken from a dimension resource.
     */
    final float handleSize;

    EditableTextLayer labelContent;
    /**
     * Font size chosen by TextFit for the two-character sample "55" within 90% of a handle side;
     * used for the size and angle readouts.
     */
    float numberTextSize;

    boolean leftToRight;
    /**
     * Degrees, kept within -90..90 by clampRotation; draw and rotationMatrix both use the value
     * truncated to an int.
     */
    float rotation;

    Drawable moveIcon;
    Drawable resizeIcon;
    Drawable closeIcon;
    Drawable increaseIcon;
    Drawable decreaseIcon;
    Drawable rotateIcon;
    Paint borderPaint;
    Paint textPaint;
    Paint numberPaint;
    Paint focusPaint;
    Paint highlightPaint;

    // Handle ids used by mode and activeHandle: 0 move, 1 close, 2 text size up,
    // 3 text size down, 4 text handle, 5 rotate, 6 resize; -1 means none.
    int mode = -1;

    /**
     * Last pointer position; dragTo takes each move delta from it and then overwrites it.
     */
    float touchX;
    float touchY;
    /**
     * Angle in radians of the last pointer position about the origin, used to turn pointer sweep
     * into rotation.
     */
    float dragStartAngle;

    /**
     * Posts repeatRunnable while a size button is held.
     */
    Handler handler;
    Runnable repeatRunnable;

    LabelListener listener;

    /**
     * Scratch outputs of toLocal and mapDelta; each call overwrites them, so callers read them
     * right after the call.
     */
    float[] localPoint = new float[2];
    float[] localDelta = new float[2];

    /**
     * Rotates by -rotation, the inverse of the canvas rotation in draw, so it maps screen offsets
     * into the local frame.
     */
    Matrix rotationMatrix = new Matrix();
    Rect boundsRect = new Rect();
    /**
     * Keyboard-focused handle, using the same ids as mode.
     */
    int activeHandle = -1;


    /**
     * Builds the label from left-edge coordinates (the form write and save produce) and converts
     * them to the internal origin for the current layout direction.
     */
    public PieLabel(float width, float height, Context context, String text,
                    float x, float y, int color, int size, float angle) {
        moveRect = new RectF();
        resizeRect = new RectF();
        closeRect = new RectF();
        textRect = new RectF();
        increaseRect = new RectF();
        decreaseRect = new RectF();
        rotateRect = new RectF();
        handler = new Handler();

        leftToRight = context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;

        rotation = angle;
        // Clamping first keeps the matrix consistent with the stored angle; for example, 120
        // becomes 90 and the matrix rotates by -90.
        clampRotation();
        rotationMatrix.setRotate((int)-rotation);

        handleSize = context.getResources()
                .getDimensionPixelSize(R.dimen.selector_box_size);
        textSize = size;
        labelContent = new EditableTextLayer(text, DensityUtils.dpToPx(size), context);
        labelContent.setTextColor(color);

        this.width = width;
        this.height = height;
        // Zero sizes, the defaults in readFrom and fromPreferences, grow here to 2 * handleSize.
        clampSize();

        // In right-to-left layout the origin moves along the rotated baseline by the text's layout
        // width. For example, with x 50, layout width 100 and rotation 0, originX becomes 150; at
        // rotation 90, originY becomes y + 100 instead.
        if (leftToRight) {
            originX = x;
            originY = y;
        } else {
            originX = (float)(x + labelContent.getLayoutWidth()
                    * Math.cos(rotation * Math.PI / 180.0));
            originY = (float)(y + labelContent.getLayoutWidth()
                    * Math.sin(rotation * Math.PI / 180.0));
        }

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(DensityUtils.dpToPx(.5f));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.DKGRAY);
        highlightPaint.setAlpha(150);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(color);

        numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        numberPaint.setColor(Color.DKGRAY);
        numberTextSize = TextFit.fitTextSize("55", numberPaint, handleSize * 0.9f);
        numberPaint.setTextSize(numberTextSize);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(
                context.getResources().getColor(R.color.transparentfocus));

        moveIcon = AppCompatResources.getDrawable(context, R.drawable.ic_move);
        closeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_close);
        resizeIcon = AppCompatResources.getDrawable(context, R.drawable.ic_size_image);
        increaseIcon = AppCompatResources.getDrawable(context, R.drawable.ic_size_up);
        decreaseIcon = AppCompatResources.getDrawable(context, R.drawable.ic_size_down);
        rotateIcon = AppCompatResources.getDrawable(context, R.drawable.ic_rotate);

        // Tints every icon dark gray regardless of the icon's own colors.
        moveIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        closeIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        resizeIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        increaseIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        decreaseIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        rotateIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);

        // All icons share bounds at (0,0); draw translates the canvas to each handle before
        // drawing its icon.
        boundsRect.set(0, 0, Math.round(handleSize), Math.round(handleSize));
        moveIcon.setBounds(boundsRect);
        closeIcon.setBounds(boundsRect);
        resizeIcon.setBounds(boundsRect);
        increaseIcon.setBounds(boundsRect);
        decreaseIcon.setBounds(boundsRect);
        rotateIcon.setBounds(boundsRect);

        // Shifts the text left by its own width so it ends at the origin, matching the box that
        // extends to negative x.
        if (!leftToRight) {
            labelContent.setOffset(-labelContent.getLayoutWidth(), 0f);
        }

        layoutRects();

        // Repeats the held size change every 100 ms for as long as mode stays 2 or 3. onTouchDown
        // posts the first run after 500 ms. Repeating stops through endDrag, through dragTo when
        // the finger leaves the button, or through setSelection with a negative start.
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (mode == 2) {
                    increaseTextSize();
                    if (listener != null) listener.onRepeat();
                    handler.postDelayed(repeatRunnable, 100);
                }

                if (mode == 3) {
                    decreaseTextSize();
                    if (listener != null) listener.onRepeat();
                    handler.postDelayed(repeatRunnable, 100);
                }
            }
        };
    }

    /**
     * Places the handles outside the box: move at the top-outer corner, close at the opposite top
     * corner, text and resize at the bottom corners, size up and down stacked at mid-height on the
     * origin side, and rotate centered below the box. Right-to-left layout mirrors x. For example,
     * LTR with w = h = 100 and s = 40 gives increaseRect (-40,10,0,50), decreaseRect (-40,50,0,90)
     * and rotateRect (30,100,70,140).
     */
    private void layoutRects() {
        float w = width, h = height, s = handleSize;

        if (leftToRight) {
            moveRect.set(-s, -s, 0, 0);
            closeRect.set(w, -s, w + s, 0);
            textRect.set(-s, h, 0, h + s);
            resizeRect.set(w, h, w + s, h + s);
            increaseRect.set(-s, (h * 0.5f) - s, 0, h * 0.5f);
            decreaseRect.set(-s, h * 0.5f, 0, (h * 0.5f) + s);
            rotateRect.set((w-s)*0.5f, h, (w+s)*0.5f, h + s);
        } else {
            moveRect.set(0, -s, s, 0);
            closeRect.set(-w - s, -s, -w, 0);
            textRect.set(0, h, s, h + s);
            resizeRect.set(-w - s, h, -w, h + s);
            increaseRect.set(0, (h * 0.5f) - s, s, h * 0.5f);
            decreaseRect.set(0, h * 0.5f, s, (h * 0.5f) + s);
            rotateRect.set((-w-s)*0.5f, h, (-w+s)*0.5f, h + s);
        }
    }

    /**
     * Makes an empty label with a square box of two handle sizes, centered on the given point.
     */
    public static PieLabel createDefault(Context context, float startX, float startY) {
        float size = context.getResources().getDimensionPixelSize(R.dimen.selector_box_size);
        float labelWidth = size*2f;
        float labelHeight = size*2f;
        boolean leftToRight = context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
        // The horizontal shift goes opposite ways because the origin is the box's left edge in LTR
        // and its right edge in RTL; for example, with a 96 px box and startX 200, x becomes 152
        // or 248.
        if (leftToRight) {
            startX = startX - 0.5f*labelWidth;
        } else {
            startX = startX + 0.5f*labelWidth;
        }
        startY = startY - 0.5f*labelHeight;
        int color = PieChartSettings.getInstance().pieTextColor;
        int textSize = context.getResources().getInteger(R.integer.pieLableSize);
        return new PieLabel(labelWidth, labelHeight, context, "",
                startX, startY, color, textSize, 0f);
    }

    /**
     * Reads key lines, each followed by its value line, until an end_label line; keys that are not
     * listed leave their defaults in place. Reading begins at the first key line, so the label
     * line that write prints first is not consumed here. The input must contain end_label, and
     * malformed numbers throw NumberFormatException.
     */
    public static PieLabel readFrom(BufferedReader reader, Context context) throws IOException {
        float width = 0;
        float height = 0;
        float x = 20;
        float y = 20;
        String text = "";
        int color = Color.BLACK;
        int size = 10;
        float angle = 0;
        while (true) {
            String s = reader.readLine();
            if (s.equals("end_label")) break;
            switch (s) {
                case "width":
                    width = Float.parseFloat(reader.readLine());
                    break;
                case "height":
                    height = Float.parseFloat(reader.readLine());
                    break;
                case "x_pos":
                    x = Float.parseFloat(reader.readLine());
                    break;
                case "y_pos":
                    y = Float.parseFloat(reader.readLine());
                    break;
                // Text can span several lines: the first line is taken as is, and later lines are
                // joined with newlines up to end_text. For example, the lines "a", "b", end_text
                // give "a\nb", and an empty line followed by end_text gives "".
                case "text":
                    s = reader.readLine();
                    while (true) {
                        String nextLine = reader.readLine();
                        if (nextLine.equals("end_text")) break;
                        s += "\n" + nextLine;
                    }
                    text = s;
                    break;
                case "text_color":
                    color = Integer.parseInt(reader.readLine());
                    break;
                case "text_size":
                   size = Integer.parseInt(reader.readLine());
                    break;
                case "rotation_angle":
                    angle = Float.parseFloat(reader.readLine());
                    break;
            }
        }
        return new PieLabel(width, height, context, text, x, y, color, size, angle);
    }

    /**
     * Writes the block readFrom parses, headed by a label line.
     */
    public void write(PrintWriter writer) {
        writer.println("label");
        writer.println("width");
        writer.println(width);
        writer.println("height");
        writer.println(height);
        float alignedX;
        float alignedY;
        // Converts an RTL origin back to the left edge, reversing the constructor's shift, so that
        // readFrom rebuilds the same origin.
        if (leftToRight) {
            alignedX = originX;
            alignedY = originY;
        } else {
            alignedX = (float) (originX - labelContent.getLayoutWidth()
                    * Math.cos(rotation * Math.PI / 180.0));
            alignedY = (float) (originY - labelContent.getLayoutWidth()
                    * Math.sin(rotation * Math.PI / 180.0));
        }
        writer.println("x_pos");
        writer.println(alignedX);
        writer.println("y_pos");
        writer.println(alignedY);
        writer.println("text");
        writer.println(labelContent.getText());
        writer.println("end_text");
        writer.println("text_color");
        writer.println(labelContent.textColor);
        writer.println("text_size");
        writer.println(textSize);
        writer.println("rotation_angle");
        writer.println(rotation);
        writer.println("end_label");
    }

    /**
     * Keys carry the label index as a suffix; the defaults match those in readFrom.
     */
    public static PieLabel fromPreferences(SharedPreferences config, int index, Context context) {
        float width = config.getFloat("pieLabelWidth" + index, 0);
        float height = config.getFloat("pieLabelHeight" + index, 0);
        float x = config.getFloat("pieLabelxPos" + index, 20);
        float y = config.getFloat("pieLabelyPos" + index, 20);
        String text = config.getString("pieLabelText" + index, "");
        int color = config.getInt("pieLabelTextColor" + index, Color.BLACK);
        int textSize = config.getInt("pieLabelTextSize" + index, 10);
        float angle = config.getFloat("rotationAngle" + index, 0);
        return new PieLabel(width, height, context, text, x, y,
                color, textSize, angle);
    }

    /**
     * Stores the same fields as write under the keys fromPreferences reads, with the same
     * left-edge conversion for RTL.
     */
    public void save(SharedPreferences.Editor editor, int index) {
        editor.putFloat("pieLabelWidth" + index, width);
        editor.putFloat("pieLabelHeight" + index, height);
        float alignedX;
        float alignedY;
        if (leftToRight) {
            alignedX = originX;
            alignedY = originY;
        } else {
            alignedX = (float)(originX - labelContent.getLayoutWidth()
                    * Math.cos(rotation * Math.PI / 180.0));
            alignedY = (float)(originY - labelContent.getLayoutWidth()
                    * Math.sin(rotation * Math.PI / 180.0));
        }
        editor.putFloat("pieLabelxPos" + index, alignedX);
        editor.putFloat("pieLabelyPos" + index, alignedY);
        editor.putString("pieLabelText" + index, getText());
        editor.putInt("pieLabelTextColor" + index, labelContent.textColor);
        editor.putInt("pieLabelTextSize" + index, textSize);
        editor.putFloat("rotationAngle" + index, rotation);
    }

    /**
     * An empty label is hit-tested against its box, with edges excluded. Once it has text, the
     * test is delegated to the text layer in local coordinates.
     */
    public boolean containsPoint(float x, float y) {
        toLocal(x, y);
        float lx = localPoint[0];
        float ly = localPoint[1];
        if (labelContent.getTextLength() == 0) {
            if (leftToRight) {
                return lx > 0 && lx < width && ly > 0 && ly < height;
            } else {
                return lx > -width && lx < 0 && ly > 0 && ly < height;
            }
        } else {
            return labelContent.isPointInside(lx, ly);
        }
    }

    /**
     * Keyboard nudge: moves the box when the move handle is focused and shrinks the height when
     * the resize handle is focused; every other handle returns without relayout.
     */
    public void moveUp(float yDistance) {
        switch (activeHandle) {
            case 0:
                originY -= yDistance;
                break;
            case 6:
                height -= yDistance;
                clampSize();
                break;
            default:
                return;
        }
        layoutRects();
    }

    public void moveDown(float yDistance) {
        switch (activeHandle) {
            case 0:
                originY += yDistance;
                break;
            case 6:
                height += yDistance;
                clampSize();
                break;
            default:
                return;
        }
        layoutRects();
    }

    /**
     * In RTL the box grows leftward, so moving left widens it. For the rotate handle, moving left
     * raises the angle by the distance. It returns before layoutRects because the handle
     * rectangles do not depend on rotation.
     */
    public void moveLeft(float xDistance) {
        switch (activeHandle) {
            case 0:
                originX -= xDistance;
                break;
            case 6:
                width = leftToRight? width - xDistance : width + xDistance;
                clampSize();
                break;
            case 5:
                rotation += xDistance;
                clampRotation();
                rotationMatrix.setRotate((int)-rotation);
                return;
            default:
                return;
        }
        layoutRects();
    }

    /**
     * Mirror of moveLeft: widens in LTR and lowers the angle for the rotate handle.
     */
    public void moveRight(float xDistance) {
        switch (activeHandle) {
            case 0:
                originX += xDistance;
                break;
            case 6:
                width = leftToRight? width + xDistance : width - xDistance;
                clampSize();
                break;
            case 5:
                rotation -= xDistance;
                clampRotation();
                rotationMatrix.setRotate((int)-rotation);
                return;
            default:
                return;
        }
        layoutRects();
    }

    /**
     * Subtracts the origin and then undoes the rotation. For example, at rotation 90 a screen
     * offset of (0,10) maps to local (10,0), which draw's +90 canvas rotation sends back to
     * (0,10).
     */
    public void toLocal(float x, float y) {
        float dx = x - originX;
        float dy = y - originY;
        localPoint[0] = dx;
        localPoint[1] = dy;
        rotationMatrix.mapPoints(localPoint);
    }

    /**
     * Same rotation as toLocal but without the origin, for mapping movement vectors rather than
     * points.
     */
    public void mapDelta(float x, float y) {
        localDelta[0] = x;
        localDelta[1] = y;
        rotationMatrix.mapPoints(localDelta);
    }

    /**
     * Callbacks fired by endDrag and performHandleAction, and by each repeated size step.
     */
    public interface LabelListener {
        void onClose();
        void onTextTap();
        void onRepeat();
    }

    /**
     * Close and text taps fire only if mode is still 1 or 4 at release; dragTo clears mode once
     * the finger leaves that handle, which cancels the tap.
     */
    public void endDrag() {
        handler.removeCallbacks(repeatRunnable);
        if (mode == 1 && listener != null) {
            Haptics.tap();
            listener.onClose();
        }
        if (mode == 4 && listener != null) {
            Haptics.tap();
            listener.onTextTap();
        }
        mode = -1;
    }

    public void clearActiveHandle() {
        activeHandle = -1;
    }

    /**
     * Steps focus backward through -1, 6, 5 … 0, -1; from -1 it wraps to the resize handle.
     */
    public void previousHandle() {
        if (activeHandle == -1) {
            activeHandle = 6;
        } else {
            activeHandle--;
        }
    }

    /**
     * Steps focus forward through 0..6 and then -1, returning the new id so the caller can tell
     * when focus has left the handles.
     */
    public int nextHandle() {
        activeHandle++;
        if (activeHandle > 6) activeHandle = -1;
        return activeHandle;
    }

    /**
     * Acts on the button handles 1–4; move, rotate and resize use the move methods instead. Unlike
     * endDrag, listener is used without a null check, so it must be set before cases 1 or 4 run.
     */
    public void performHandleAction() {
        switch (activeHandle) {
            case 1:
                Haptics.tap();
                listener.onClose();
                break;
            case 2:
                increaseTextSize();
                break;
            case 3:
                decreaseTextSize();
                break;
            case 4:
                Haptics.tap();
                listener.onTextTap();
                break;
        }
    }

    /**
     * These offset and selection queries pass straight through to the text layer, in its own
     * coordinates.
     */
    public int getOffsetBelow() {
        return labelContent.getOffsetBelow();
    }

    public int getOffsetAbove() {
        return labelContent.getOffsetAbove();
    }

    public int getPreviousOffset(int offset) {
        return labelContent.getPreviousOffset(offset);
    }

    public int getNextOffset(int offset) {
        return labelContent.getNextOffset(offset);
    }

    public int getLeftSelectionEdge(int selStart, int selEnd) {
        return labelContent.getLeftSelectionEdge(selStart, selEnd);
    }

    public int getRightSelectionEdge(int selStart, int selEnd) {
        return labelContent.getRightSelectionEdge(selStart, selEnd);
    }

    public void resetBlink() {
        labelContent.resetBlink();
    }

    public void setBlinkListener(EditableTextLayer.BlinkListener l) {
        labelContent.setListener(l);
    }

    /**
     * Text changes alter the layout width, so the RTL offset is reapplied; the origin stays put,
     * keeping the right edge fixed.
     */
    public void setText(String text) {
        labelContent.setText(text);
        if (!leftToRight) {
            labelContent.setOffset(-labelContent.getLayoutWidth(), 0f);
        }
    }

    /**
     * The haptic tap comes before the limit check, so it still fires at 50. The RTL offset is
     * refreshed because the layout width changes with the size.
     */
    public void increaseTextSize() {
        Haptics.tap();
        if (textSize >= 50) return;
        textSize++;
        labelContent.setTextSize(DensityUtils.dpToPx(textSize));
        if (!leftToRight) {
            labelContent.setOffset(-labelContent.getLayoutWidth(), 0f);
        }
    }

    public void decreaseTextSize() {
        Haptics.tap();
        if (textSize <= 1) return;
        textSize--;
        labelContent.setTextSize(DensityUtils.dpToPx(textSize));
        if (!leftToRight) {
            labelContent.setOffset(-labelContent.getLayoutWidth(), 0f);
        }
    }

    /**
     * textPaint is updated as well because draw fills the text handle with it as a color swatch
     * and getTextColor reads it.
     */
    public void setTextColor(int newColor) {
        labelContent.setTextColor(newColor);
        textPaint.setColor(newColor);
    }

    public void setHandleColor(int color) {
        labelContent.setHandleColor(color);
    }

    /**
     * Moves the origin between the left and right ends of the text along the rotated baseline, so
     * the text stays in place. For example, at rotation 0 with layout width 80, switching to RTL
     * moves originX from 100 to 180.
     */
    public void setLeftToRight(boolean leftToRight) {
        if (this.leftToRight != leftToRight) {
            this.leftToRight = leftToRight;
            if (leftToRight) {
                labelContent.setOffset(0f, 0f);
                originX = (float)(originX - labelContent.getLayoutWidth()
                        * Math.cos(rotation * Math.PI / 180.0));
                originY = (float)(originY - labelContent.getLayoutWidth()
                        * Math.sin(rotation * Math.PI / 180.0));
            } else {
                labelContent.setOffset(-labelContent.getLayoutWidth(), 0f);
                originX = (float)(originX + labelContent.getLayoutWidth()
                        * Math.cos(rotation * Math.PI / 180.0));
                originY = (float)(originY + labelContent.getLayoutWidth()
                        * Math.sin(rotation * Math.PI / 180.0));
            }
            layoutRects();
        }
    }

    /**
     * With a 48 px handle, neither side can go below 96 px, which leaves room for the stacked size
     * buttons at mid-height.
     */
    public void clampSize() {
        width = Math.max(width, handleSize * 2f);
        height = Math.max(height, handleSize * 2f);
    }

    public void clampRotation() {
        rotation = Math.min(Math.max(rotation, -90), 90);
    }

    /**
     * Box test widened by one handle size on every side so that touches on the handle ring count.
     * For example, in RTL with width 100 and handleSize 40, local x must lie strictly between -140
     * and 40.
     */
    public boolean isInside(float x, float y) {
        toLocal(x, y);
        float lx = localPoint[0];
        float ly = localPoint[1];
        float left = leftToRight ? -handleSize : -width - handleSize;
        return lx > left && lx < left + width + 2 * handleSize &&
                ly > -handleSize && ly < height + handleSize;
    }

    /**
     * Picks the drag mode from the first handle containing the point, in the order listed, and
     * returns false if no handle is hit. The size buttons step once at once and start repeating
     * after 500 ms. dragStartAngle is measured in screen space about the origin, for rotate drags.
     */
    public boolean onTouchDown(float x, float y) {
        touchX = x;
        touchY = y;

        dragStartAngle = (float)Math.atan2(y - originY, x - originX);

        toLocal(x, y);
        float lx = localPoint[0];
        float ly = localPoint[1];

        if (moveRect.contains(lx, ly)) {
            mode = 0;
            return true;
        } else if (resizeRect.contains(lx, ly)) {
            mode = 6;
            return true;
        } else if (textRect.contains(lx, ly)) {
            mode = 4;
            return true;
        } else if (closeRect.contains(lx, ly)) {
            mode = 1;
            return true;
        } else if (increaseRect.contains(lx, ly)) {
            mode = 2;
            increaseTextSize();
            handler.postDelayed(repeatRunnable, 500);
            return true;
        } else if (decreaseRect.contains(lx, ly)) {
            mode = 3;
            decreaseTextSize();
            handler.postDelayed(repeatRunnable, 500);
            return true;
        } else if (rotateRect.contains(lx, ly)) {
            mode = 5;
            return true;
        } else {
            return false;
        }
    }

    public void setListener(LabelListener listener) {
        this.listener = listener;
    }

    /**
     * A negative start stops any pending size repeat; draw shows the handles only while
     * selectionStart is non-negative.
     */
    public void setSelection(int selectionStart, int selectionEnd) {
        if (selectionStart < 0) {
            handler.removeCallbacks(repeatRunnable);
        }
        labelContent.setSelection(selectionStart, selectionEnd);
    }

    /**
     * These hit queries convert the screen point to the local frame before asking the text layer.
     */
    public int getHandleAt(float x, float y) {
        toLocal(x, y);
        return labelContent.getHandleAt(localPoint[0], localPoint[1]);
    }

    public boolean isCenterHandleHit(float x, float y) {
        toLocal(x, y);
        return labelContent.isCenterHandleHit(localPoint[0], localPoint[1]);
    }

    public int getOffsetAtPoint(float x, float y) {
        toLocal(x, y);
        return labelContent.getOffsetAtPoint(localPoint[0], localPoint[1]);
    }

    public int getActiveHandle() {
        return activeHandle;
    }

    /**
     * Starts from the cursor position for offset in the local frame, or, when a handle has
     * keyboard focus, replaces it with that handle's center. Then it adds the origin and rotates
     * about it to give screen coordinates. outPosition needs at least two elements.
     */
    public void getHandlePosition(int offset, float[] outPosition) {
        labelContent.getCursorCoords(offset, outPosition);
        if (activeHandle >= 0) {
            switch (activeHandle) {
                case 0:
                    outPosition[0] = originX + moveRect.centerX();
                    outPosition[1] = originY + moveRect.centerY();
                    break;
                case 6:
                    outPosition[0] = originX + resizeRect.centerX();
                    outPosition[1] = originY + resizeRect.centerY();
                    break;
                case 1:
                    outPosition[0] = originX + closeRect.centerX();
                    outPosition[1] = originY + closeRect.centerY();
                    break;
                case 4:
                    outPosition[0] = originX + textRect.centerX();
                    outPosition[1] = originY + textRect.centerY();
                    break;
                case 2:
                    outPosition[0] = originX + increaseRect.centerX();
                    outPosition[1] = originY + increaseRect.centerY();
                    break;
                case 3:
                    outPosition[0] = originX + decreaseRect.centerX();
                    outPosition[1] = originY + decreaseRect.centerY();
                    break;
                case 5:
                    outPosition[0] = originX + rotateRect.centerX();
                    outPosition[1] = originY + rotateRect.centerY();
                    break;
            }
        } else {
            outPosition[0] += originX;
            outPosition[1] += originY;
        }
        // Turn the point about the label's origin, as draw() does
        Matrix toScreen = new Matrix();
        toScreen.setRotate((int)rotation, originX, originY);
        toScreen.mapPoints(outPosition);

    }

    public float getHandleXOffset(int handle) {
        return labelContent.getHandleXOffset(handle);
    }

    public String getText() {
        return labelContent.getText();
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public int getTextLength() {
        return labelContent.getTextLength();
    }

    public float getTextSizeValue() {
        return labelContent.getTextSizeValue();
    }

    /**
     * Works from the movement since the last call, not since touch down.
     */
    public void dragTo(float x, float y) {
        float xDistance = x - touchX;
        float yDistance = y - touchY;

        float angle = (float) Math.atan2(y - originY, x - originX);
        float rotationDelta = angle - dragStartAngle;
        // atan2 jumps by 2π where the pointer crosses the negative x axis, so a step beyond ±3 rad
        // is treated as a wrap. For example, going from 3.1 to -3.1 gives -6.2, corrected to about
        // 0.083.
        if (rotationDelta < -3f) {
            rotationDelta += (float)(2.0 * Math.PI);
        }
        if (rotationDelta > 3f) {
            rotationDelta -= (float)(2.0 * Math.PI);
        }
        dragStartAngle = angle;

        touchX = x;
        touchY = y;

        // Uses the new pointer position with the current origin and rotation to test whether the
        // finger is still on a tap handle.
        toLocal(x, y);
        float lx = localPoint[0];
        float ly = localPoint[1];

        switch (mode) {
            // A move drag shifts the origin by the raw screen delta, so the box follows the finger
            // whatever the rotation.
            case 0:
                originX += xDistance;
                originY += yDistance;
                break;
            // A resize drag maps the delta into the local frame so that the box grows along its
            // own rotated axes; in RTL, local rightward movement narrows the box.
            case 6:
                mapDelta(xDistance, yDistance);
                if (leftToRight) {
                    width += localDelta[0];
                } else {
                    width -= localDelta[0];
                }
                height += localDelta[1];
                width = Math.max(width, 0);
                height = Math.max(height, 0);
                clampSize();
                break;
            // Leaving a tap handle cancels its pending action; for the size buttons it also stops
            // the repeats.
            case 4:
                if (!textRect.contains(lx, ly)) {
                    mode = -1;
                }
                return;
            case 1:
                if (!closeRect.contains(lx, ly)) {
                    mode = -1;
                }
                return;
            case 2:
                if (!increaseRect.contains(lx, ly)) {
                    handler.removeCallbacks(repeatRunnable);
                    mode = -1;
                }
                return;
            case 3:
                if (!decreaseRect.contains(lx, ly)) {
                    handler.removeCallbacks(repeatRunnable);
                    mode = -1;
                }
                return;
            // Turns the swept angle, in radians, into degrees. It returns before layoutRects
            // because the handle rectangles are independent of rotation.
            case 5:
                rotation += rotationDelta * 180f / (float) Math.PI;
                clampRotation();
                rotationMatrix.setRotate((int) -rotation);
                return;
            default:
                return;
        }

        layoutRects();
    }

    /**
     * Applies scale, then the origin translation, then the truncated rotation, so the origin is in
     * unscaled coordinates. The handles, readouts and pressed or focused highlights are drawn only
     * while a selection exists.
     */
    public void draw(Canvas canvas, float scale, boolean lockCursor, boolean focused) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(originX, originY);
        canvas.rotate((int)rotation);

        if (labelContent.selectionStart >=0) {
            RectF highlightRect = null;
            switch (mode) {
                case 0:
                    highlightRect = moveRect;
                    break;
                case 6:
                    highlightRect = resizeRect;
                    break;
                case 1:
                    highlightRect = closeRect;
                    break;
                case 2:
                    highlightRect = increaseRect;
                    break;
                case 3:
                    highlightRect = decreaseRect;
                    break;
                case 5:
                    highlightRect = rotateRect;
                    break;
            }
            if (highlightRect != null)
                canvas.drawRect(highlightRect, highlightPaint);

            // Icon bounds start at (0,0), so each translate moves to a handle's top-left corner.
            // For example, in LTR the first step lands at (-s,-s), and adding increaseRect.top + s
            // lands at exactly increaseRect.top; one more s reaches decreaseRect.
            canvas.save();
            canvas.translate(moveRect.left,-handleSize);
            moveIcon.draw(canvas);
            canvas.translate(0,increaseRect.top + handleSize);
            increaseIcon.draw(canvas);
            canvas.translate(0,handleSize);
            decreaseIcon.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.translate(rotateRect.left, rotateRect.top);
            rotateIcon.draw(canvas);
            canvas.restore();

            // Close and resize share a left edge in both layouts; after closeRect.top (-s), adding
            // resizeRect.top + s lands at resizeRect.top.
            canvas.save();
            canvas.translate(closeRect.left, closeRect.top);
            closeIcon.draw(canvas);
            canvas.translate(0,resizeRect.top + handleSize);
            resizeIcon.draw(canvas);
            canvas.restore();

            canvas.drawRect(moveRect, borderPaint);
            canvas.drawRect(closeRect, borderPaint);
            canvas.drawRect(textRect, textPaint);
            canvas.drawRect(textRect, borderPaint);
            canvas.drawRect(resizeRect, borderPaint);
            canvas.drawRect(increaseRect, borderPaint);
            canvas.drawRect(decreaseRect, borderPaint);
            canvas.drawRect(rotateRect, borderPaint);

            if (mode == 4) {
                canvas.drawRect(textRect, highlightPaint);
            }

            switch (activeHandle) {
                case 0:
                    canvas.drawRect(moveRect, focusPaint);
                    break;
                case 6:
                    canvas.drawRect(resizeRect, focusPaint);
                    break;
                case 1:
                    canvas.drawRect(closeRect, focusPaint);
                    break;
                case 4:
                    canvas.drawRect(textRect, focusPaint);
                    break;
                case 2:
                    canvas.drawRect(increaseRect, focusPaint);
                    break;
                case 3:
                    canvas.drawRect(decreaseRect, focusPaint);
                    break;
                case 5:
                    canvas.drawRect(rotateRect, focusPaint);
                    break;
            }

            // The text size readout sits beside the box on the side away from the origin, with its
            // baseline near mid-height. The angle readout shows the negated, truncated rotation,
            // centered just above the box.
            sizeText = String.valueOf(textSize);
            canvas.save();
            if (leftToRight) {
                canvas.translate(width + handleSize * 0.05f,
                        (height + 0.77f * numberTextSize) * 0.5f);
                canvas.drawText(sizeText, 0, 0, numberPaint);
                canvas.restore();
                angleText = String.valueOf((int)-rotation);
                canvas.save();
                canvas.translate((width - numberPaint.measureText(angleText)) * 0.5f,
                        numberTextSize * -0.2f);
            } else {
                canvas.translate(-width - handleSize * 0.05f - numberPaint.measureText(sizeText),
                        (height + 0.77f * numberTextSize) * 0.5f);
                canvas.drawText(sizeText, 0, 0, numberPaint);
                canvas.restore();
                angleText = String.valueOf((int)-rotation);
                canvas.save();
                canvas.translate((-width - numberPaint.measureText(angleText)) * 0.5f,
                        numberTextSize * -0.2f);
            }
            canvas.drawText(angleText, 0, 0, numberPaint);
            canvas.restore();
        }

        // The border appears while the label is selected or empty. Clipping to the box hides any
        // text that overflows it.
        if (leftToRight) {
            if (labelContent.selectionStart >= 0 || labelContent.getTextLength() == 0) {
                canvas.drawRect(0, 0, width, height, borderPaint);
            }
            canvas.clipRect(0, 0, width, height);
        } else {
            if (labelContent.selectionStart >= 0 || labelContent.getTextLength() == 0) {
                canvas.drawRect(-width, 0, 0, height, borderPaint);
            }
            canvas.clipRect(-width, 0, 0, height);
        }

        // Text focus is shown only when no handle holds keyboard focus.
        boolean showFocus = focused && activeHandle < 0;
        labelContent.draw(canvas, 1f, lockCursor, showFocus);

        canvas.restore();
    }

    /**
     * Uses the same origin and rotation transform as draw, but applies no scale.
     */
    public void drawSelectionHandles(Canvas canvas, boolean selectionHandleFlip) {
        canvas.save();
        canvas.translate(originX, originY);
        canvas.rotate((int)rotation);

        labelContent.drawSelectionHandles(canvas, selectionHandleFlip);

        canvas.restore();
    }

    /**
     * Same transform as drawSelectionHandles, used for the single cursor handle.
     */
    public void drawCursorHandle(Canvas canvas) {
        canvas.save();
        canvas.translate(originX, originY);
        canvas.rotate((int)rotation);

        labelContent.drawCursorHandle(canvas);

        canvas.restore();
    }
}
