/*
 * A text-only settings item that draws its primary text centered vertically and fades it out when
 * disabled. measureItem builds the text layout for the width it is given, then stretches the
 * padding so the row reaches a target height. onDrawItem draws that layout at the padded offset
 * using the current alpha. Clicks go to the listener with the item's index and view id.
 */
package SettingsPackage;

import utils.Haptics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

public class SettingsButton extends SettingsItem {

    int alpha = 255;
    /**
     * Moves alpha from its current value to the target over 300 ms, redrawing on each frame.
     */
    ValueAnimator alphaAnimator = new ValueAnimator();

    public SettingsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        alphaAnimator.setDuration(300);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int)animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onDrawItem(Canvas canvas) {
        // The paint's alpha is set on every draw so the fade applies to the layout's text.
        primaryPaint.setAlpha(alpha);
        canvas.save();
        canvas.translate(startPadding, topPadding);
        primaryLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected int measureItem(int heightSize, int widthSize) {
        // The target height is 87.5% of the offered height, and if the text plus padding is
        // shorter, the spare space is split evenly to center the text. With heightSize 100, a 40
        // px layout and 10 px paddings, the height of 60 is below 87, so each padding becomes 23.5
        // and the item is 87 px tall.
        measuredHeight = (int) (heightSize * 0.875f);
        setLayouts((int) (widthSize - startPadding - endPadding));
        int height = (int) (topPadding + primaryLayout.getHeight() + bottomPadding);
        if (measuredHeight > height) {
            topPadding = bottomPadding = (measuredHeight - primaryLayout.getHeight()) * 0.5f;
            height = measuredHeight;
        }
        return height;
    }

    @Override
    protected void onReset() {

    }

    @Override
    public void onClick(View view) {
        Haptics.tap();
        if (listener != null) {
            listener.onItemClicked(index, viewId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        int alphaTo;
        if (enabled) {
            alphaTo = 255;
            setFocusable(true);
        } else {
            alphaTo = 50;
            setFocusable(false);
        }
        // The fade starts from the current alpha, so toggling in the middle of a fade carries on
        // from where it is; disabled items settle at 50 and lose focus.
        alphaAnimator.setIntValues(alpha, alphaTo);
        alphaAnimator.start();
        super.setEnabled(enabled);
    }

    @Override
    public void setFont(Typeface font) {
        primaryPaint.setTypeface(font);
        // A new typeface changes the text metrics, so a layout pass is requested, and measureItem
        // then rebuilds the text layout.
        requestLayout();
    }

    @Override
    public void setSmallTextColor(int color) {}

    public void setLayouts(int width) {
        isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // Prefix a direction mark so the text follows the view's layout direction
        String mark;
        if (isRtl) {
            mark = "\u200f";
        } else {
            mark = "\u200e";
        }
        layoutText = mark + primaryText;
        primaryLayout = new StaticLayout(layoutText, primaryPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }
}
