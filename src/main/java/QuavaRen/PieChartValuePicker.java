/*
 * Shows a scrollable table where each category has a value column and a percentage column, plus a
 * total row, and lets the user pick one cell's text by tapping it or by using the keyboard.
 * setData builds the formatted labels, column widths and content size, and onDraw paints them. The
 * row-number column and the category header row stay fixed while the body scrolls. Touch input
 * goes through a GestureDetector into PickerGestureListener, which scrolls, flings or hit-tests
 * taps. Arrow keys move a focus cell, and scrollToFocus animates the scroll to keep it visible.
 * scrollX and scrollY live in content coordinates and are bounded by clampScroll, which uses the
 * sizes from setData.
 */
package QuavaRen;

import ZendaTix.Spreadsheet;
import ZendaTix.PieChartSettings;
import ZendaTix.NumericTextUtils;

import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import utils.DensityUtils;
import utils.Haptics;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;

import zaltara.piechartmaker.R;
import zaltara.piechartmaker.DrawableIds;

public class PieChartValuePicker extends View {
    /**
     * Every callback returns true, so this view consumes each gesture it receives.
     */
    private class PickerGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what makes GestureDetector go on to deliver scroll,
            // fling and tap callbacks for the same gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is in pixels per second, and the time listener multiplies this speed by
            // elapsed milliseconds. For example, a 2000 px/s fling gives a speed of 1.0, which is
            // 1 px per ms at the start.
            flingSpeed = Math.hypot(velocityX, velocityY) * 0.0005f;
            // This is the direction of finger travel; the time listener subtracts its components
            // so the content follows the finger.
            flingAngle = Math.atan2(velocityY, velocityX);
            flingAnimator.start();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector reports distance as old position minus new position, so adding it
            // moves the content along with the finger.
            scrollX += distanceX;
            scrollY += distanceY;

            clampScroll();
            invalidate();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Converts the touch point from view coordinates to content coordinates, which is the
            // space the cell bounds use.
            float x = e.getX() + scrollX;
            float y = e.getY() + scrollY;

            // The accumulated cell bounds start after the row-number column and below the header
            // row.
            float cellLeft = headerWidth;
            float cellRight = headerWidth;
            float cellTop = rowHeight;
            float cellBottom = rowHeight;

            int r;
            // The selection is reset on every tap, so tapping outside the cells clears the
            // previous highlight.
            selectedColumn = -1;
            selectedPart = -1;
            hasSelection = false;
            selectedRow = -1;

            // Only points inside the data area are hit-tested, meaning past the header column,
            // below the header row, and within the content size.
            if (x > headerWidth && x < contentWidth && y > rowHeight && y < contentHeight) {
                //Find the tapped category and whether its value or percentage cell was hit
                for (r = 0; r < columnCount; r++) {
                    // Each category is a value cell [0] followed by a percentage cell [1].
                    // Example: headerWidth 30 with widths {40,35},{50,45} and x = 100: the value
                    // right edge is 70 and the percentage right edge is 105, so the tap hits
                    // column 0, part 1, with cellLeft 70.
                    cellRight += cellWidths[r][0];

                    if (x < cellRight) {
                        selectedColumn = r;
                        selectedPart = 0;
                        cellLeft = cellRight - cellWidths[r][0];
                        break;
                    }

                    cellRight += cellWidths[r][1];

                    if (x < cellRight) {
                        selectedColumn = r;
                        selectedPart = 1;
                        cellLeft = cellRight - cellWidths[r][1];
                        break;
                    }
                }

                if (selectedColumn >= 0) {
                    // Row r spans rowHeight*(r+1) to rowHeight*(r+2), because row 0 sits under the
                    // header row.
                    for (r = 0; r < rowCount; r++) {
                        cellBottom += rowHeight;

                        if (y < cellBottom) {
                            selectedRow = r;
                            cellTop = cellBottom - rowHeight;
                            break;
                        }
                    }

                    //Below the values only the total row of the value cells can be picked
                    if (selectedRow < 0) {
                        if (selectedPart == 0) {
                            selectedRow = rowCount;
                            hasSelection = true;
                            cellTop = cellBottom;
                            cellBottom = cellTop + rowHeight;
                        }
                        else {
                            selectedColumn = -1;
                            selectedPart = -1;
                        }
                    }
                    else {
                        hasSelection = true;
                    }
                }
            }

            if (hasSelection) {
                // The rectangle is in content coordinates and is drawn inside the scrolled canvas
                // in onDraw.
                selectionRect.set(cellLeft, cellTop, cellRight, cellBottom);

                if (listener != null) {
                    String value;

                    if (selectedPart == 0) {
                        // A row index equal to rowCount stands for the total row.
                        if (selectedRow == rowCount) {
                            value = totalLabels[selectedColumn];
                        }
                        else {
                            value = valueLabels[selectedColumn][selectedRow];
                        }
                    }
                    else {
                        value = percentLabels[selectedColumn][selectedRow];
                    }

                    listener.onValuePicked(value);
                }

                Haptics.tap();
                // After one reported pick the listener is cleared, so later picks are not reported
                // until setValuePickerListener is called again.
                listener = null;
                invalidate();
            }

            return true;
        }
    }

    /**
     * Receives the displayed label text of the picked cell, already formatted.
     */
    public interface ValuePickerListener {
        void onValuePicked(String value);
    }

    /**
     * Fling state: the speed is in pixels per millisecond and the angle is in radians. onFling
     * sets both and the time listener consumes them.
     */
    private double flingSpeed;
    private double flingAngle;

    /**
     * These hold the end value of the scroll animation on each axis, so repeated key presses
     * compare against the destination rather than the current position.
     */
    float targetX = 0.0f;
    float targetY = 0.0f;

    ValuePickerListener listener;

    float padding = DensityUtils.dpToPx(10.0f);
    /**
     * Default size in dp; the constructor replaces it with the styled attribute or with this value
     * converted to pixels.
     */
    float textSize = 10.0f;
    GestureDetector gestureDetector;

    TimeAnimator flingAnimator = new TimeAnimator();

    /**
     * Tapped cell: part 0 is the value cell and 1 is the percentage cell. A row equal to rowCount
     * means the total row, and -1 means nothing is selected.
     */
    int selectedColumn = -1;
    int selectedPart = -1;
    int selectedRow = -1;
    boolean hasSelection = false;
    RectF selectionRect = new RectF();
    RectF focusRect = new RectF();

    /**
     * Keyboard focus cell, using the same encoding as the selection fields.
     */
    int focusColumn = 0;
    int focusPart = 0;  //0: Values, not percent
    int focusRow = 0;

    ValueAnimator scrollXAnimator = new ValueAnimator();
    ValueAnimator scrollYAnimator = new ValueAnimator();

    float headerWidth;
    float rowHeight;

    /**
     * Full table size in pixels, including the header column and header row. clampScroll uses it.
     */
    int contentWidth;
    int contentHeight;
    /**
     * cellWidths[c][0] is the width of column c's value cell and [c][1] is the width of its
     * percentage cell.
     */
    float [][] cellWidths;

    float scrollX;
    float scrollY;

    String [] categoryNames;
    /**
     * Indexed [column][row]; columns shorter than rowCount are padded with zero labels.
     */
    String [][] valueLabels;
    String [][] percentLabels;
    String [] totalLabels;
    int columnCount;    //Number of columns (categories)
    int rowCount;       //Max number of values in a category

    Paint textPaint;
    Paint linePaint;
    Paint selectionPaint;
    Paint focusPaint;

    public PieChartValuePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only attribute index 0 is read, as a dimension for the text size.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.valuePickerAttrs, 0, 0);

        try {
            textSize = a.getDimension(0, DensityUtils.dpToPx(textSize));
        } finally {
            a.recycle();
        }

        // Example: a 30 px text size gives 45 px rows.
        rowHeight = textSize * 1.5f;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
        linePaint.setColor(Color.DKGRAY);

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(Color.BLACK);
        selectionPaint.setAlpha(20);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setColor(getResources().getColor(R.color.transparentfocus));

        // The row-number column is one and a half times as wide as the text "100".
        headerWidth = 1.5f * textPaint.measureText("100");
        // Focusable so that the key handlers receive arrow and Enter events.
        setFocusable(true);

        gestureDetector = new GestureDetector(context, new PickerGestureListener());
        gestureDetector.setIsLongpressEnabled(true);

        // Used only by scrollToFocus. Each update clamps the value, so an animation toward an
        // out-of-range target stops at the edge.
        scrollXAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollX = (float) animation.getAnimatedValue();
                clampScroll();
                invalidate();
            }
        });

        scrollXAnimator.setDuration(50);
        scrollYAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollY = (float) animation.getAnimatedValue();
                clampScroll();
                invalidate();
            }
        });

        scrollYAnimator.setDuration(50);

        // Each frame moves by speed × elapsed ms, then lowers the speed by 0.0025 per ms. A speed
        // of 1.0 therefore stops after 400 ms. The int cast drops sub-pixel steps.
        flingAnimator.setTimeListener( new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                double distance = flingSpeed * deltaTime;
                int dx = (int) (distance * Math.cos(flingAngle));
                int dy = (int) (distance * Math.sin(flingAngle));

                scrollX -= dx;
                scrollY -= dy;

                clampScroll();
                invalidate();

                flingSpeed -= deltaTime * 0.0025000002f;

                if (flingSpeed <= 0.0) {
                    flingAnimator.cancel();
                }
            }
        });
    }

    /**
     * Turns a number into display text: zero, or a value too large for a double, becomes a symbol
     * or "0". Other values are written plainly or in exponent form, then passed through
     * formatNumber.
     */
    public String formatDecimal(BigDecimal decimal) {
        double value = decimal.doubleValue();

        String string;

        if (Double.isInfinite(value) || value == 0.0) {
            if (value == Double.POSITIVE_INFINITY) {
                string = String.valueOf('\u221E');
            }
            else {
                string = "0";
            }

            // This overrides the "0" set above when the double overflowed negatively.
            if (value == Double.NEGATIVE_INFINITY) {
                string = String.valueOf((char) 0xE91C);     //-Infinite
            }
        }
        else {
            // The length measure is digits plus the absolute scale after stripping zeros. 1234.5
            // gives 5 + 1 = 6, so it is written plainly. 12000000000 becomes 12 with scale -9,
            // giving 2 + 9 = 11, so toString yields "1.2E+10".
            decimal = decimal.stripTrailingZeros();
            int precision = decimal.precision() + Math.abs(decimal.scale());

            if (precision < 10) {
                string = decimal.toPlainString();
            }
            else {
                string = decimal.toString();
            }
        }

        return formatNumber(string);
    }

    public void clampScroll() {
        // The lower bound wins when the content is smaller than the view, so the scroll then stays
        // at 0.
        scrollX = Math.max(0.0f, Math.min (contentWidth - getWidth(), scrollX));
        scrollY = Math.max(0.0f, Math.min (contentHeight - getHeight(), scrollY));
    }

    /**
     * Applies user display settings to number text: exponent marking, thousands separators and the
     * decimal marker.
     */
    public String formatNumber(String s) {
        // A lone infinity symbol is returned as is, skipping separators and the marker swap.
        if (s.length() == 1 && NumericTextUtils.isInfinitySymbol(s.charAt(0))) {
            return s;
        }

        //Exponent notation, otherwise insert thousands separators if enabled
        if (s.contains("E")) {
            int ePosition;
            s = s.replace('E', '\ue86d');

            // After the E is replaced, the first '+' is the exponent sign, so it is dropped.
            ePosition = s.indexOf('+');

            if (ePosition != -1) {
                s = s.substring(0, ePosition) + s.substring(ePosition + 1);
            }
        }
        else if (PieChartSettings.getInstance().isSeparator) {
            // Separators go only into the integer part, every three digits left of the decimal
            // point, and never before a leading minus. Example: "-1234567.5" has decimalPosition 8
            // and offset 1, so inserts happen at 5 and then 2, giving "-1␣234␣567.5". Working
            // right to left keeps the earlier indexes valid.
            int decimalPosition = s.indexOf('.');

            if (decimalPosition == -1) {
                decimalPosition = s.length();
            }

            String separator;

            // The default is a thin space; separator type 1 chooses a character that depends on
            // the decimal marker.
            separator = String.valueOf('\u2009');

            if (PieChartSettings.getInstance().separatorType == 1) {
                if (PieChartSettings.getInstance().decimalMarker == 0) {
                    separator = String.valueOf('\ue921');
                }
                else {
                    separator = String.valueOf('\ue922');
                }
            }

            int offset = 0;

            if (s.charAt(0) == '-') {
                offset = 1;
            }

            for (int i = decimalPosition - 3; i > offset; i -= 3) {
                s = s.substring(0, i) + separator + s.substring(i);
            }
        }

        // Runs after separators are inserted; only the decimal point is a '.', so only it turns
        // into a comma.
        if (PieChartSettings.getInstance().decimalMarker == 1) {
            s = s.replace('.', ',');
        }

        return s;
    }

    /**
     * Computes the focus cell's rectangle in content coordinates from cellWidths, then animates
     * each axis just far enough to show it beside the fixed header column and header row.
     */
    public void scrollToFocus() {
        float left = headerWidth;
        float top = (focusRow  + 1) * rowHeight;

        for (int c = 0; c < focusColumn; c++) {
            left = left + cellWidths[c][0] + cellWidths[c][1];
        }

        float width;

        if (focusPart == 0) {
            width = cellWidths[focusColumn][0];
        }
        else {
            left += cellWidths[focusColumn][0];
            width = cellWidths[focusColumn][1];
        }

        focusRect.set(left, top, left + width, top + rowHeight);

        // maximumX is the scroll that puts the cell's right edge at the view edge, and minimumX
        // puts its left edge just past the header column. Example: view width 300 and cell right
        // edge 420 give maximumX 120, so a scrollX of 0 animates to 120.
        float minimumX = focusRect.left - headerWidth;
        float maximumX = focusRect.right - getWidth();
        float minimumY = focusRect.top - rowHeight;
        float maximumY = focusRect.bottom - getHeight();

        // While an animation runs, it restarts only if the new target lies further away, so fast
        // key repeats extend the scroll instead of shortening it.
        if (scrollX < maximumX && (!scrollXAnimator.isRunning() || maximumX > targetX)) {
            scrollXAnimator.cancel();
            targetX = maximumX;
            scrollXAnimator.setFloatValues(scrollX, maximumX);
            scrollXAnimator.start();
        }
        else if (scrollX > minimumX && (!scrollXAnimator.isRunning() ||  minimumX < targetX)) {
            scrollXAnimator.cancel();
            targetX = minimumX;
            scrollXAnimator.setFloatValues(scrollX, minimumX);
            scrollXAnimator.start();
        }

        if (scrollY < maximumY && (!scrollYAnimator.isRunning() ||  maximumY > targetY)) {
            scrollYAnimator.cancel();
            targetY = maximumY;
            scrollYAnimator.setFloatValues(scrollY, maximumY);
            scrollYAnimator.start();
        }
        else if (scrollY > minimumY && (!scrollYAnimator.isRunning() || minimumY < targetY)) {
            scrollYAnimator.cancel();
            targetY = minimumY;
            scrollYAnimator.setFloatValues(scrollY, minimumY);
            scrollYAnimator.start();
        }

        invalidate();
    }

    public void commitSelection() {
        // Callers set hasSelection themselves; this only moves the highlight onto the focus cell.
        selectionRect.set(focusRect);
        invalidate();
    }

    /**
     * Takes values[column][row], where columns may differ in length. precision is the number of
     * decimals for percentages, and columnLabels must have an entry for each column.
     */
    public void setData(final BigDecimal [][]values, int precision, int [] columnLabels, Typeface typeface) {
        double total;

        textPaint.setTypeface(typeface);

        columnCount = values.length;
        categoryNames = new String[columnCount];

        for (int r = 0; r < columnCount; r++) {
            categoryNames[r] = Spreadsheet.columnLabel(columnLabels[r]);
        }

        rowCount = 0;

        for (final BigDecimal[] columnValues : values) {
            rowCount = Math.max(rowCount, columnValues.length);
        }

        valueLabels = new String[columnCount][rowCount];
        percentLabels = new String[columnCount][rowCount];

        totalLabels = new String[columnCount];

        cellWidths = new float[columnCount][2];
        // Two extra rows cover the header row and the total row.
        contentHeight = (int) (rowHeight * (rowCount + 2));

        for (int r = 0; r < values.length; r++) {
            total = 0.0;

            for (final BigDecimal value : values[r]) {
                total += value.doubleValue();
            }

            // Each cell is at least two row heights wide, even for short labels.
            cellWidths[r][0] = 2.0f * rowHeight;
            cellWidths[r][1] = 2.0f * rowHeight;

            for (int i = 0; i < rowCount; i++) {
                if (i < values[r].length) {
                    valueLabels[r][i] = formatDecimal(values[r][i]);
                    // The share is rounded half up to precision decimals and then stripped.
                    // Example: 1, 1, 1 with precision 1 gives 33.333… → "33.3%". A zero total
                    // gives 0% for every cell instead of dividing by zero.
                    percentLabels[r][i] = formatDecimal(BigDecimal.valueOf(total == 0.0 ? 0.0 : (values[r][i].doubleValue() / total) * 100.0).setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros()) + "%";
                }
                else {
                    valueLabels[r][i] = "0";
                    percentLabels[r][i] = "0%";
                }

                // Widens each cell to its widest label plus padding.
                cellWidths[r][0] = Math.max(textPaint.measureText(valueLabels[r][i]) + padding, cellWidths[r][0]);
                cellWidths[r][1] = Math.max(textPaint.measureText(percentLabels[r][i]) + padding, cellWidths[r][1]);
            }

            totalLabels[r] = formatDecimal(BigDecimal.valueOf(total).stripTrailingZeros());
            // The total appears only in the value cell, so only [0] is widened.
            cellWidths[r][0] = Math.max(textPaint.measureText(totalLabels[r]) + padding, cellWidths[r][0]);
        }

        float width = headerWidth;

        for (final float [] cellWidth : cellWidths) {
            width = width + cellWidth[0] + cellWidth[1];
        }

        contentWidth = (int) width;

        // The content size changed, so layout and drawing must be redone.
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the animators so they do not keep scrolling and invalidating after detach.
        flingAnimator.cancel();
        scrollXAnimator.cancel();
        scrollYAnimator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x;
        float y;
        // Row numbers are centered using the width of the text "20".
        float offsetX = (headerWidth - textPaint.measureText("20")) * 0.5f;
        float height;

        canvas.drawLine(0, rowHeight, getWidth(), rowHeight, linePaint);
        canvas.drawLine(headerWidth, 0, headerWidth, getHeight(), linePaint);

        canvas.save();

        // The row numbers are clipped to the header column and scroll only vertically.
        canvas.clipRect(0.0f, rowHeight, headerWidth, getHeight());
        canvas.translate(0, -scrollY);

        for (int r = 0; r < rowCount; r++) {
            // The baseline is 0.77 row below the row's top. Example: rowHeight 45 and r = 0 give y
            // = 79.65, which is 34.65 below the top at 45.
            y = (r + 1.77f) * rowHeight;
            canvas.drawText(String.valueOf(r + 1), offsetX, y, textPaint);
        }

        canvas.drawText("\u2211", offsetX, (rowCount + 1.77f) * rowHeight, textPaint);

        canvas.restore();

        x = headerWidth;
        height = rowHeight * 0.77f;

        canvas.save();
        // The category names scroll only horizontally and are centered across both cells of their
        // category.
        canvas.clipRect(headerWidth, 0.0f, getWidth(), rowHeight);

        canvas.translate(-scrollX, 0);

        for (int r = 0; r < categoryNames.length; r++) {
            offsetX = (0.5f * (cellWidths[r][0] + cellWidths[r][1] - textPaint.measureText(categoryNames[r])));
            canvas.drawText(categoryNames[r], x + offsetX, height, textPaint);
            x = x + cellWidths[r][0] + cellWidths[r][1];
        }

        canvas.restore();

        canvas.save();
        // The horizontal row lines scroll vertically but span the full view width.
        canvas.clipRect(0.0f, rowHeight, getWidth(), getHeight());
        canvas.translate(0, -scrollY);

        for (int r = 0; r < rowCount; r++) {
            canvas.drawLine(0, rowHeight * (r + 2), getWidth(), rowHeight * (r + 2), linePaint);
        }

        canvas.restore();

        canvas.save();
        canvas.clipRect(headerWidth, 0.0f, getWidth(), getHeight());
        canvas.translate(-scrollX, 0);

        x = headerWidth;

        for (int r = 0; r < columnCount; r++) {
            // The line between value and percentage cells starts below the header, while lines
            // between categories run the full height. No line is drawn after the last category.
            canvas.drawLine(x + cellWidths[r][0], rowHeight, x + cellWidths[r][0], getHeight(), linePaint);

            if (r + 1 < columnCount) {
                canvas.drawLine(x + cellWidths[r][0] + cellWidths[r][1], 0, x + cellWidths[r][0] + cellWidths[r][1], getHeight(), linePaint);
            }

            x = x + cellWidths[r][0] + cellWidths[r][1];
        }

        canvas.restore();

        canvas.save();
        // The body scrolls on both axes, and each label is right-aligned half a padding in from
        // its cell's right edge.
        canvas.clipRect(headerWidth, rowHeight, getWidth(), getHeight());
        canvas.translate(-scrollX, -scrollY);

        x = headerWidth;
        float textX;

        for (int r = 0; r < valueLabels.length; r++) {
            for (int i = 0; i < rowCount; i++) {
                y = (i + 1.77f) * rowHeight;
                textX = cellWidths[r][0] - 0.5f * padding - textPaint.measureText(valueLabels[r][i]);
                canvas.drawText(valueLabels[r][i], textX + x, y, textPaint);
            }

            y = (rowCount + 1.77f) * rowHeight;
            textX = cellWidths[r][0] - 0.5f * padding - textPaint.measureText(totalLabels[r]);
            canvas.drawText(totalLabels[r], textX + x, y, textPaint);
            x += cellWidths[r][0];

            for (int i = 0; i < rowCount; i++) {
                y = (i + 1.77f) * rowHeight;
                textX = cellWidths[r][1] - 0.5f * padding - textPaint.measureText(percentLabels[r][i]);
                canvas.drawText(percentLabels[r][i], textX + x, y, textPaint);
            }

            x += cellWidths[r][1];
        }

        // Focus is drawn only while the view has focus. The selection is drawn after it, so it
        // sits on top; both rectangles are in content coordinates.
        if (hasFocus()) {
            canvas.drawRect(focusRect, focusPaint);
        }

        if (hasSelection) {
            canvas.drawRect(selectionRect, selectionPaint);
        }

        canvas.restore();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only unmodified keys are handled; everything else goes to the superclass.
        switch(keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.hasNoModifiers()) {
                    // Pressing Enter marks the focus cell as selected; the value is reported when
                    // the key is released.
                    commitSelection();
                    hasSelection = true;

                    return true;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.hasNoModifiers()) {
                    // The total row has only value cells, so left and right step whole categories
                    // there.
                    if (focusRow == rowCount) {
                        focusColumn = Math.min(focusColumn + 1, columnCount - 1);
                        focusPart = 0;
                    }
                    else {
                        if (focusPart == 0 ) {
                            focusPart = 1;
                        }
                        else if (focusColumn < columnCount - 1) {
                            focusColumn += 1;
                            focusPart = 0;
                        }
                    }

                    scrollToFocus();

                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.hasNoModifiers()) {
                    if (focusRow == rowCount) {
                        focusColumn = Math.max(focusColumn - 1, 0);
                        focusPart = 0;
                    }
                    else {
                        if (focusPart == 1) {
                            focusPart = 0;
                        }
                        else if (focusColumn > 0){
                            focusColumn -= 1;
                            focusPart = 1;
                        }
                    }

                    scrollToFocus();

                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.hasNoModifiers()) {
                    focusRow = Math.max(0, focusRow - 1);

                    scrollToFocus();

                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.hasNoModifiers()) {
                    // Moving down can reach rowCount, the total row, which forces the value part.
                    focusRow = Math.min(rowCount, focusRow + 1);

                    if (focusRow == rowCount) {
                        focusPart = 0;
                    }

                    scrollToFocus();

                    return true;
                }
                break;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On release, the focused cell's label is reported if the press made a selection and a
        // listener is set; otherwise the highlight is cleared.
        switch(keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (event.hasNoModifiers()) {
                    if (hasSelection && listener != null) {
                        String value;

                        if (focusPart == 0) {
                            if (focusRow == rowCount) {
                                value = totalLabels[focusColumn];
                            }
                            else {
                                value = valueLabels[focusColumn][focusRow];
                            }
                        }
                        else {
                            value = percentLabels[focusColumn][focusRow];
                        }

                        listener.onValuePicked(value);
                    }
                    else {
                        hasSelection = false;
                        invalidate();
                    }

                    return true;
                }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Re-runs after a resize so the focus cell stays visible at the new view size.
        scrollToFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is delegated to the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * The tap handler clears this after one reported pick.
     */
    public void setValuePickerListener(ValuePickerListener listener) {
        this.listener = listener;
    }
}
