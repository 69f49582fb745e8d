package zaltara.piechartmaker;

import ZendaTix.PieChartSettings;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs once, after the first layout pass of a ListEditorActivity, to size views from their
 * measured dimensions. It unregisters itself, applies a typeface loaded from assets, and sets the
 * keypad holder's height from the spreadsheet height. It then sets the width of dialogButtonColor
 * and places it once that change is laid out. Last, it chooses the character shown on key 10.
 */
public class ListEditorLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    ListEditorActivity activity;
    Typeface typeface;

    ListEditorLayoutListener (ListEditorActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {



        int dialogButtonWidth;
        float dialogButtonHeight;
        float keypadHeight;

        // Removed first, because the size changes below trigger more layout passes.
        activity.topLevel.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        typeface = Typeface.createFromAsset(activity.getAssets(),"Roboto-Regular.ttf");

        activity.applyTypeface(typeface);

        // The keypad takes 30% of the spreadsheet height, raised to min_keypad_height but capped
        // at 67%. With a 350 px minimum, 1000 px gives 350, and 400 px gives 350 capped to 268.
        keypadHeight = activity.spreadsheet.getHeight() * 0.300f;
        keypadHeight = Math.max(keypadHeight, activity.getResources().getDimension(R.dimen.min_keypad_height));
        keypadHeight = Math.min(keypadHeight, activity.spreadsheet.getHeight() * 0.670f);
        activity.keypadHolder.getLayoutParams().height = (int) keypadHeight;
        activity.keypadHolder.requestLayout();

        dialogButtonHeight = activity.spreadsheet.getHeight() - keypadHeight;
        // The width comes from the height left above the keypad. For example, 650 px left with a
        // 10 px stroke gives (650 - 19) / 0.58125 ≈ 1085 px, which the next line caps to the
        // top-level width.
        dialogButtonWidth = (int)((dialogButtonHeight - 1.9f * activity.getResources().getDimensionPixelSize(R.dimen.box_stroke)) / 0.58125);

        dialogButtonWidth = Math.min(activity.topLevel.getWidth(), dialogButtonWidth);
        // Placing the button needs its new size, so this one-shot listener does it after the
        // relayout: its bottom ends up the keypad holder's height above the spreadsheet's bottom,
        // and it is centred horizontally.
        activity.dialogButtonColor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                view.removeOnLayoutChangeListener(this);

                activity.dialogButtonColor.setY(activity.spreadsheet.getY() + activity.spreadsheet.getHeight() - activity.dialogButtonColor.getHeight() - activity.keypadHolder.getHeight());
                activity.dialogButtonColor.setX((activity.topLevel.getWidth() - activity.dialogButtonColor.getWidth()) * 0.5f);

                activity.dialogButtonColor.requestLayout();
            }
        });

        activity.dialogButtonColor.getLayoutParams().width = dialogButtonWidth;
        activity.dialogButtonColor.requestLayout();


        // A decimalMarker of 0 gets the first character and any other value gets the second.
        if (PieChartSettings.getInstance().decimalMarker == 0)
            activity.keypad.getKey(10).setText(String.valueOf((char)183));
        else
            activity.keypad.getKey(10).setText(String.valueOf((char)6152));
    }

}
