/*
 * Shows a vertical list of text rows built from a string array, where each row reports its own
 * text to optional click and long-click listeners. setStrings discards the old rows and creates
 * one TextView per string, styled from the stored colour, typeface and size fields. onMeasure
 * measures every row at the full given width with its natural height, and onLayout stacks the rows
 * top to bottom in array order using those heights. setTextColor and setTypeface update the stored
 * field and every existing row, so rows created later match rows created earlier.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import utils.DensityUtils;
import zaltara.piechartmaker.R;

public class MyListView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {
    ItemClickListener itemClickListener;
    ItemLongClickListener itemLongClickListener;

    public interface ItemClickListener {
        void onItemClick(String string);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(String string);
    }

    /**
     * Starts empty, so the measure and layout loops do nothing until setStrings runs.
     */
    TextView[] items = new TextView[0];

    public MyListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textColor = ResourcesCompat.getColor(getResources(), R.color.standardBackground, null);
        typeface = Typeface.createFromAsset(context.getAssets(),"Roboto-Regular.ttf");
        // getDimension returns pixels, and setTextSize(float) reads scaled units, so the value is
        // divided by DensityUtils.density. For example, 48 px at a density of 3 becomes 16.
        textSize = getResources().getDimension(R.dimen.equation_text_size)/DensityUtils.density;
    }

    Typeface typeface;
    float textSize;

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            // The listener gets the row's text, not its index, so duplicate strings cannot be told
            // apart. The cast holds because only the rows built in setStrings register this
            // listener.
            itemClickListener.onItemClick(((TextView)view).getText().toString());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int topCoord = 0;
        for (TextView textView: items) {
            int height = textView.getMeasuredHeight();
            // Rows take the full width from onMeasure and their own measured height, and are not
            // clipped to contentHeight. For example, heights of 40 and 50 give the spans 0–40 and
            // 40–90.
            textView.layout(0, topCoord, contentWidth, topCoord+height);
            topCoord += height;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (itemLongClickListener != null) {
            itemLongClickListener.onItemLongClick(((TextView)view).getText().toString());
        }

        // Returning true consumes the long press even when no listener is set, so no click follows
        // it.
        return true;
    }

    int textColor;
    int contentWidth, contentHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always treated as exact, so each row fills the size the parent offers whatever
        // its width mode.
        int widthMode = MeasureSpec.EXACTLY;
        contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightForTextViews = MeasureSpec.getSize(heightMeasureSpec);

        int totalHeight = 0;
        for (TextView textView: items) {
            // An unspecified height lets each row report its natural height, which totalHeight
            // then sums.
            textView.measure(MeasureSpec.makeMeasureSpec(contentWidth, widthMode), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += textView.getMeasuredHeight();
        }

        // EXACTLY takes the parent's height, AT_MOST caps the sum, and UNSPECIFIED uses the sum.
        // For example, three rows of 50 under AT_MOST 120 give 120.
        if (heightMode == MeasureSpec.EXACTLY) {
            contentHeight = heightForTextViews;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            contentHeight = Math.min(totalHeight, heightForTextViews);
        } else {
            contentHeight = totalHeight;
        }
        setMeasuredDimension(contentWidth, contentHeight);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setStrings(String[] strings) {
        // The array is replaced and the old child views are removed before the new rows are added,
        // so nothing from a previous call is left behind.
        items = new TextView[strings.length];
        removeAllViews();

        // The padding is horizontal only; row height comes from the text itself.
        int textPadding = getResources().getDimensionPixelSize(R.dimen.outScreenPadding);
        for (int iii = 0; iii < strings.length; iii++)
        {
            items[iii] = new TextView(getContext());
            LayoutParams textViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            items[iii].setLayoutParams(textViewParams);
            items[iii].setTextColor(textColor);
            items[iii].setTypeface(typeface);
            items[iii].setText(strings[iii]);
            items[iii].setTextSize(textSize);
            items[iii].setPadding(textPadding, 0, textPadding, 0);
            items[iii].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            items[iii].setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.dialog_center_mask));

            // Silent, focusable click and long click handling for each item.
            items[iii].setSoundEffectsEnabled(false);
            items[iii].setOnClickListener(this);
            items[iii].setOnLongClickListener(this);
            items[iii].setClickable(true);
            items[iii].setFocusable(true);

            addView(items[iii]);
        }

        // A new layout pass is needed so that onMeasure and onLayout see the new rows.
        requestLayout();
    }

    public void setTextColor(int color) {
        // Stored so that rows built by a later setStrings call use the same colour.
        this.textColor = color;
        for (TextView textView: items) {
            textView.setTextColor(color);
        }
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        // Stored so that rows built by a later setStrings call use the same typeface.
        this.typeface = typeface;
        for (TextView textView: items) {
            textView.setTypeface(typeface);
        }
        invalidate();
    }
}
