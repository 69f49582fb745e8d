/*
 * Draws one keypad key as a custom view that paints its label centred, with translucent overlays
 * when focused or pressed. onSizeChanged records the size, fits the text to it and builds the
 * outline rectangle, so updateTextSize, onDraw and drawOutline rely on it having run first.
 * setText and setTextColor change the label or colours and redraw.
 */
package ObneLio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import utils.DensityUtils;
import utils.TextFit;

import zaltara.piechartmaker.R;

@SuppressLint("ViewConstructor")
public class KeyButton extends View
{
    public int keyCode;
    public String label;


    /**
     * Text metrics cached by updateTextSize; width and height are copied from onSizeChanged.
     */
    float textOffset, textWidth, textSize;
    int width, height;
    Paint textPaint, pressedPaint, focusPaint;
    /**
     * Outline rectangle in this view's own coordinates, null until the first size change.
     */
    RectF bounds;
    Paint strokePaint;
    public KeyButton(int keyCode, String label, Context context)
    {
        super(context);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");

        this.keyCode = keyCode;
        this.label = label;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, R.color.originalTextColor ));
        textPaint.setTypeface(font);

        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint.setColor(ContextCompat.getColor(context, R.color.transparentselect));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(DensityUtils.dpToPx(1.5f));
        strokePaint.setColor(Color.BLACK);
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(ContextCompat.getColor(context, R.color.transparentfocus));

        setSoundEffectsEnabled(false);
        setBackgroundColor(ContextCompat.getColor(context, R.color.standardBackground));
        setClickable(true);
        setFocusable(true);
    }

    /**
     * Called with the parent's canvas, so the canvas is shifted by this view's position to place
     * the button-local bounds over the key; needs onSizeChanged to have built bounds.
     */
    public void drawOutline(Canvas canvas)
    {
        canvas.save();
        canvas.translate(getX(), getY());
        canvas.drawRect(bounds, strokePaint);
        canvas.restore();
    }

    public void updateTextSize()
    {
        // Size is fitted to the fixed sample "HI" within half the key's width and height, so every
        // label gets the same size for a given key size whatever its length.
        textSize = TextFit.fitTextSize("HI",textPaint, width * 0.5f, height * 0.5f);
        textPaint.setTextSize(textSize);
        textWidth = textPaint.measureText(label);
        // Ascent is negative, so this stores the positive distance from baseline to the top of the
        // text.
        textOffset = -textPaint.ascent();
    }

    @Override
    protected void dispatchSetPressed(boolean pressed)
    {
        super.dispatchSetPressed(pressed);
        // Redraws so onDraw can add or remove the pressed overlay.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Centres the label horizontally; the baseline sits 0.35 of the ascent below the middle,
        // e.g. height 100 and ascent -40 give y = 50 + 14 = 64.
        canvas.drawText(label,(width -textWidth) * 0.5f, height * 0.5f + 0.35f * textOffset, textPaint);
        // Overlays are drawn after the text, so they tint it too; pressed is drawn last and sits
        // over focus.
        if (hasFocus())
            canvas.drawRect(0,0, width, height, focusPaint);
        if (isPressed())
            canvas.drawRect(0,0, width, height, pressedPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        updateTextSize();
        // The outline extends a quarter of the height left and right and 0.7 of that up and down,
        // e.g. 80x100 gives (-25, -17.5, 105, 117.5).
        float borderSize = height * 0.25f;
        bounds = new RectF(-borderSize, -borderSize * 0.7f, width + borderSize, height + borderSize * 0.7f);

        invalidate();
    }

    public void setText(String text)
    {
        label = text;
        updateTextSize();
        invalidate();
    }

    public void setTextColor(int newColor)
    {
        textPaint.setColor(newColor);
        // The outline shares the text colour.
        strokePaint.setColor(newColor);
        invalidate();
    }


}
