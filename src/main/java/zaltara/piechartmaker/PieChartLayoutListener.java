package zaltara.piechartmaker;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs once, after the first layout of a PieChartActivity. It applies a typeface loaded from
 * assets, then has the activity position the color selector. If colorSelectorButton is wider than
 * the top-level layout, it is first narrowed to that width, and positioning waits for the
 * resulting layout change.
 */
public class PieChartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    PieChartActivity activity;
    Typeface typeface;

    PieChartLayoutListener(PieChartActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout()
    {

        // Removed at once, so later layout passes do not run it again.
        activity.topLevelLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        typeface = Typeface.createFromAsset(activity.getAssets(),"Roboto-Regular.ttf");

        activity.applyTypeface(typeface);

        if (activity.colorSelectorButton.getWidth() > activity.topLevelLayout.getWidth())
        {
            activity.colorSelectorButton.getLayoutParams().width = activity.topLevelLayout.getWidth();
            activity.colorSelectorButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    view.removeOnLayoutChangeListener(this);
                    // The listener removes itself, so positioning runs once, on the narrowed
                    // width.
                    activity.positionColorSelector();

                }
            });

            activity.colorSelectorButton.requestLayout();
        }
        else {

            activity.positionColorSelector();
        }




    }

}
