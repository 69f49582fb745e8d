/*
 * Shows a floating icon that swaps between two anchor drawables according to an integer direction,
 * and reports a horizontal offset of half its width toward one side. Direction 0 selects the left
 * drawable and a positive offset, while any other value selects the right drawable and a negative
 * offset. Both drawables are tinted together, so the colour survives a direction change.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import zaltara.piechartmaker.R;

public class AnchorHandle extends FloatingIconView {
    int direction = 0;
    Drawable leftIcon, rightIcon;

    public AnchorHandle(Context context, int width, int height, int iconID) {
        super(context, width, height, iconID);

        // mutate() gives each drawable its own state, so the colour filter set later does not
        // spread to other users of the same resource.
        leftIcon = AppCompatResources.getDrawable(context, R.drawable.ic_left_anchor).mutate();
        rightIcon = AppCompatResources.getDrawable(context, R.drawable.ic_right_anchor).mutate();

        leftIcon.setBounds(0, 0, width, height);
        rightIcon.setBounds(0, 0, width, height);

        icon = leftIcon;
    }

    public int getDirection() {
        return direction;
    }

    public float getOffset() {
        // Only 0 counts as left; any other value is treated as right. For example, a width of 40
        // gives 20 for direction 0 and -20 otherwise.
        float offsetFactor = direction == 0?0.5f:-0.5f;
        return offsetFactor*width;
    }

    public void setDirection(int direction) {
        this.direction = direction;

        // Only the active drawable is assigned to icon; invalidate() redraws the view with it.
        icon = direction==0?leftIcon:rightIcon;
        invalidate();
    }

    @Override
    public void setIconColor(int color) {
        // Both drawables are tinted, so the one swapped in by setDirection already has the colour.
        leftIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        rightIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
