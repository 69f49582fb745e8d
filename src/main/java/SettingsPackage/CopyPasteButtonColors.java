/*
 * Draws a clickable row with a text label on one side and two color swatches on the other, and
 * reports the swatch colors to a registered listener when tapped. onMeasure settles the size, and
 * onSizeChanged turns that size into text size, margins and swatch width and then rebuilds the
 * text layout. onDraw only reads those cached values. The label comes from setType or
 * setTitleText, and each change to text, typeface or size is followed by updateLayout so the
 * cached StaticLayout stays in step. The layout direction decides which side holds the label.
 */
package SettingsPackage;

import utils.Haptics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import zaltara.piechartmaker.R;

public class CopyPasteButtonColors extends View implements View.OnClickListener {

    /**
     * Field initializers run after the View constructor, so getContext() is already usable here;
     * setType later replaces this default label.
     */
    String title = getContext().getString(R.string.copy);

    float leftMargin, rightMargin;
    int width, height;
    TextPaint textPaint;
    StaticLayout layout;
    Paint fillPaint, frontPaint, borderPaint;
    /**
     * fillColor and frontColor start at 0, so both swatch paints are transparent until setColors
     * is called.
     */
    int type, textColor = Color.BLACK, fillColor, frontColor;
    ColorClickListener listener;
    float barWidth;
    float textSize;

    public CopyPasteButtonColors(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontPaint.setColor(frontColor);
        frontPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.GRAY);

        setClickable(true);
        setFocusable(true);
        setOnClickListener(this);

        updateLayout();
    }

    public void setListener(ColorClickListener listener) {
        this.listener = listener;
    }

    /**
     * The layout width is the title's full unwrapped width, so the label stays on one line; it
     * must be rebuilt whenever the title, typeface or text size changes.
     */
    public void updateLayout() {
        int textLayoutWidth = (int) Math.ceil(StaticLayout.getDesiredWidth(title, textPaint));
        layout = new StaticLayout(title, textPaint, textLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    public void setColors(int fillColor, int frontColor) {
        this.fillColor = fillColor;
        fillPaint.setColor(this.fillColor);
        this.frontColor = frontColor;
        frontPaint.setColor(this.frontColor);
        invalidate();
    }

    @Override
    public void onClick(View view) {
        // The listener gets the current type along with both colors, so it can tell a copy row
        // from a paste row.
        Haptics.tap();
        if (listener != null) {
            listener.onColorsClicked(type, fillColor, frontColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each swatch spans 25% to 75% of the height and is drawn twice, filled first and then
        // outlined with the gray border on top.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // In right-to-left layout the front swatch sits at the left margin and the fill swatch
            // one margin further right, and the label is moved to the right edge.
            canvas.drawRect(leftMargin, 0.25f * height, leftMargin + barWidth, 0.75f * height, frontPaint);
            canvas.drawRect(leftMargin, 0.25f * height, leftMargin + barWidth, 0.75f * height, borderPaint);
            canvas.drawRect(leftMargin + barWidth + leftMargin, 0.25f * height, leftMargin + barWidth + leftMargin + barWidth, 0.75f * height, fillPaint);
            canvas.drawRect(leftMargin + barWidth + leftMargin, 0.25f * height, leftMargin + barWidth + leftMargin + barWidth, 0.75f * height, borderPaint);
            canvas.save();
            canvas.translate(width - rightMargin - layout.getWidth(), (height - layout.getHeight()) * 0.5f);
        } else {
            // In left-to-right layout this is mirrored: the front swatch sits against the right
            // margin, the fill swatch one margin and one bar width to its left, and the label at
            // the left margin.
            canvas.drawRect(width - rightMargin - barWidth, 0.25f * height, width - rightMargin, 0.75f * height, frontPaint);
            canvas.drawRect(width - rightMargin - barWidth, 0.25f * height, width - rightMargin, 0.75f * height, borderPaint);
            canvas.drawRect(width - rightMargin - barWidth - rightMargin - barWidth, 0.25f * height, width - rightMargin - barWidth - rightMargin, 0.75f * height, fillPaint);
            canvas.drawRect(width - rightMargin - barWidth - rightMargin - barWidth, 0.25f * height, width - rightMargin - barWidth - rightMargin, 0.75f * height, borderPaint);
            canvas.save();
            canvas.translate(leftMargin, (height - layout.getHeight()) * 0.5f);
        }
        layout.draw(canvas);
        // Undoes the translation applied in either branch, pairing with the save call made there.
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width always takes the offered size and height defaults to a fifth of it, so 1000 px
        // wide gives 200 px. A fixed parent height overrides this, and an AT_MOST limit of 150
        // caps it at 150.
        width = widthSize;
        height = (int) (width / 5f);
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
        // All metrics scale with the view size: at 1000 by 200 px the text is about 66.7 px, each
        // swatch is 160 px wide and each margin is 50 px.
        textSize = height / 3f;
        textPaint.setTextSize(textSize);
        leftMargin = 0.05f * width;
        rightMargin = 0.05f * width;
        barWidth = 0.8f * height;
        borderPaint.setStrokeWidth(Math.min(1f, 0.01f * height));
        // Rebuilt here because the text size has just changed.
        updateLayout();
    }

    public void setFont(Typeface font) {
        textPaint.setTypeface(font);
        updateLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setTitleText(String text) {
        title = text;
        updateLayout();
        invalidate();
    }

    /**
     * Type 0 labels the row as copy; any other value labels it as paste.
     */
    public void setType(int type) {
        this.type = type;
        if (type == 0) {
            title = getContext().getString(R.string.copy);
        } else {
            title = getContext().getString(R.string.paste);
        }
        updateLayout();
        invalidate();
    }

    public interface ColorClickListener {
        void onColorsClicked(int type, int backColor, int frontColor);
    }
}
