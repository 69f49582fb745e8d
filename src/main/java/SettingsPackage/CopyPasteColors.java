/*
 * Draws a row with an icon on one side and a bordered color box on the other, and reports the type
 * and color to a listener on tap. onSizeChanged works out margins and the square size from the
 * view size, then calls updateBounds. updateBounds places both squares according to the layout
 * direction and stores the icon bounds. onDraw only paints what those bounds describe. setType
 * picks which of the three icons is shown, and setValueColor sets the box fill.
 */
package SettingsPackage;

import utils.Haptics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import zaltara.piechartmaker.R;

public class CopyPasteColors extends View implements View.OnClickListener {

    float leftMargin, rightMargin, topMargin, bottomMargin;
    int width, height;
    Paint fillPaint, strokePaint;
    int type, valueColor;
    ColorClickListener listener;
    /**
     * All three icons share the same bounds, so switching type needs only a redraw, not a new
     * layout.
     */
    Drawable copyIcon, pasteIcon, saveIcon;
    float contentHeight;
    RectF iconBounds = new RectF();
    RectF frameBounds = new RectF();

    public CopyPasteColors(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // valueColor is still 0 here, so the box is transparent until setValueColor runs.
        fillPaint.setColor(valueColor);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.GRAY);

        copyIcon = AppCompatResources.getDrawable(context, R.drawable.ic_content_copy);
        pasteIcon = AppCompatResources.getDrawable(context, R.drawable.ic_content_paste);
        saveIcon = AppCompatResources.getDrawable(context, R.drawable.ic_save);
        // Must come after the three icon loads above, since it applies a color filter to each
        // icon.
        setIconColor(Color.BLACK);

        setClickable(true);
        setFocusable(true);
        setOnClickListener(this);
    }

    public void setListener(ColorClickListener listener) {
        this.listener = listener;
    }

    public void updateBounds() {
        // In left-to-right layout the icon goes at the left margin and the color box at the right;
        // right-to-left swaps them. Both are squares whose side is contentHeight.
        if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
            frameBounds.set(width - rightMargin - contentHeight, topMargin, width - rightMargin, height - bottomMargin);
            iconBounds.set(leftMargin, topMargin, leftMargin + contentHeight, height - bottomMargin);
        } else {
            frameBounds.set(leftMargin, topMargin, leftMargin + contentHeight, height - bottomMargin);
            iconBounds.set(width - rightMargin - contentHeight, topMargin, width - rightMargin, height - bottomMargin);
        }
        // Drawable bounds take integers, so the float bounds are rounded.
        copyIcon.setBounds(Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom));
        pasteIcon.setBounds(Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom));
        saveIcon.setBounds(Math.round(iconBounds.left), Math.round(iconBounds.top), Math.round(iconBounds.right), Math.round(iconBounds.bottom));
    }

    @Override
    public void onClick(View view) {
        Haptics.tap();
        if (listener != null) {
            listener.onColorsClicked(type, valueColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Type 0 shows the copy icon, 1 the paste icon and 2 the save icon; any other value draws
        // no icon but still draws the box.
        switch (type) {
            case 0:
                copyIcon.draw(canvas);
                break;
            case 1:
                pasteIcon.draw(canvas);
                break;
            case 2:
                saveIcon.draw(canvas);
                break;
        }
        // The box is filled with the value color first and then outlined in gray.
        canvas.drawRect(frameBounds, fillPaint);
        canvas.drawRect(frameBounds, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        width = widthSize;
        // Height defaults to a third of the width unless the parent fixes it or caps it.
        height = (int) (width / 3f);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Every margin, the vertical ones included, is 5% of the width. At 300 by 100 px each
        // margin is 15 px and contentHeight is 70 px, which gives 70 px squares.
        leftMargin = 0.05f * width;
        rightMargin = 0.05f * width;
        topMargin = 0.05f * width;
        bottomMargin = 0.05f * width;
        contentHeight = height - topMargin - bottomMargin;
        updateBounds();
        // Stroke width is 1% of the height, with a floor of 1 px.
        strokePaint.setStrokeWidth(Math.max(1f, 0.01f * height));
    }

    public void setIconColor(int color) {
        // SRC_IN tints each icon with the solid color while keeping the icon's own shape and
        // alpha.
        copyIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        pasteIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        saveIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setValueColor(int color) {
        valueColor = color;
        fillPaint.setColor(valueColor);
        invalidate();
    }

    public interface ColorClickListener {
        void onColorsClicked(int type, int color);
    }
}
