/*
 * Draws and hit-tests a pie chart legend: one colored swatch per entry beside an editable text
 * layer, stacked in columns. Entries stack downward from the origin; when a wrap limit is set, a
 * column ends once the next entry would take its height past that limit, and the next column
 * starts the widest entry's width plus four spacings further over. In vertical mode columns grow
 * rightward from originX, otherwise they are mirrored from the right edge of the measured content.
 * The same column walk is repeated in measure, layoutItems, computeRect, draw and indexAt, so any
 * change to it must be made in all of them.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import zaltara.piechartmaker.R;

public class PieLegendView {
    /**
     * Set by measure; layoutItems and the mirrored layout read contentWidth, so measure must run
     * before setLayout.
     */
    private float contentWidth,contentHeight;
    /**
     * Compared against accumulated column height, not width; 0 or less turns wrapping off.
     */
    private float wrapWidth;
    /**
     * Unit for every gap and swatch size, 0.8 times the text size.
     */
    float spacing;
    boolean vertical;
    public EditableTextLayer[] items;
    public float originX,originY;
    /**
     * One color per item, set through setColors; draw and computeRect index it for every item, so
     * it must be at least as long as items before either runs.
     */
    int[] colors;
    Paint paint;
    Paint focusPaint;
    /**
     * Focus and selection are item indexes, -1 meaning none; their highlight rectangles are kept
     * in unscaled layout units.
     */
    int focusIndex=-1;
    RectF focusRect=new RectF();
    Paint selectPaint;
    public int selectIndex=-1;
    RectF selectRect=new RectF();

    public PieLegendView(String[] labels, String[] hints, float size, Context context)
    {
        init(labels,hints,size,context);
    }

    /**
     * Builds one text layer per label with the hint at the same index, so hints needs at least as
     * many entries as labels; measure runs here with wrapWidth still 0, so a later wrap limit
     * needs another measure.
     */
    private void init(String[] labels, String[] hints, float size, Context context)
    {
        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(context.getResources().getColor(R.color.transparentfocus));
        selectPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(context.getResources().getColor(R.color.transparentselect));
        spacing=size*.8f;
        items= new EditableTextLayer[labels.length];
        for(int j=0;j<labels.length;j++)
        {
            items[j]= new EditableTextLayer(labels[j],size,context);
            items[j].setHint(hints[j]);
            items[j].setAlignment(0);
        }
        measure();
    }

    /**
     * Repeats the draw walk and fills rect with the hit area of the swatch at index: 2 spacings
     * wide starting half a spacing into the column, and one spacing above and below the row's
     * middle, larger than the drawn swatch. An index outside the items leaves rect unchanged.
     */
    private void computeRect(RectF rect, int index)
    {
        float origRow=originY;
        float row=origRow;
        float rowOffset=0;
        float rowWidth=0;
        for(int j=0;j<items.length;j++)
        {
            paint.setColor(colors[j]);
            float height=items[j].getLayoutHeight();
            // Wraps only when the entry would pass the limit and isn't first in its column, so an
            // entry taller than the limit still gets a column. Example: limit 100, spacing 10,
            // entries 40 high and 50 wide: rows start at 0 and 45, the third would reach 130 and
            // moves to a new column 90 over.
            if(wrapWidth>0&&row+height-originY>wrapWidth&&row>originY)
            {
                rowOffset+=rowWidth+spacing*4;
                rowWidth=0;
                row=origRow;
            }
            rowWidth=Math.max(rowWidth,items[j].getLayoutWidth());
            if(j==index)
            {
                if(vertical)
                {
                    rect.set(originX+rowOffset+spacing*.5f,
                            row+height*.5f-spacing,
                            originX+rowOffset+spacing*2.5f,
                            row+height*.5f+spacing);
                }
                else
                {
                    rect.set(originX+contentWidth-rowOffset-spacing*2.5f,
                            row+height*.5f-spacing,
                            originX+contentWidth-rowOffset-spacing*.5f,
                            row+height*.5f+spacing);
                }
            }
            row+=height+spacing*.5f;
        }
    }

    /**
     * Highlights are drawn before the swatch and text so they sit behind them; every coordinate is
     * a layout unit multiplied by currentScale.
     */
    public void draw(Canvas canvas, float currentScale, boolean lockCursor, boolean showFocus)
    {
        float origRow=originY;
        float row=origRow;
        float rowOffset=0;
        float rowWidth=0;
        for(int j=0;j<items.length;j++)
        {
            paint.setColor(colors[j]);
            float height=items[j].getLayoutHeight();
            if(wrapWidth>0&&row+height-originY>wrapWidth&&row>originY)
            {
                rowOffset+=rowWidth+spacing*4;
                rowWidth=0;
                row=origRow;
            }
            rowWidth=Math.max(rowWidth,items[j].getLayoutWidth());
            if(j==focusIndex)
            {
                canvas.drawRect(focusRect.left*currentScale,focusRect.top*currentScale,
                        focusRect.right*currentScale,focusRect.bottom*currentScale,focusPaint);
            }
            if(j==selectIndex)
            {
                canvas.drawRect(selectRect.left*currentScale,selectRect.top*currentScale,
                        selectRect.right*currentScale,selectRect.bottom*currentScale,selectPaint);
            }
            if(vertical)
            {
                // The drawn swatch is one spacing square, from 1 to 2 spacings into the column and
                // centered on the row.
                canvas.drawRect((originX+rowOffset+spacing)*currentScale,
                        (row+(height-spacing)*.5f)*currentScale,
                        (originX+rowOffset+spacing*2)*currentScale,
                        (row+(height+spacing)*.5f)*currentScale,
                        paint);
            }
            else
            {
                canvas.drawRect((originX+contentWidth-rowOffset-spacing*2)*currentScale,
                        (row+(height-spacing)*.5f)*currentScale,
                        (originX+contentWidth-rowOffset-spacing)*currentScale,
                        (row+(height+spacing)*.5f)*currentScale,
                        paint);
            }
            items[j].draw(canvas,currentScale,lockCursor,showFocus);
            // The next row starts after this entry plus a half-spacing gap.
            row+=height+spacing*.5f;
        }
    }

    public void getFocusCenter(float[] out)
    {
        out[0]=focusRect.centerX();
        out[1]=focusRect.centerY();
    }

    public float getHeight()
    {
        return contentHeight;
    }

    public float getWidth()
    {
        return contentWidth;
    }

    /**
     * Tests only the selected entry's rectangle, so it gives a meaningful answer only after
     * setSelected or updateSelectRect has filled it.
     */
    public boolean contains(float x, float y)
    {
        return selectRect.contains(x,y);
    }

    /**
     * Steps forward through 0..n-1 and then back to -1, dropping any selection.
     */
    public int nextFocus()
    {
        selectIndex=-1;
        focusIndex++;
        if(focusIndex>=items.length)
        {
            focusIndex=-1;
        }
        updateFocusRect();
        return focusIndex;
    }

    /**
     * Steps backward; from -1 it goes to the last item, and from 0 to -1.
     */
    public int prevFocus()
    {
        selectIndex=-1;
        int cursor=focusIndex;
        if(cursor<0)
        {
            cursor=items.length;
        }
        cursor--;
        focusIndex=cursor;
        updateFocusRect();
        return focusIndex;
    }

    //-1 indicates no item at that position
    public int indexAt(float x, float y)
    {
        // Returns the first entry whose swatch hit area holds the point, using the same bounds as
        // computeRect; the text itself is not hit-tested.
        float origRow=originY;
        float row=origRow;
        float rowOffset=0;
        float rowWidth=0;
        for(int j=0;j<items.length;j++)
        {
            float height=items[j].getLayoutHeight();
            if(wrapWidth>0&&row+height-originY>wrapWidth&&row>originY)
            {
                rowOffset+=rowWidth+spacing*4;
                rowWidth=0;
                row=origRow;
            }
            rowWidth=Math.max(rowWidth,items[j].getLayoutWidth());
            if(vertical)
            {
                if(x>originX+rowOffset+spacing*.5f&&x<originX+rowOffset+spacing*2.5f)
                {
                    float middle=row+height*.5f;
                    if(y>middle-spacing&&y<middle+spacing)
                    {
                        return j;
                    }
                }
            }
            else
            {
                if(x>originX+contentWidth-rowOffset-spacing*2.5f&&x<originX+contentWidth-rowOffset-spacing*.5f)
                {
                    float middle=row+height*.5f;
                    if(y>middle-spacing&&y<middle+spacing)
                    {
                        return j;
                    }
                }
            }
            row+=height+spacing*.5f;
        }
        return -1;
    }


    public void setColors(int[] colors)
    {
        // Keeps the given array itself, so later changes to it show up in the next draw.
        this.colors=colors;
    }

    public void updateFocusRect()
    {
        computeRect(focusRect,focusIndex);
    }

    public void setWrapWidth(float width)
    {
        wrapWidth=width;
    }

    public void setLayout(float x, float y, boolean vertical)
    {
        this.vertical=vertical;
        originX=x;
        originY=y;
        // Mirrored layouts give the layers cursor mode 1 and vertical ones 0; the items are then
        // placed right away using the current contentWidth.
        int cursorMode=!vertical?1:0;
        for(EditableTextLayer layout:items)
        {
            layout.setCursorMode(cursorMode);
        }
        layoutItems();
    }

    public void setSelected(int index)
    {
        selectIndex=index;
        if(index>=0)
        {
            updateSelectRect();
        }
    }

    public void updateSelectRect()
    {
        // Reuses the focus rectangle when focus and selection are the same item, skipping a second
        // column walk.
        if(focusIndex>=0&&focusIndex==selectIndex)
        {
            selectRect.set(focusRect);
        }
        else
        {
            computeRect(selectRect,selectIndex);
        }
    }

    /**
     * In wrap mode each column's height is summed with half-spacing gaps, and finished columns add
     * their width plus four spacings. Afterwards 3.5 spacings of swatch margin go onto the width,
     * and the trailing half-spacing gap comes off the height. Without wrapping, two entries 40
     * high at spacing 10 give 45 + 45 - 5 = 85.
     */
    public void measure()
    {
        float w=0;
        float h=0;
        float rowWidth=0;
        contentHeight=0;
        contentWidth=0;

        if(wrapWidth>0)
        {

            for(EditableTextLayer child:items)
            {
                w=child.getLayoutWidth();
                float itemHeight=child.getLayoutHeight()+spacing*.5f;
                // Same test as the layout walks: contentHeight here plays the part of row minus
                // originY there.
                if(contentHeight+itemHeight-spacing*.5f>wrapWidth&&contentHeight>0)
                {
                    rowWidth+=contentWidth+spacing*4;
                    contentWidth=w;
                    h=Math.max(h,contentHeight);
                    contentHeight=itemHeight;
                }
                else
                {
                    contentHeight+=itemHeight;
                    contentWidth=Math.max(contentWidth,w);
                }
            }
            contentWidth+=rowWidth;
            contentHeight=Math.max(h,contentHeight);
        }
        else
        {
            for(EditableTextLayer child:items)
            {
                contentWidth=Math.max(contentWidth,child.getLayoutWidth());
                contentHeight+=spacing*.5f+child.getLayoutHeight();
            }
        }
        //now these are maximums, add margins to content width and subtract extra spacing
        contentWidth+=spacing*3.5f;
        contentHeight-=spacing*.5f;
    }

    /**
     * Puts each text layer 3 spacings past its column start, leaving room for the swatch.
     */
    public void layoutItems()
    {
        float origRow=originY;
        float row=origRow;
        float rowOffset=0;
        float rowWidth=0;
        for(EditableTextLayer layout:items)
        {
            float height=layout.getLayoutHeight();
            if(wrapWidth>0&&row+height-originY>wrapWidth&&row>originY)
            {
                rowOffset+=rowWidth+spacing*4;
                rowWidth=0;
                row=origRow;
            }
            float xOffset=rowOffset+spacing*3;
            if(vertical)
            {
                xOffset+=originX;
            }
            else
            {
                // Mirrored mode places the text so its right edge sits 3 spacings before the
                // column's mirrored start.
                xOffset=contentWidth+originX-xOffset-layout.getLayoutWidth();
            }
            layout.setOffset(xOffset,row);

            rowWidth=Math.max(rowWidth,layout.getLayoutWidth());
            row+=height+spacing*.5f;
        }
    }

    public void setItemsColor(int color)
    {
        for(EditableTextLayer layout:items)
        {
            layout.setTextColor(color);
        }
    }

    /**
     * Changes spacing along with the size but doesn't remeasure or relayout, so measure and then
     * setLayout or layoutItems must follow.
     */
    public void setTextSize(float size)
    {
        for(EditableTextLayer layout:items)
        {
            layout.setTextSize(size);
        }
        spacing=size*.8f;
    }

    /**
     * Only the indexes are reset; focusRect and selectRect keep their last values.
     */
    public void clearSelection()
    {
        selectIndex=-1;
        focusIndex=-1;
    }
}
