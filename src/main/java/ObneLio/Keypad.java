/*
 * Lays out twenty KeyButton children in a four-row, five-column grid that fills the view, and
 * forwards each click to a KeypadListener. onMeasure splits the measured size into keys of nearly
 * equal size, and onLayout places them edge to edge from those measurements. Key colours come from
 * the shared KeyColors arrays, indexed by key code; the setters update both the array and the
 * matching key. In editable mode the highlight key's outline is drawn over the grid.
 */
package ObneLio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class Keypad extends ViewGroup implements View.OnClickListener
{
    /**
     * Grid order is row by row; rows and columns below must match these dimensions for measuring
     * and layout.
     */
    public KeyButton keys[][] = new KeyButton[4][5];

    //Receives the key that was clicked.
    public interface KeypadListener
    {
        void onKeySelected( KeyButton key);
    }
    KeypadListener listener;
    Paint paint;
    public int rows = 4;
    public int columns = 5;
    /**
     * Must be set whenever editable is true, since dispatchDraw outlines it.
     */
    public KeyButton highlight;
    public boolean editable = false;
    KeyColors colors = KeyColors.getInstance();

    @SuppressLint("ClickableViewAccessibility")
    public Keypad(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Each key code 0 to 19 is used exactly once, which is how it can index the 20-entry
        // colour arrays.
        keys[0][0] = new KeyButton( 7,"7", context);
        keys[0][1] = new KeyButton( 8,"8", context);
        keys[0][2] = new KeyButton( 9,"9", context);
        keys[0][3] = new RepeatKey(12, "⌫", context);
        keys[0][4] = new KeyButton(13,"AC", context);
        keys[1][0] = new KeyButton( 4,"4", context);
        keys[1][1] = new KeyButton( 5,"5", context);
        keys[1][2] = new KeyButton( 6,"6", context);
        keys[1][3] = new KeyButton(19,"clr", context);
        keys[1][4] = new KeyButton(18,"ins", context);
        keys[2][0] = new KeyButton( 1,"1", context);
        keys[2][1] = new KeyButton( 2,"2", context);
        keys[2][2] = new KeyButton( 3,"3", context);
        keys[2][3] = new RepeatKey(16,"◀", context);
        keys[2][4] = new RepeatKey(17,"▶", context);
        keys[3][0] = new KeyButton( 0,"0", context);
        keys[3][1] = new KeyButton(10,"·", context);
        keys[3][2] = new KeyButton(11,"\ue86e", context);
        keys[3][3] = new KeyButton(15,String.valueOf('−'),context);
        keys[3][4] = new KeyButton(14,"↵", context);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        setWillNotDraw(false);

        for (KeyButton[] row: keys)
            for (KeyButton key: row)
            {
                key.setOnClickListener(this);
                addView(key);
            }

    }



    /**
     * The argument is a key code, not a grid position.
     */
    public int getKeyBackgroundColor(int code)
    { return colors.backgroundColors[code]; }
    public int getKeyTextColor (int code)
    { return colors.textColors[code];}
    public KeyButton getKey(int key)
    {
        // Linear search over the grid; returns null when no key has the code.
        for (KeyButton line[] : keys)
            for (KeyButton butt : line)
                if (butt.keyCode == key)
                    return butt;
        return null;
    }

    public void setKeyBackgroundColor(int code, int color)
    {
        colors.backgroundColors[code] = color;
        getKey(code).setBackgroundColor(color);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The outline is drawn after the children so it appears on top of the keys.
        super.dispatchDraw(canvas);
        if (editable)
            highlight.drawOutline(canvas);
    }

    public void setKeyTextColor(int code, int color)
    {
        colors.textColors[code] = color;
        getKey(code).setTextColor(color);
    }

    /**
     * Pushes the current KeyColors values to every key, e.g. after a theme or load.
     */
    public void applyColors()
    {
        for (KeyButton row[]: keys)
            for (KeyButton key : row)
            {
                key.setTextColor(colors.textColors[key.keyCode]);
                key.setBackgroundColor(colors.backgroundColors[key.keyCode]);
            }
    }

    @Override
    public void onClick(View view)
    {
        if (listener != null)
            listener.onKeySelected((KeyButton) view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = 0;
        int height= 0;
        // Each row's height comes from its first key, and keys are placed one after another, so
        // positions follow directly from onMeasure's sizes.
        for (int row = 0; row < rows; row++)
        {
            int bottom = height + keys[row][0].getMeasuredHeight();
            int right  = width;
            for (int col = 0; col < columns; col++)
            {
                int left = right;
                right += keys[row][col].getMeasuredWidth();

                keys[row][col].layout(left, height, right, bottom);
            }
            height = bottom;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's measurement fixes this view's size; the keys divide it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float totalWidth  =  getMeasuredWidth();
        float totalHeight = getMeasuredHeight();
        float keyWidth = totalWidth / columns;
        float keyHeight = totalHeight / rows;

        int x = 0;
        int y = 0;
        float bottom;
        float right;

        for (int row = 0; row < rows; row++)
        {
            // Edges are rounded from cumulative positions rather than rounding each size, so sizes
            // add up exactly: width 1003 gives edges 201, 402, 602, 802, 1003 and widths 201, 201,
            // 200, 200, 201.
            bottom =  Math.round(keyHeight * (row+1));
            right = 0;
            for (int col = 0; col < columns; col++)
            {
                int oldRight = x;
                right = Math.round(keyWidth * (col + 1));
                keys[row][col].measure(
                        MeasureSpec.makeMeasureSpec(
                                (int) right - oldRight,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int) bottom - y,
                                MeasureSpec.EXACTLY));
                x = (int) right;

            }
            x = 0;
            y = (int) bottom;
        }

    }

    public void setKeypadListener( KeypadListener listener)
    {
        this.listener = listener;
    }


    public void setKeysFocusable(boolean newValue)
    {
        for (KeyButton keyLine[]: keys)
            for (KeyButton keyButton: keyLine)
                keyButton.setFocusable(newValue);
    }
}
