/*
 * Custom Android view that draws a grid of pie charts with an editable main title, per-pie titles,
 * a legend and free-floating labels, and lets the user pan, zoom, fling and edit those texts in
 * place. Every editable piece has one integer slot: 0 is the main title, 1 up to the number of
 * pies are the pie titles, 100 plus an index is a legend text, and 1000 plus an index is a label,
 * with -1 meaning no text has focus. The shared SpannableStringBuilder text holds a copy of the
 * focused slot's string. Keyboard, touch and input-method edits change that copy, and syncInput
 * writes it back through setTextBoxText into the layer and the shared PieChartSettings, then lays
 * the sheet out again. setData must run before layout or drawing, because it builds the legend,
 * pies and titles that layoutSheet, onDraw and the slot helpers use, and touch handlers turn
 * screen points into sheet points by adding scroll and dividing by zoom.
 */
package QuavaRen;

import ZendaTix.EditableTextLayer;
import ZendaTix.PieChartSettings;
import ZendaTix.PieLabel;
import ZendaTix.PieLegendView;
import ZendaTix.SettingsLabels;
import ZendaTix.Spreadsheet;

import android.animation.PropertyValuesHolder;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import zaltara.piechartmaker.R;

import utils.ClipboardUtils;
import utils.DensityUtils;
import utils.EditorInputConnection;
import utils.GallerySaver;
import utils.Haptics;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The implemented interfaces let the EditorInputConnection from onCreateInputConnection, the
 * blinking text layers, the labels and the toolbar menu call back into this one view. As a result,
 * every edit path ends up in the same text buffer and focusIndex.
 */
@SuppressWarnings("SameParameterValue")
public class PieChartSheet
        extends View
        implements
        EditorInputConnection.FloatingIconListener,
        EditableTextLayer.BlinkListener,
        PieLabel.LabelListener,
        Toolbar.OnMenuItemClickListener {

    /**
     * Maps toolbar items to the same editing actions as the keyboard shortcuts and the
     * input-method context menu. Each handled item plays a haptic tap and returns true. Unknown
     * ids return false so the toolbar can offer them elsewhere.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (R.id.selecAll == item.getItemId()) {
            Haptics.tap();
            selectAll();
            return true;
        }
        if (R.id.cut == item.getItemId()) {
            Haptics.tap();
            cutSelection();
            return true;
        }
        if (R.id.copy == item.getItemId()) {
            Haptics.tap();
            copySelection();
            return true;
        }
        if (R.id.paste == item.getItemId()) {
            Haptics.tap();
            // Pastes clipboardText, which onLongPress captured when selection mode began, rather
            // than reading the live clipboard now.
            insertText(clipboardText);
            return true;
        }
        // Sends the raw pie values and their spreadsheet columns to the host instead of editing
        // text. The item is consumed even when no listener is set.
        if (R.id.pasteNumber == item.getItemId()) {
            Haptics.tap();
            if (colorSelectListener != null)
                colorSelectListener.onDataRequested(sheetValues, columnIndices);
            return true;
        }

        return false;
    }

    /**
     * Editor actions from the input method are ignored, which matches the IME_ACTION_NONE that
     * onCreateInputConnection advertises.
     */
    @Override
    public void performEditorAction(int actionCode) {
    }

    /**
     * Posted after a tap, or when a cursor-handle drag ends, so that the cursor handle is hidden
     * once hideDelayMillis has passed. hideHandles also removes any pending copy of this task.
     */
    public class HideSelectionTask implements Runnable {
        @Override
        public void run() {
            hideHandles();
        }
    }

    /**
     * Carries out the same actions as the toolbar menu, but keyed by the platform android.R ids
     * that the input method sends. Any other id does nothing.
     */
    @Override
    public void performContextMenuAction(int id) {
        switch (id) {
            case android.R.id.selectAll:
                selectAll();
                break;
            case android.R.id.cut:
                cutSelection();
                break;
            case android.R.id.copy:
                copySelection();
                break;
            case android.R.id.paste:
                insertText(clipboardText);
                break;
        }
    }

    /**
     * Callbacks to the hosting screen: selection-mode changes, the color selector (query, dismiss,
     * and a chosen legend, slice or text slot), soft keyboard visibility, and requests to paste
     * numeric data.
     */
    @SuppressWarnings("WeakerAccess")
    public interface OnColorSelectListener {
        void onSelectionStateChanged(boolean active);

        void dismissColorSelector();

        boolean isActive();

        /**
         * Receives the same arrays that were passed to setData.
         */
        void onDataRequested(BigDecimal[][] values, int[] columns);

        void onSlotSelected(int slot);

        void onKeyboardVisibilityChanged(boolean visible);
    }

    /**
     * The last string typed through onKeyDown: one char, or a surrogate pair for a code point
     * outside the Basic Multilingual Plane.
     */
    String committedText;

    OnColorSelectListener colorSelectListener;

    SpannableStringBuilder text;                 // Full editable content
    /**
     * commitSelection compares the live selection with these after a batch edit. A mismatch means
     * the input method moved the selection, so selection mode and the cursor handle are dropped.
     * Every code path that moves the selection on purpose updates them to avoid that.
     */
    int anchorStart, anchorEnd;                  // Stored selection anchors
    /**
     * The moving end of a shift-extended selection; Shift+arrow handling steps from here, and the
     * fixed end is the other selection bound.
     */
    int cursorPosition;                          // Current cursor offset
    float cellHeight, cellWidth;                 // Cell dimensions
    float cellGap, rowGap;                       // Gap values
    PieLegendView legend;                        // Pie legend panel
    int topOffset;                               // Parent's Y position
    /**
     * Both are in zoomed screen pixels: a sheet point p appears at p * zoom - scroll. Negative
     * values let a sheet that is smaller than the view sit away from the top-left corner.
     */
    float scrollX, scrollY;                      // Current scroll offsets
    int pieCount;                                // Number of pies
    int rowCount;                                // Number of layout rows
    int columnCount;                             // Number of layout columns
    String clipboardText;                        // Temporary clipboard holder
    /**
     * Upper bound on pies per grid row, used by computeGrid. It must be positive once there is
     * more than one pie, since computeGrid divides by it.
     */
    int maxRowSize = 3;                          // Maximum columns per row
    /**
     * Top-left drawing origin of each pie in sheet coordinates, filled by layoutCells and indexed
     * like pieCharts. Touch code subtracts these to get pie-local points for findSliceAt.
     */
    float[] xOffsets, yOffsets;
    int visibleHeight, unitSize;                 // Visible viewport height and base unit size
    float margin;                                // Outer margin
    float sheetWidth, sheetHeight;               // Computed sheet dimensions
    RectF contentRect = new RectF();             // Sheet bounds
    ScaleGestureDetector scaleDetector;          // Zoom gesture detector
    GestureDetector gestureDetector;             // Pan and tap detector
    /**
     * Set by selectAt only when a touch lands on an editable item other than the focused one. The
     * tap and long-press handlers then reload the buffer from that item and restart input.
     */
    boolean hitSelectable;
    float horizontalPadding, verticalPadding;
    /**
     * One row of slice values per pie, as given to setData.
     */
    BigDecimal[][] sheetValues;
    /**
     * Spreadsheet column of each pie, used to store pie titles in pieChartTitles and to build
     * title hints.
     */
    int[] columnIndices;
    float zoom = 1f;            // Zoom level
    HideSelectionTask hideSelectionTask = new HideSelectionTask();
    /**
     * True while a long-press selection with two draggable handles is shown; onDown then tests the
     * handles before anything else.
     */
    boolean selectionMode;
    /**
     * Runs the fling; the time listener set in the constructor moves scroll on each frame.
     */
    TimeAnimator flingAnimator = new TimeAnimator();
    /**
     * True while the single cursor handle is being dragged after a tap.
     */
    boolean scrollingHandle;
    /**
     * Index in labels of the label being dragged, or -1; the drag branch of onTouchEvent uses it.
     */
    int draggedItem = -1;
    /**
     * Delay in milliseconds before the cursor handle shown by a tap is hidden.
     */
    int hideDelayMillis = 3000;
    ArrayList<PieLabel> labels = new ArrayList<>();
    /**
     * Reused buffer for the window's visible frame in clampScrollY.
     */
    Rect visibleFrame = new Rect();

    /**
     * Sends the whole buffer to the input method once it has asked for extracted text through
     * setExtractedText. Nothing is sent inside a batch edit, because endBatchEdit reports once
     * when the depth returns to zero. Partial offsets of -1 mean the entire text is replaced, and
     * start offset 0 makes the selection offsets relative to the buffer start.
     */
    private void sendExtractedText() {
        if (batchEditDepth > 0) return;
        if (extractedRequest == null) return;

        ExtractedText result = new ExtractedText();
        result.partialStartOffset = -1;
        result.partialEndOffset = -1;
        result.selectionStart = getSelectionStart();
        result.selectionEnd = getSelectionEnd();
        result.startOffset = 0;

        // A styled copy is sent only when the request asked for spans; otherwise a plain string is
        // sent.
        result.text = (extractedRequest.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0
                ? new SpannableString(text)
                : text.toString();

        result.flags = 0;
        // isSingleLine always returns false here, so the single-line flag is never set.
        if (isSingleLine())
            result.flags |= ExtractedText.FLAG_SINGLE_LINE;

        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.updateExtractedText(this, extractedRequest.token, result);
    }

    /**
     * Reports the selection and the composing span to the input method, mirrors the selection onto
     * the focused layer, and writes the buffer back through setTextBoxText, which lays the sheet
     * out again. The composing offsets are -1 when no composing span exists.
     */
    private void updateSelectionToIme() {
        if (batchEditDepth > 0) return;

        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();

        int composingStart = BaseInputConnection.getComposingSpanStart(text);
        int composingEnd = BaseInputConnection.getComposingSpanEnd(text);

        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.updateSelection(this, selStart, selEnd, composingStart, composingEnd);

        // This keeps the on-screen layer showing the same selection that the input method was just
        // told about.
        updateSelectionRange(selStart, selEnd);
        setTextBoxText(text.toString());

        // With a hardware keyboard or d-pad there is no touch scrolling, so the view follows the
        // cursor instead.
        if (!isInTouchMode())
            scrollToCursor(false);
    }

    /**
     * Both anchors are set to the new range, so the next commitSelection does not treat this as an
     * outside change and drop selection mode.
     */
    public void selectAll() {
        Selection.setSelection(text, 0, text.length());
        anchorStart = 0;
        anchorEnd = text.length();
        cursorPosition = text.length();
        syncInput();
    }

    /**
     * Leaves selection mode and collapses any range to its start. The listener hears that
     * selection ended even when nothing was selected.
     */
    public void clearSelection() {
        selectionMode = false;
        if (getSelectionStart() != getSelectionEnd()) {
            Selection.setSelection(text, getSelectionStart());
            cursorPosition = getSelectionStart();
            syncInput();
        }
        if (colorSelectListener != null)
            colorSelectListener.onSelectionStateChanged(false);
    }

    /**
     * Slot of the text item being edited, using the 0, 1..n, 100+ and 1000+ scheme, or -1 when no
     * text has focus.
     */
    int focusIndex = -1;

    /**
     * Sends extracted text and then the selection, but only outside a batch edit; inside one,
     * endBatchEdit reports instead.
     */
    public void syncInput() {
        if (batchEditDepth == 0) {
            sendExtractedText();
            updateSelectionToIme();
        }
    }

    /**
     * Dispatches to the layer for focusIndex. Each range check keeps an out-of-range slot from
     * indexing past an array; for example, slot 7 with three pie titles matches no branch and does
     * nothing.
     */
    public void updateSelectionRange(int start, int end) {
        if (focusIndex == 0)
            mainTitle.setSelection(start, end);
        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            pieTitles[focusIndex - 1].setSelection(start, end);
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
            legend.items[focusIndex - 100].setSelection(start, end);
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
            labels.get(focusIndex - 1000).setSelection(start, end);
    }


    /**
     * Sheet-space y of the viewport's middle: the top edge scrollY / zoom and the bottom edge
     * (scrollY + viewHeight) / zoom are averaged, then clamped to 0..sheetHeight. Example: scrollY
     * 100, viewHeight 800 and zoom 2 give (50 + 450) / 2 = 250.
     */
    public float getCenterY() {
        return Math.min(sheetHeight, Math.max(0,
                ((scrollY / zoom) + ((scrollY + viewHeight) / zoom)) * 0.5f));
    }

    PieChart[] pieCharts;            // Pie charts
    EditableTextLayer mainTitle;     // Primary title
    EditableTextLayer[] pieTitles;   // Per-pie titles
    int viewHeight;                  // Total visible height
    int viewWidth;                   // Total visible width

    /**
     * Called after keyboard cursor moves; dispatches to the slot's layer using the same ranges as
     * updateSelectionRange.
     */
    public void resetSlotBlink(int slot) {
        if (slot == 0)
            mainTitle.resetBlink();
        if (slot > 0 && slot <= pieTitles.length)
            pieTitles[slot - 1].resetBlink();
        if (slot >= 100 && slot < legend.items.length + 100)
            legend.items[slot - 100].resetBlink();
        if (slot >= 1000 && slot < labels.size() + 1000)
            labels.get(slot - 1000).resetBlink();
    }

    /**
     * Setting a selection of (-1, -1) is how this class removes a selection from a layer when
     * focus leaves it. Labels also drop their active handle. Slot -1 matches no branch.
     */
    public void clearSlotSelection(int slot) {
        if (slot == 0)
            mainTitle.setSelection(-1, -1);
        if (slot > 0 && slot <= pieTitles.length)
            pieTitles[slot - 1].setSelection(-1, -1);
        if (slot >= 100 && slot < legend.items.length + 100)
            legend.items[slot - 100].setSelection(-1, -1);
        if (slot >= 1000 && slot < labels.size() + 1000) {
            labels.get(slot - 1000).setSelection(-1, -1);
            labels.get(slot - 1000).clearActiveHandle();
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, then makes this view the blink and label
     * listener of every label in it.
     */
    public void setLabels(ArrayList<PieLabel> newLabels) {
        labels = newLabels;
        for (int i = 0; i < newLabels.size(); ++i) {
            newLabels.get(i).setBlinkListener(this);
            newLabels.get(i).setListener(this);
        }
        invalidate();
    }

    /**
     * Sheet-space x of the viewport's middle, clamped to 0..sheetWidth. Example: scrollX 0,
     * viewWidth 1000 and zoom 0.5 give (0 + 2000) / 2 = 1000.
     */
    public float getCenterX() {
        return Math.min(sheetWidth, Math.max(0,
                ((scrollX / zoom) + ((scrollX + viewWidth) / zoom)) * 0.5f));
    }

    /**
     * Horizontal and vertical limits are independent, so their order does not matter.
     */
    public void clampScroll() {
        clampScrollX();
        clampScrollY();
    }

    /**
     * With focus in touch mode, the limit is the window's visible frame height minus the parent's
     * y position, capped at the view height, so content can scroll above a covering keyboard. A
     * sheet taller than the limit keeps scrollY in 0..(zoomed height - limit). A shorter sheet
     * keeps it in (zoomed height - limit)..0, a negative range. Example: zoomed height 300 in an
     * 800 px view allows -500..0.
     */
    private void clampScrollY() {
        if (isFocused() && isInTouchMode()) {
            topOffset = (int) ((View) getParent()).getY();
            getWindowVisibleDisplayFrame(visibleFrame);
            visibleHeight = Math.min(visibleFrame.height() - topOffset, viewHeight);
            if (zoom * contentRect.height() >= visibleHeight) {
                scrollY = Math.max(0, scrollY);
                scrollY = Math.min(zoom * contentRect.height() - visibleHeight, scrollY);
            } else
                scrollY = Math.min(0, scrollY = Math.max(zoom * contentRect.height() - visibleHeight, scrollY));
        } else {
            if (zoom * contentRect.height() >= viewHeight) {
                scrollY = Math.max(0, scrollY);
                scrollY = Math.min(zoom * contentRect.height() - viewHeight, scrollY);
            } else
                scrollY = Math.min(0, scrollY = Math.max(zoom * contentRect.height() - viewHeight, scrollY));
        }

    }

    /**
     * Same rule as the vertical case, using viewWidth. Example: zoomed width 1200 in a 1000 px
     * view allows 0..200, while zoomed width 600 allows -400..0.
     */
    private void clampScrollX() {
        if (zoom * contentRect.width() >= viewWidth) {
            scrollX = Math.max(0, scrollX);
            scrollX = Math.min(zoom * contentRect.width() - viewWidth, scrollX);
        } else
            scrollX = Math.min(0, scrollX = Math.max(zoom * contentRect.width() - viewWidth, scrollX));
    }

    /**
     * Draws the sheet at screenshotMultiplier scale into an ARGB bitmap and passes it to
     * GallerySaver. Returns 0 once saveBitmap has been called, 1 when the bitmap would not fit in
     * memory, and 2 when external storage is not mounted. The memory check compares 4 bytes per
     * pixel against 90 percent of the heap left after a gc. Example: a 1000 by 800 sheet at
     * multiplier 2 needs 2000 * 1600 * 4 = 12,800,000 bytes.
     */
    public int exportToGallery(ContentResolver resolver, GallerySaver.SaveCallback callback) {
        float exportScaleFactor = PieChartSettings.getInstance().screenshotMultiplier;
        int exportWidth = (int) (contentRect.width() * exportScaleFactor);
        int exportHeight = (int) (contentRect.height() * exportScaleFactor);
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        long memoryUsage = runtime.totalMemory() - runtime.freeMemory();
        double availableMemory = (runtime.maxMemory() - memoryUsage) * 0.9;
        // The long cast is applied before multiplying, so large exports do not overflow int.
        long requiredMemory = (long) exportWidth * exportHeight * 4;

        if (availableMemory > requiredMemory) {
            Bitmap snapshotBitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888);
            Canvas snapshotCanvas = new Canvas(snapshotBitmap);
            drawToCanvas(snapshotCanvas, exportScaleFactor);
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                GallerySaver.saveBitmap(
                        snapshotBitmap,
                        resolver,
                        "PieChartMaker",
                        callback);
                Haptics.tap();
                return 0;
            } else return 2;
        }

        return 1;
    }

    /**
     * Both listeners are kept in fields so onDetachedFromWindow can remove the same instances the
     * constructor registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    ViewTreeObserver.OnTouchModeChangeListener touchModeListener;

    /**
     * Cancels any running scroll animation and animates from the current scroll to the target over
     * 100 ms. The update listener from the constructor clamps every frame, so a target outside the
     * allowed range stops at the nearest edge.
     */
    public void animateScrollTo(float targetX, float targetY) {
        scrollAnimator.cancel();
        scrollAnimator.setValues(PropertyValuesHolder.ofFloat("xScroll", scrollX, targetX),
                PropertyValuesHolder.ofFloat("yScroll", scrollY, targetY));
        scrollAnimator.start();
    }

    /**
     * pressedPie tells where the press is: -1 means a legend entry, and any other value is the
     * index of the pie whose slice was pressed.
     */
    int pressedSlot = -1;            // Legend item or slice index being pressed

    /**
     * Computes the sheet size and places every element. It needs computeGrid to have run, so that
     * rowCount, columnCount and rowHeights match the pies. The pie grid width counts one and a
     * half margins on the left, then the cells and gaps between columns. Example: margin 20, three
     * 300 px cells and gap 3 give 20 + 10 + 900 + 6 = 936.
     */
    void layoutSheet() {

        cellHeight = unitSize + verticalPadding + verticalPadding;   // Cell height including padding
        cellWidth = unitSize + horizontalPadding + horizontalPadding;// Cell width including padding

        // computeRowsHeight also fills rowHeights, which layoutCells reads at the end of this
        // method, so it must run first.
        float pieGridHeight = rowCount * (cellHeight) + (rowCount - 1) * rowGap + this.computeRowsHeight();

        // The legend wrap width is taken from the pie grid height. measure must follow, so that
        // getWidth and getHeight below reflect it.
        float legendWrapWidth = pieGridHeight;
        legend.setWrapWidth(legendWrapWidth);
        legend.measure();

        float pieGridWidth = margin + (margin * 0.5f) + columnCount * cellWidth + (columnCount - 1) * cellGap;
        // With the legend shown, the sheet adds the legend width and a right margin; otherwise it
        // adds only half a margin.
        sheetWidth = chartSettings.showPieLegend ?
                pieGridWidth + legend.getWidth() + margin
                : pieGridWidth + margin * 0.5f;

        int titleMaxWidth = (int) (sheetWidth - margin * 2);
        mainTitle.setOffset(margin, margin);

        mainTitle.setFixedWidth(titleMaxWidth);

        // Top of the pie area: below the main title plus titleGap when the title is shown,
        // otherwise just the top margin.
        float originY = chartSettings.showPieMainTitle ? margin + mainTitle.getLayoutHeight() + titleGap : margin;
        // Positions 0 and 1 put the legend at x = pieGridWidth (case 1 recomputes the same sum),
        // while 2 and 3 put it at the left margin. The boolean differs between 0 and 3 on one side
        // and 1 and 2 on the other. For 2 and 3, layoutCells moves the pies right by the legend
        // width. Any other value leaves the legend where it was.
        switch (chartSettings.pieLegendPosition) {
            case 0:
                legend.setLayout(pieGridWidth, originY, true);
                break;
            case 1:
                legend.setLayout(margin + (margin * 0.5f) + columnCount * cellWidth + (columnCount - 1) * cellGap, originY, false);
                break;
            case 2:
                legend.setLayout(margin, originY, false);
                break;
            case 3:
                legend.setLayout(margin, originY, true);
                break;
        }

        // The height below the title band is the taller of the pie grid and the legend, or just
        // the grid when the legend is hidden, plus a bottom margin.
        sheetHeight = (chartSettings.showPieLegend ?
                originY + Math.max(pieGridHeight, legend.getHeight())
                : originY + pieGridHeight)
                + margin;

        contentRect.set(0, 0, sheetWidth, sheetHeight);
        layoutCells();   // Position pies and titles

        // Clamping is needed because a smaller sheet can leave the old scroll past the new edge.
        clampScroll(); // Clamp scroll values
    }

    /**
     * Cleared after the first onSizeChanged, so the fit-to-view zoom is applied only once.
     */
    boolean firstLayout = true;

    /**
     * Finds the sheet-space point of the text cursor in the focused slot, or of the legend entry
     * that has keyboard focus when only legendIndex is set, and animates the scroll toward it.
     * With center true it always centers on that point. Otherwise it scrolls only when the zoomed
     * point is outside the view, and then centers. Example: point (400, 300), zoom 2 and a 1000 by
     * 800 view give the target (300, 200).
     */
    public void scrollToCursor(boolean center) {
        float targetScrollX = scrollX;
        float targetScrollY = scrollY;

        if (focusIndex >= 0 || legendIndex >= 0) {

            if (focusIndex >= 0) {
                if (focusIndex == 0)
                    mainTitle.getCursorCoords(cursorPosition, tempPoint);

                if (focusIndex > 0 && focusIndex <= pieTitles.length)
                    pieTitles[focusIndex - 1].getCursorCoords(cursorPosition, tempPoint);

                if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
                    legend.items[focusIndex - 100].getCursorCoords(cursorPosition, tempPoint);

                if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
                    labels.get(focusIndex - 1000).getHandlePosition(cursorPosition, tempPoint);
            } else
                legend.getFocusCenter(tempPoint);

            if (center) {
                targetScrollX = tempPoint[0] * zoom - viewWidth * 0.5f;
                targetScrollY = tempPoint[1] * zoom - viewHeight * 0.5f;
            } else if (tempPoint[0] * zoom - scrollX < 0 || tempPoint[0] * zoom - scrollX > viewWidth
                    || tempPoint[1] * zoom - scrollY < 0 || tempPoint[1] * zoom - scrollY > viewHeight) {
                // Cursor is out of view: center on it
                targetScrollX = tempPoint[0] * zoom - viewWidth * 0.5f;
                targetScrollY = tempPoint[1] * zoom - viewHeight * 0.5f;
            }

            // No animation is started when the target equals the current scroll.
            if (targetScrollX != scrollX || targetScrollY != scrollY)
                animateScrollTo(targetScrollX, targetScrollY);
        }
    }

    /**
     * Offset last applied by a handle drag or touch. Moves re-select only when the offset under
     * the finger differs from it.
     */
    int lastCursorPos;                   // Last cursor offset from touch

    /**
     * Pinch zoom about the gesture's focal point. Scroll limits are applied afterward by
     * onTouchEvent, which clamps after every event.
     */
    class ScaleListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Copies the selected substring, then collapses the selection to its start before writing the
     * clipboard. With no range selected, the copied string is empty.
     */
    public void copySelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        String sel = text.subSequence(start, end).toString();
        Selection.setSelection(text, start);
        cursorPosition = start;
        clearSelection();
        syncInput();
        ClipboardUtils.setText(sel, getContext());
    }

    /**
     * Works like copySelection, but the substring is captured before the range is deleted, so it
     * is still available for the clipboard.
     */
    public void cutSelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        String sel = text.subSequence(start, end).toString();
        if (start != end)
            text.delete(start, end);
        Selection.setSelection(text, start);
        cursorPosition = start;
        clearSelection();
        syncInput();
        ClipboardUtils.setText(sel, getContext());
    }

    /**
     * Only handles focus arriving from a d-pad or keyboard; in touch mode this method does nothing
     * beyond the superclass. Backward focus enters at the legend when it is shown, highlighting
     * the matching slice in every pie, or at the last text slot. Any other direction enters at the
     * first enabled slot. If no slot can take focus, focus passes to the next view up or down.
     * Losing focus clears everything through resetSelection.
     */
    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect rectangle) {
        super.onFocusChanged(gained, direction, rectangle);

        if (!isInTouchMode()) {
            if (gained) {
                int idx = -1;

                if (direction == FOCUS_BACKWARD) {
                    if (chartSettings.showPieLegend) {
                        legendIndex = legend.prevFocus();
                        if (legendIndex >= 0) {
                            for (PieChart w : pieCharts)
                                w.setHighlightIndex(legendIndex);
                        }
                    } else
                        idx = findLastFocusable(Integer.MAX_VALUE);
                } else
                    idx = findFocusableAbove(-1);

                if (idx >= 0) {
                    // Re-entering the same slot only moves the cursor to the end of its text; the
                    // buffer is not reloaded.
                    if (focusIndex == idx) {
                        cursorPosition = getSlotCursor(idx);
                        Selection.setSelection(text, cursorPosition);
                        clearSelection();
                        syncInput();
                        return;
                    } else {
                        clearSlotSelection(focusIndex);
                        cursorPosition = getSlotCursor(idx);
                        focusIndex = idx;
                        // The buffer must be reloaded after focusIndex changes, because
                        // getTextBoxText reads the focused slot.
                        text = new SpannableStringBuilder(getTextBoxText());
                        Selection.setSelection(text, cursorPosition);
                        scrollToCursor(true);
                        clearSelection();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.restartInput(this);
                    }
                } else if (legendIndex >= 0)
                    scrollToCursor(true);
                else {
                    // Nothing here can take focus, so focus moves on in the same general
                    // direction.
                    View next;

                    boolean downDirection = direction == FOCUS_RIGHT ||
                            direction == FOCUS_DOWN || direction == FOCUS_FORWARD;

                    if (downDirection)
                        next = focusSearch(FOCUS_DOWN);
                    else
                        next = focusSearch(FOCUS_UP);

                    if (next != null)
                        next.requestFocus();
                    return;
                }
            } else
                resetSelection();
            invalidate();
        }
    }

    /**
     * Releasing Enter confirms a legend entry pressed with Enter in handleKeyEvent. The listener
     * is called only when the legend's selected entry still equals legendIndex. The pressed
     * highlight on the legend and on every pie is cleared either way.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (legendIndex >= 0) {
                if (legend.selectIndex == legendIndex && colorSelectListener != null) {
                    Haptics.tap();
                    colorSelectListener.onSlotSelected(legendIndex);
                }
                legend.setSelected(-1);
                for (PieChart w : pieCharts)
                    w.setSecondHighlightIndex(-1);
                invalidate();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shared settings singleton; text edits write directly into its title and legend-label arrays.
     */
    PieChartSettings chartSettings;
    /**
     * Height of the tallest pie title in each grid row, filled by computeRowsHeight and used by
     * layoutCells.
     */
    float[] rowHeights;

    /**
     * Handles shortcuts, cursor movement, deletion and slot navigation for a key press. It returns
     * true when the key is consumed, and onKeyDown falls back to typing only on false. Arrow keys
     * are always consumed, even with no focused slot, so focus never leaves the sheet through
     * them.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        int selectionStart = getSelectionStart();
        // The selection is captured before any change, so each case works from the state at the
        // time of the key press.
        int selectionEnd = getSelectionEnd();

        switch (keyCode) {
            case KeyEvent.KEYCODE_A:
                if (focusIndex >= 0 && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                    selectAll();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_C:
                if (focusIndex >= 0 && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                    copySelection();
                    return true;
                }
                break;

            // Ctrl+V is tested first. hasModifiers is true only for exactly the given modifiers,
            // so Ctrl+Alt+V fails that test and reaches the data request.
            case KeyEvent.KEYCODE_V:
                if (focusIndex >= 0) {
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                        insertText(ClipboardUtils.getText(getContext()));
                        return true;
                    }
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_LEFT_ON)) {
                        if (colorSelectListener != null)
                            colorSelectListener.onDataRequested(sheetValues, columnIndices);
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_X:
                if (focusIndex >= 0 && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                    cutSelection();
                    return true;
                }
                break;

            // When the focused label has an active handle, the arrow keys nudge that label by one
            // unit instead of moving the text cursor.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focusIndex >= 0) {
                    if (event.hasNoModifiers()) {
                        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000 &&
                                labels.get(focusIndex - 1000).getActiveHandle() >= 0) {
                            labels.get(focusIndex - 1000).moveUp(1f);
                            scrollToCursor(false);
                            invalidate();
                            return true;
                        }
                        // Plain Up collapses a range to its start; otherwise the cursor moves to
                        // the offset that the layer reports on the line above.
                        if (selectionStart != selectionEnd) {
                            Selection.setSelection(text, selectionStart);
                            cursorPosition = selectionStart;
                        } else {
                            // An offset of -1 leaves the buffer's selection unchanged.
                            int offset = getSlotOffsetAbove(focusIndex);
                            if (offset >= 0)
                                Selection.setSelection(text, offset);
                            cursorPosition = offset;
                            resetSlotBlink(focusIndex);
                        }
                        syncInput();
                        return true;
                    }
                    // Shift+Up selects from the start of the text to the cursor, and the cursor
                    // becomes 0.
                    if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        Selection.setSelection(text, 0, cursorPosition);
                        cursorPosition = 0;
                        syncInput();
                        return true;
                    }
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusIndex >= 0) {
                    if (event.hasNoModifiers()) {
                        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000 &&
                                labels.get(focusIndex - 1000).getActiveHandle() >= 0) {
                            labels.get(focusIndex - 1000).moveDown(1f);
                            scrollToCursor(false);
                            invalidate();
                            return true;
                        }
                        // Plain Down collapses a range to its end; otherwise the cursor moves to
                        // the offset the layer reports on the line below.
                        if (selectionStart != selectionEnd) {
                            Selection.setSelection(text, selectionEnd);
                            cursorPosition = selectionEnd;
                        } else {
                            int offset = getSlotOffsetBelow(focusIndex);
                            if (offset >= 0)
                                Selection.setSelection(text, offset);
                            cursorPosition = offset;
                            resetSlotBlink(focusIndex);
                        }
                        syncInput();
                        return true;
                    }
                    // Shift+Down selects from the cursor to the end of the text.
                    if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        Selection.setSelection(text, cursorPosition, text.length());
                        cursorPosition = text.length();
                        syncInput();
                        return true;
                    }
                }
                return true;

            // Plain Right collapses a range to the right edge computed by the layer, or else steps
            // one offset forward. Shift+Right extends: if the cursor sits at the selection start,
            // the fixed end becomes the selection end, and the bounds are ordered so that start <=
            // end. Example: selection 2..5 with the cursor at 5 becomes 2..6.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusIndex >= 0) {
                    if (event.hasNoModifiers()) {
                        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000 &&
                                labels.get(focusIndex - 1000).getActiveHandle() >= 0) {
                            labels.get(focusIndex - 1000).moveRight(1f);
                            scrollToCursor(false);
                            invalidate();
                        } else {
                            if (selectionStart != selectionEnd)
                                Selection.setSelection(text, getRightSelectionEdge(selectionStart, selectionEnd));
                            else {
                                Selection.setSelection(text, getNextOffset(selectionStart));
                                resetSlotBlink(focusIndex);
                            }
                            cursorPosition = getSelectionStart();
                            syncInput();
                            // Moving the cursor ends a long-press selection mode.
                            if (selectionMode)
                                clearSelection();
                        }
                    }
                    if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        if (cursorPosition == selectionStart)
                            selectionStart = selectionEnd;
                        cursorPosition = getNextOffset(cursorPosition);
                        if (cursorPosition < selectionStart)
                            Selection.setSelection(text,
                                    cursorPosition,
                                    selectionStart);
                        else
                            Selection.setSelection(text,
                                    selectionStart,
                                    cursorPosition);
                        syncInput();
                    }
                    // Asking for the right edge of the whole text puts the cursor at the end that
                    // the layer considers rightmost.
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                        Selection.setSelection(text, getRightSelectionEdge(0, text.length()));
                        cursorPosition = getSelectionStart();
                        syncInput();
                        resetSlotBlink(focusIndex);
                        if (selectionMode)
                            clearSelection();
                    }
                }
                return true;

            // Mirror of the Right key using the left edge and the previous offset. Example:
            // selection 2..5 with the cursor at 2 makes 5 the fixed end and becomes 1..5 after
            // Shift+Left.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusIndex >= 0) {
                    if (event.hasNoModifiers()) {
                        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000 &&
                                labels.get(focusIndex - 1000).getActiveHandle() >= 0) {
                            labels.get(focusIndex - 1000).moveLeft(1f);
                            scrollToCursor(false);
                            invalidate();
                        } else {
                            if (selectionStart != selectionEnd)
                                Selection.setSelection(text, getLeftSelectionEdge(selectionStart, selectionEnd));
                            else {
                                Selection.setSelection(text, getPreviousOffset(selectionStart));
                                resetSlotBlink(focusIndex);
                            }
                            cursorPosition = getSelectionStart();
                            syncInput();
                            if (selectionMode)
                                clearSelection();
                        }
                    }
                    if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        if (cursorPosition == selectionStart)
                            selectionStart = selectionEnd;
                        cursorPosition = getPreviousOffset(cursorPosition);
                        if (cursorPosition < selectionStart)
                            Selection.setSelection(text,
                                    cursorPosition,
                                    selectionStart);
                        else
                            Selection.setSelection(text,
                                    selectionStart,
                                    cursorPosition);
                        syncInput();
                    }
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                        Selection.setSelection(text, getLeftSelectionEdge(0, text.length()));
                        cursorPosition = getSelectionStart();
                        syncInput();
                        resetSlotBlink(focusIndex);
                        if (selectionMode)
                            clearSelection();
                    }
                }
                return true;

            // Backspace deletes the range, or else the whole code point before the cursor, so both
            // halves of a surrogate pair go together. At offset 0 with no range, nothing is
            // deleted. The key is consumed even without focus.
            case KeyEvent.KEYCODE_DEL:
                if (focusIndex >= 0) {
                    if (selectionStart != selectionEnd) {
                        text.delete(selectionStart, selectionEnd);
                        Selection.setSelection(text, selectionStart);
                    } else if (selectionStart > 0) {
                        int cp = Character.codePointBefore(text, selectionStart);
                        int charLen = Character.charCount(cp);
                        int newPos = selectionStart - charLen;
                        text.delete(newPos, selectionStart);
                        Selection.setSelection(text, newPos);
                    }
                    cursorPosition = getSelectionStart();
                    clearSelection();
                    hideHandles();
                    syncInput();
                }
                return true;

            // Tab walks the main title, the pie titles, the legend texts and the labels, visiting
            // each label's handles, then the legend color entries tracked by legendIndex.
            // Shift+Tab walks back. When no later slot exists and the legend is hidden, or its
            // entries run out, the case breaks and false is returned, so focus can leave the view.
            case KeyEvent.KEYCODE_TAB: {
                int nextSlot = -1;

                if (event.hasNoModifiers()) {
                    nextSlot = nextSlotAfter(focusIndex);
                    if (nextSlot < 0) {
                        clearSlotSelection(focusIndex);
                        focusIndex = -1;
                        if (chartSettings.showPieLegend) {
                            legendIndex = legend.nextFocus();
                            for (PieChart w : pieCharts)
                                w.setHighlightIndex(legendIndex);
                            if (legendIndex >= 0) {
                                invalidate();
                                scrollToCursor(true);
                                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_FORWARD));
                                return true;
                            }
                        }
                    }
                }

                boolean forward;
                // While a legend color entry has focus, Shift+Tab steps back through the legend.
                // Past the first entry, focus goes to the last enabled text slot.
                if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    if (legendIndex >= 0) {
                        legendIndex = legend.prevFocus();
                        for (PieChart w : pieCharts)
                            w.setHighlightIndex(legendIndex);
                        if (legendIndex >= 0) {
                            scrollToCursor(true);
                            invalidate();
                            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_BACKWARD));
                            return true;
                        }
                        nextSlot = findLastFocusable(Integer.MAX_VALUE);
                    } else
                        nextSlot = previousSlot(focusIndex);
                    forward = false;
                } else
                    forward = true;

                // A change of slot reloads the buffer, puts the cursor at the end of the new text
                // and restarts input; the scroll and the sound follow in both cases.
                if (nextSlot >= 0) {
                    if (nextSlot != focusIndex) {
                        clearSlotSelection(focusIndex);
                        cursorPosition = getSlotCursor(nextSlot);
                        focusIndex = nextSlot;
                        text = new SpannableStringBuilder(getTextBoxText());
                        Selection.setSelection(text, cursorPosition);
                        clearSelection();
                        InputMethodManager imm =
                                (InputMethodManager)
                                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.restartInput(this);
                        resetSlotBlink(focusIndex);
                    }
                    scrollToCursor(true);
                    invalidate();
                    playSoundEffect(forward ?
                            SoundEffectConstants.getContantForFocusDirection(FOCUS_FORWARD)
                            : SoundEffectConstants.getContantForFocusDirection(FOCUS_BACKWARD));
                    return true;
                }
                break;
            }

            // Enter with a label handle active runs that handle's action. With legend focus, Enter
            // marks the entry as pressed, and onKeyUp reports it. Otherwise the key is not
            // consumed here, and onKeyDown may type its character.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (event.hasNoModifiers()) {
                    if (focusIndex >= 1000 && focusIndex < labels.size() + 1000 &&
                            labels.get(focusIndex - 1000).getActiveHandle() >= 0) {
                        labels.get(focusIndex - 1000).performHandleAction();
                        invalidate();
                        return true;
                    }
                    if (legendIndex >= 0) {
                        legend.setSelected(legendIndex);
                        for (PieChart w : pieCharts)
                            w.setSecondHighlightIndex(legendIndex);
                        invalidate();
                        return true;
                    }
                }
                break;

            case KeyEvent.KEYCODE_PASTE:
                if (focusIndex >= 0)
                    insertText(ClipboardUtils.getText(getContext()));
                return true;

            case KeyEvent.KEYCODE_COPY:
                if (focusIndex >= 0)
                    copySelection();
                return true;

            case KeyEvent.KEYCODE_CUT:
                if (focusIndex >= 0)
                    cutSelection();
                return true;

            // Only Shift+Delete is a cut; plain forward delete is not consumed here.
            case KeyEvent.KEYCODE_FORWARD_DEL:
                if (focusIndex >= 0 && event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    cutSelection();
                    return true;
                }
                break;

            // Shift+Insert pastes from the live clipboard, and Ctrl+Insert copies.
            case KeyEvent.KEYCODE_INSERT:
                if (focusIndex >= 0) {
                    if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                        insertText(ClipboardUtils.getText(getContext()));
                        return true;
                    }
                    if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
                        copySelection();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Replaces the selection with content, treating null as empty, and puts the cursor after it.
     * Example: "abcd" with 1..3 selected and content "XY" becomes "aXYd" with the cursor at 3.
     */
    public void insertText(String content) {
        if (content == null) content = "";
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start != end)
            text.delete(start, end);
        text.insert(start, content);
        Selection.setSelection(text, start + content.length());
        cursorPosition = start + content.length();
        clearSelection();
        syncInput();

    }


    /**
     * Back is intercepted before the input method, so each release undoes one level: selection
     * mode first, then text editing, then an open color selector. Only then does the usual Back
     * handling run.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP) {
            if (selectionMode) {
                clearSelection();
                return true;
            }
            if (inputActive) {
                resetSelection();
                return true;
            }
            if (colorSelectListener != null && colorSelectListener.isActive()) {
                colorSelectListener.dismissColorSelector();
                return true;
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * A mouse wheel zooms about the pointer: a positive vertical scroll multiplies zoom by 1.1,
     * and any other value multiplies it by 0.9.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) &&
                MotionEvent.ACTION_SCROLL == event.getAction()) {
            zoomAt(event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0f ? 1.1f : 0.9f,
                    event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y)
            );
            clampScroll();
            invalidate();
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Animates the properties named xScroll and yScroll; its update listener and 100 ms duration
     * are set in the constructor.
     */
    ValueAnimator scrollAnimator = new ValueAnimator();
    /**
     * Extra x shift of the pie grid when the legend is at position 2 or 3, which place it on the
     * left.
     */
    float columnOffset = 0;

    /**
     * Fills rowHeights with the tallest pie title in each row, walking the titles in row order,
     * and returns their sum. Rows stay 0 when titles are hidden. Example: five titles in three
     * columns give row 0 the tallest of titles 0..2, and row 1 the tallest of titles 3 and 4.
     */
    public float computeRowsHeight() {
        int idx = 0;
        float totalHeight = 0f;

        for (int r = 0; r < rowCount; ++r) {
            rowHeights[r] = 0f;

            if (chartSettings.showPieTitles) {
                for (int c = 0; c < columnCount; ++c) {
                    if (idx < pieTitles.length) {
                        rowHeights[r] = Math.max(rowHeights[r], pieTitles[idx].getLayoutHeight());
                        ++idx;
                    }
                }
            }

            totalHeight += rowHeights[r];
        }

        return totalHeight;
    }

    /**
     * Gives each pie its drawing origin and each title its position, row by row. offset sums the
     * title heights of the rows up to and including the current one, so the pies of a row sit
     * below that row's titles. Each title is placed rowHeights[r] above its pie cell. Example:
     * margin 20, no padding, 300 px cells and gap 3 put column 2 at x = 20 + 2 * 303 = 626.
     */
    public void layoutCells() {

        float offset = 0;
        int pieIndex = 0;
        float yOrigin = 0;

        columnOffset = 0f;

        if ((chartSettings.pieLegendPosition == 3 ||
                chartSettings.pieLegendPosition == 2) &&
                chartSettings.showPieLegend)
            columnOffset = legend.getWidth() + margin * 0.5f;

        yOrigin += chartSettings.showPieMainTitle ? margin + mainTitle.getLayoutHeight() + titleGap : margin;

        for (int r = 0; r < rowCount; ++r) {
            offset += rowHeights[r];
            for (int c = 0; c < columnCount; ++c) {

                float x = margin + horizontalPadding + c * (cellWidth + cellGap) + columnOffset;
                float y = yOrigin + (r * (cellHeight + rowGap)) + offset;

                xOffsets[pieIndex] = x;
                // x already includes horizontalPadding, while y gets verticalPadding here, so the
                // pie sits inside its padded cell.
                yOffsets[pieIndex] = y + verticalPadding;

                pieTitles[pieIndex].setOffset(x, y - rowHeights[r]);
                ++pieIndex;
                // This stops at the last pie, so a final row that is not full is allowed.
                if (pieIndex == pieTitles.length)
                    break;
            }
        }
    }

    /**
     * Picks the grid shape for pieCount pies. Example: 7 pies with maxRowSize 3 give 3 columns and
     * 7 / 3 = 2 rows, plus one for the remainder, so 3 rows.
     */
    public void computeGrid() {

        if (pieCount <= maxRowSize) {
            // All pies can fit into a single row
            columnCount = pieCount;
            rowCount = 1;
        } else {
            // Columns per row are limited by the maximum row size
            columnCount = maxRowSize;

            // Calculate number of rows needed
            rowCount = pieCount / maxRowSize;
            if (pieCount % maxRowSize != 0)
                rowCount++;
        }

        // Reallocated for the new row count, so computeRowsHeight must run before layoutCells
        // reads it.
        rowHeights = new float[rowCount];

    }

    /**
     * Rebuilds the legend, pies and pie titles for new values, one row per pie, then computes the
     * grid and the layout. The number of legend entries equals the length of the longest row, and
     * their texts come from the shared settings. So pieChartLegendLabels needs at least that many
     * entries, and columns needs one entry per pie.
     */
    public void setData(BigDecimal[][] v, int[] columns) {
        sheetValues = v;
        pieCount = v.length;
        pieCharts = new PieChart[pieCount]; // Allocate all pies
        xOffsets = new float[pieCount];
        yOffsets = new float[pieCount];
        columnIndices = columns;

        int maxCols = 0;

        for (int i = 0; i < pieCount; ++i)
            maxCols = Math.max(maxCols, v[i].length);

        // Prepare legend texts and hints
        final String[] colorDescriptions = new String[maxCols];
        final String[] hints = new String[maxCols];

        SettingsLabels appLabels = SettingsLabels.getInstance();

        for (int i = 0; i < colorDescriptions.length; ++i) { // Assign legend texts
            colorDescriptions[i] = chartSettings.pieChartLegendLabels[i];
            hints[i] = appLabels.getString(R.string.label) + " " + (i + 1);
        }

        legend = new PieLegendView(
                colorDescriptions,  // Legend texts
                hints,
                DensityUtils.dpToPx(chartSettings.pieLegendSize),  // Scale legend size
                getContext()        // Context for resource lookups
        );

        legend.setColors(chartSettings.pieColors);

        // Legend text items report back here, just like the titles and labels.
        for (int i = 0; i < legend.items.length; ++i)
            legend.items[i].setListener(this);

        int focusTransparentColor = ResourcesCompat.getColor(getResources(),
                R.color.transparentfocus, null);
        int selectTransparentColor = ResourcesCompat.getColor(getResources(),
                R.color.transparentselect, null);

        for (int i = 0; i < pieCount; ++i) { // Iterate pies
            pieCharts[i] = new PieChart(focusTransparentColor, selectTransparentColor); // Create pie
            pieCharts[i].setValues(v[i]); // Assign slice values
            pieCharts[i].setColors(chartSettings.pieColors); // Assign pie colors
        }

        // Must come after the pies are counted and before layoutSheet, which reads the grid and
        // rowHeights.
        computeGrid();

        pieTitles = new EditableTextLayer[pieCount]; // Allocate pie titles

        for (int i = 0; i < pieTitles.length; ++i) { // Iterate pie titles
            pieTitles[i] = new EditableTextLayer( // Create title
                    chartSettings.pieChartTitles[columns[i]], // Title text
                    DensityUtils.dpToPx(chartSettings.pieTitleSize), // Set text size
                    getContext()); // Pass context
            pieTitles[i].setHint(appLabels.getString(R.string.title) + " " + Spreadsheet.columnLabel(columns[i])); // Hint with column label
            // Pie titles are limited to unitSize in width.
            pieTitles[i].setFixedWidth(unitSize);
            pieTitles[i].setListener(this);
        }

        // Configure text colors
        setSheetTextColors(chartSettings.pieTextColor);

        // Layout all elements
        layoutSheet();
    }

    /**
     * Decides which editable item a touch at sheet coordinates focuses. A touch inside the item
     * that already has focus keeps it and leaves hitSelectable false. Otherwise labels are tested
     * first, then the main title, the pie titles and the legend texts, and only the kinds that are
     * shown take part; labels always do. A hit clears the old slot's selection, and a miss leaves
     * focusIndex unchanged.
     */
    public void selectAt(float mx, float my) { // Select item at touch position
        hitSelectable = false;
        int lastFocus = focusIndex;
        if (lastFocus >= 0) {
            if (lastFocus >= 1000 && lastFocus < labels.size() + 1000 && labels.get(lastFocus - 1000).isInside(mx, my))
                return;
            if (focusIndex == 0 && mainTitle.isPointInside(mx, my))
                return;
            if (focusIndex > 0 && focusIndex <= pieTitles.length &&
                    pieTitles[focusIndex - 1].isPointInside(mx, my))
                return;
            if (lastFocus >= 100 && lastFocus < legend.items.length + 100 &&
                    legend.items[lastFocus - 100].isPointInside(mx, my))
                return;
        }
        for (int i = 0; i < labels.size(); ++i) {
            if (labels.get(i).containsPoint(mx, my)) {
                focusIndex = 1000 + i;
                hitSelectable = true;
                clearSlotSelection(lastFocus);
                return;
            }
        }
        if (chartSettings.showPieMainTitle && mainTitle.isPointInside(mx, my)) {
            focusIndex = 0;
            hitSelectable = true;
            clearSlotSelection(lastFocus);
            return;
        }
        if (chartSettings.showPieTitles) {
            for (int i = 0; i < pieTitles.length; ++i) {
                if (pieTitles[i].isPointInside(mx, my)) {
                    focusIndex = i + 1;
                    hitSelectable = true;
                    clearSlotSelection(lastFocus);
                    return;
                }
            }
        }
        if (chartSettings.showPieLegend) {
            for (int i = 0; i < legend.items.length; ++i) {
                if (legend.items[i].isPointInside(mx, my)) {
                    focusIndex = 100 + i;
                    hitSelectable = true;
                    clearSlotSelection(lastFocus);
                    return;
                }
            }
        }
    }

    /**
     * True when the point is on a label, on the main title or on a pie title that is shown. Legend
     * texts are not tested, so presses on the legend reach the legend-entry path in onDown.
     */
    public boolean hitTestItems(float mx, float my) {
        for (int i = 0; i < labels.size(); ++i)
            if (labels.get(i).containsPoint(mx, my))
                return true;
        if (chartSettings.showPieMainTitle && mainTitle.isPointInside(mx, my))
            return true;
        if (chartSettings.showPieTitles) {
            for (EditableTextLayer label : pieTitles) {
                if (label.isPointInside(mx, my))
                    return true;
            }
        }
        return false;
    }

    /**
     * Removing the task here stops an earlier delayed hide from running later.
     */
    public void hideHandles() {
        handlesShown = false;
        removeCallbacks(hideSelectionTask);
        invalidate();
    }

    /**
     * Removes what the constructor and setLabels attached and cancels the delayed hide, so the
     * view-tree observers and the labels stop calling back into this view. resetSelection also
     * hides the keyboard.
     */
    @Override
    protected void onDetachedFromWindow() {
        colorSelectListener = null;
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
        removeCallbacks(hideSelectionTask);
        for (int i = 0; i < labels.size(); ++i) {
            labels.get(i).setBlinkListener(null);
            labels.get(i).setListener(null);
        }
        resetSelection();
        super.onDetachedFromWindow();
    }

    /**
     * Which selection handle is being dragged: 0 for the start, 1 for the end, -1 for none. onDown
     * sets it from the focused layer's getHandleAt.
     */
    int activeHandle = -1;

    /**
     * Feeds both gesture detectors first, then handles the drags the detectors leave to this
     * method. A slice or legend press is checked independently. After it, only one branch runs, in
     * priority order: label drag, selection-handle drag, cursor-handle drag. Every event ends with
     * a scroll clamp and a redraw, and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // On release, the pressed entry is reported only when focusIndex is -1 or 0. The press is
        // cancelled on release or cancel, when a legend press leaves the legend, or when a slice
        // press moves onto another slice index.
        if (pressedSlot >= 0) {
            float pieX = (event.getX() + scrollX) / zoom;
            float pieY = (event.getY() + scrollY) / zoom;
            if (event.getAction() == MotionEvent.ACTION_UP &&
                    focusIndex <= 0 &&
                    colorSelectListener != null) {
                Haptics.tap();
                colorSelectListener.onSlotSelected(pressedSlot);
            }
            if ((pressedPie == -1 &&
                    !legend.contains(pieX, pieY)) ||
                    ((pressedPie >= 0 &&
                            pieCharts[pressedPie].findSliceAt(
                                    pieX - xOffsets[pressedPie],
                                    pieY - yOffsets[pressedPie]) !=
                                    pressedSlot)) || event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                pressedSlot = -1;
                legend.setSelected(-1);
                for (PieChart w : pieCharts)
                    w.setSecondHighlightIndex(pressedSlot);
            }
        }

        // The label follows the finger in sheet coordinates until release or cancel ends the drag.
        if (focusIndex >= 1000 && draggedItem >= 0) {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                labels.get(draggedItem).endDrag();
                draggedItem = -1;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float draggedX = (event.getX() + scrollX) / zoom;
                float draggedY = (event.getY() + scrollY) / zoom;
                labels.get(draggedItem).dragTo(draggedX, draggedY);
            }
        } else if (activeHandle == 0 || activeHandle == 1) {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)
                activeHandle = -1;
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL)
                selectionHandleFlip = false;
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float borderTouchX = (event.getX() + scrollX) / zoom;
                float borderTouchY = (event.getY() + scrollY) / zoom;
                int selectionStart = getSelectionStart();
                int selectionEnd = getSelectionEnd();
                int offset = getOffsetAt(
                        borderTouchX + 0.5f * dragOffset,
                        borderTouchY - Math.abs(dragOffset));
                if (offset != lastCursorPos) {
                    if (activeHandle == 0 && offset > selectionEnd) {
                        selectionHandleFlip = !selectionHandleFlip;
                        activeHandle = 1;
                        selectionStart = selectionEnd;
                    }
                    if (activeHandle == 1 && offset < selectionStart) {
                        selectionHandleFlip = !selectionHandleFlip;
                        activeHandle = 0;
                        selectionEnd = selectionStart;
                    }
                    if (activeHandle == 0) {
                        Selection.setSelection(text, offset, selectionEnd);
                        anchorStart = offset;
                        anchorEnd = selectionEnd;
                        cursorPosition = offset;
                        syncInput();
                    }
                    if (activeHandle == 1) {
                        Selection.setSelection(text, selectionStart, offset);
                        anchorStart = selectionStart;
                        anchorEnd = offset;
                        cursorPosition = offset;
                        syncInput();
                    }
                    lastCursorPos = offset;
                }
            }
        } else if (scrollingHandle) {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                postDelayed(hideSelectionTask, hideDelayMillis);
                scrollingHandle = false;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float touchX = (event.getX() + scrollX) / zoom;
                float touchY = (event.getY() + scrollY) / zoom;
                int offset = getOffsetAt(touchX, touchY - Math.abs(dragOffset));
                if (offset != lastCursorPos) {
                    Selection.setSelection(text, offset);
                    anchorStart = offset;
                    anchorEnd = offset;
                    cursorPosition = offset;
                    syncInput();
                    lastCursorPos = offset;
                }
            }
        }
        clampScroll();
        invalidate();
        return true;
    }

    /**
     * Direction in radians and speed in pixels per millisecond, set by onFling and decreased each
     * frame by the fling listener.
     */
    float flingAngle;
    float flingSpeed;
    /**
     * For selection handles, this is the layer's handle x offset; for the cursor handle, it is the
     * layer's text size. Touches are shifted up by its absolute value.
     */
    float dragOffset;
    /**
     * True while the cursor handle from a tap is drawn and can be dragged.
     */
    boolean handlesShown;


    /**
     * Sets up the gestures, the observers, the fling and scroll animators, the base sizes from the
     * unit_sheet_size dimension, and the main title. Pies, pie titles and the legend come later
     * from setData.
     */
    public PieChartSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        gestureDetector.setIsLongpressEnabled(true);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                clampScroll();
                invalidate();
            }
        };
        // Registered on the root view, so any layout change in the window, such as a keyboard
        // changing the visible frame, clamps the scroll again.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        touchModeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean isInTouchMode) {
                // Entering touch mode drops keyboard-style focus. Leaving it hides the keyboard,
                // and if the focused item is hidden, onKeyDown uses the next key press to move
                // focus out of the sheet.
                if (isInTouchMode) {
                    resetSelection();
                    invalidate();
                } else {
                    hideKeyboard();
                    clearSelection();
                    if (!isSlotEnabled(focusIndex))
                        pendingFocusExit = true;
                }
            }
        };
        getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);

        // Each frame scrolls against the fling vector by speed times elapsed milliseconds, and
        // lowers speed by 0.0025 per millisecond until it goes negative. Example: a 4000 px/s
        // fling starts at speed 2, so it stops after 800 ms.
        flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                float dx = (float) (flingSpeed * deltaTime * Math.cos(flingAngle));
                float dy = (float) (flingSpeed * deltaTime * Math.sin(flingAngle));
                scrollX -= dx;
                scrollY -= dy;
                flingSpeed -= deltaTime * 0.0025000002f;
                if (flingSpeed < 0f) animation.cancel();
                clampScroll();
                invalidate();
            }
        });

        // The gaps scale with unitSize: a 300 px unit gives cellGap 3, rowGap 30 and titleGap 9.
        unitSize = (context.getResources().getDimensionPixelSize(R.dimen.unit_sheet_size)); // Default sheet unit size
        cellGap = unitSize * 0.01f;                // Compute base gap
        rowGap = unitSize * 0.1f;                // Compute base row gap
        chartSettings = PieChartSettings.getInstance();
        margin = DensityUtils.dpToPx(chartSettings.pieMargin);
        titleGap = unitSize * 0.03f;              // Compute title gap

        mainTitle = new EditableTextLayer(
                chartSettings.pieChartMainTitle,        // Main title text
                DensityUtils.dpToPx(chartSettings.pieMainTitleSize),              // Title text size
                context);                               // Pass context
        mainTitle.setHint(SettingsLabels.getInstance().getString(R.string.maint_title));
        mainTitle.setListener(this);

        // The view must be focusable in touch mode so a tap can take focus and open the keyboard.
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Applies each animation frame to scroll, with clamping, for animateScrollTo.
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollX = (Float) animation.getAnimatedValue("xScroll");
                scrollY = (Float) animation.getAnimatedValue("yScroll");
                clampScroll();
                invalidate();
            }
        });
        scrollAnimator.setDuration(100);
    }

    /**
     * The input connection works on this same buffer; a slot change replaces it, and restartInput
     * tells the input method.
     */
    @Override
    public Editable getEditable() {
        return text;
    }

    /**
     * Nested batch edits are counted. While the count is positive, sendExtractedText,
     * updateSelectionToIme and syncInput report nothing.
     */
    @Override
    public void beginBatchEdit() {
        batchEditDepth++;
    }

    /**
     * Only the outermost end calls commitSelection, which reports the final state once.
     */
    @Override
    public void endBatchEdit() {
        batchEditDepth--;
        if (batchEditDepth == 0) commitSelection();
    }

    /**
     * Label close callback. It requires focusIndex to be a label slot, because it uses focusIndex
     * - 1000 as the index to remove. The label's listeners are detached before removal, and then
     * focus, the keyboard and the color selector are closed.
     */
    @Override
    public void onClose() {
        labels.get(focusIndex - 1000).setBlinkListener(null);
        labels.get(focusIndex - 1000).setListener(null);
        labels.remove(focusIndex - 1000);
        focusIndex = nextSlotAfter(focusIndex);
        resetSelection();
        clearFocus();
        hideKeyboard();
        if (colorSelectListener != null)
            colorSelectListener.dismissColorSelector();
    }

    /**
     * Marks text input active in every mode, but asks for the soft keyboard and notifies the
     * listener only in touch mode.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputActive = true;
        if (isInTouchMode()) {
            if (colorSelectListener != null)
                colorSelectListener.onKeyboardVisibilityChanged(true);
            if (imm != null)
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Legend color entry that has keyboard focus, or -1; it is stepped by Tab and confirmed by
     * Enter.
     */
    int legendIndex = -1;

    /**
     * The listener hears that the keyboard is hidden 100 ms later, even when no input method
     * manager is available.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            this.inputActive = false;
            hideHandles();
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (colorSelectListener != null)
                    colorSelectListener.onKeyboardVisibilityChanged(false);
            }
        }, 100);
    }

    /**
     * Returns the highest enabled slot strictly below before, checking labels, then legend texts,
     * then pie titles, then the main title. When a label is chosen, its handle cycle is stepped
     * back first. Example: before = 100, with 4 pies and titles shown, returns 4.
     */
    public int findLastFocusable(int before) {
        if (labels.size() > 0 && labels.size() + 999 < before) {
            labels.get(labels.size() - 1).previousHandle();
            return labels.size() + 999;
        }
        if (chartSettings.showPieLegend && legend.items.length + 99 < before)
            return legend.items.length + 99;
        if (chartSettings.showPieTitles && pieTitles.length < before)
            return pieTitles.length;
        if (chartSettings.showPieMainTitle && before > 0)
            return 0;
        return -1;
    }

    /**
     * Set when touch mode ends while a hidden item has focus; onKeyDown consumes it.
     */
    boolean pendingFocusExit = false;


    /**
     * Slot before index, for Shift+Tab. It steps down within a group and falls to
     * findLastFocusable at a group's first slot. For labels, an active handle is stepped back
     * first and the same slot is returned, and moving to the previous label steps that label's
     * handle back. The main title and unknown slots give -1.
     */
    public int previousSlot(int index) {
        if (index == 0) return -1;

        if (index > 0 && index <= pieTitles.length) {
            if (index > 1) return index - 1;
            return findLastFocusable(1);
        }

        if (index >= 100 && index < legend.items.length + 100) {
            if (index > 100) return index - 1;
            return findLastFocusable(100);
        }

        if (index >= 1000 && index < labels.size() + 1000) {
            if (labels.get(index - 1000).getActiveHandle() >= 0) {
                labels.get(index - 1000).previousHandle();
                return index;
            }
            if (index > 1000) {
                labels.get(index - 1001).previousHandle();
                return index - 1;
            }
            return findLastFocusable(1000);
        }

        return -1;
    }

    @Override
    public boolean isSingleLine()
    {
        return false;
    }

    /**
     * Sets the hints again from current strings, using the same formats as setData and the stored
     * column indices.
     */
    public void refreshLabels() {
        SettingsLabels settingsLabels = SettingsLabels.getInstance();
        mainTitle.setHint(settingsLabels.getString(R.string.maint_title));
        String labelLabel = settingsLabels.getString(R.string.label) + " ";
        for (int i = 0; i < legend.items.length; ++i)
            legend.items[i].setHint(labelLabel + (i + 1));
        for (int i = 0; i < pieTitles.length; ++i)
            pieTitles[i].setHint(settingsLabels.getString(R.string.title) + " " +
                    Spreadsheet.columnLabel(columnIndices[i]));
    }

    /**
     * Handles down, fling, long press, scroll and tap; onTouchEvent feeds it every event before
     * doing its own drag handling.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Stops any fling, then decides what this press will drive, in order: a selection handle
         * in selection mode, then a legend or slice press when no text has focus and the point
         * misses all text items, then the cursor handle when it is shown, then a drag of the
         * focused label.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            flingAnimator.cancel();
            float touchX = event.getX();
            float touchY = event.getY();
            float cursorMoveX = (touchX + scrollX) / zoom;
            float cursorMoveY = (touchY + scrollY) / zoom;

            if (selectionMode) {
                if (focusIndex == 0) {
                    activeHandle = mainTitle.getHandleAt(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = mainTitle.getHandleXOffset(activeHandle);
                }
                if (focusIndex > 0 && focusIndex <= pieTitles.length) {
                    activeHandle = pieTitles[focusIndex - 1].getHandleAt(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = pieTitles[focusIndex - 1].getHandleXOffset(activeHandle);
                }
                if (focusIndex >= 100 && focusIndex < legend.items.length + 100) {
                    activeHandle = legend.items[focusIndex - 100].getHandleAt(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = legend.items[focusIndex - 100].getHandleXOffset(activeHandle);
                }
                if (focusIndex >= 1000 && focusIndex < labels.size() + 1000) {
                    activeHandle = labels.get(focusIndex - 1000).getHandleAt(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = labels.get(focusIndex - 1000).getHandleXOffset(activeHandle);
                }
                if (activeHandle >= 0)
                    return false;
            }
            if (focusIndex < 0 &&
                    !hitTestItems(cursorMoveX, cursorMoveY)) {
                // Legend entries are tested before pie slices, and slices are tested in pie-local
                // coordinates.
                pressedSlot = legend.indexAt(cursorMoveX, cursorMoveY);
                if (pressedSlot < 0) {
                    for (int i = 0; i < pieCharts.length; ++i) {
                        pressedSlot = pieCharts[i].findSliceAt(
                                cursorMoveX - xOffsets[i],
                                cursorMoveY - yOffsets[i]);
                        if (pressedSlot >= 0) {
                            pressedPie = i;
                            break;
                        }
                    }
                } else
                    pressedPie = -1;
                if (pressedSlot >= 0) {
                    legend.setSelected(pressedSlot);
                    for (PieChart w : pieCharts)
                        w.setSecondHighlightIndex(pressedSlot);
                }
            }
            if (handlesShown) {
                if (focusIndex == 0) {
                    scrollingHandle = mainTitle.isCenterHandleHit(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = mainTitle.getTextSizeValue();
                }
                if (focusIndex > 0 && focusIndex <= pieTitles.length) {
                    scrollingHandle = pieTitles[focusIndex - 1].isCenterHandleHit(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = pieTitles[focusIndex - 1].getTextSizeValue();
                }
                if (focusIndex >= 100 && focusIndex < legend.items.length + 100) {
                    scrollingHandle = legend.items[focusIndex - 100].isCenterHandleHit(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = legend.items[focusIndex - 100].getTextSizeValue();
                }
                if (focusIndex >= 1000 && focusIndex < labels.size() + 1000) {
                    scrollingHandle = labels.get(focusIndex - 1000).isCenterHandleHit(
                            cursorMoveX,
                            cursorMoveY);
                    dragOffset = (labels.get(focusIndex - 1000).getTextSizeValue());
                }
                // The pending hide is cancelled so the handle stays visible while it is dragged.
                if (scrollingHandle) {
                    removeCallbacks(hideSelectionTask);
                    return false;
                }
            }

            if (focusIndex >= 1000 &&
                    labels.get(focusIndex - 1000).onTouchDown(cursorMoveX, cursorMoveY)) {
                draggedItem = focusIndex - 1000;
                return false;
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent event0, MotionEvent event1, float velocityX, float velocityY) {
            // Ignored while a handle or label is being dragged. Speed is 0.0005 times the fling
            // velocity in px/s; the angle points along the velocity.
            if (activeHandle >= 0 || draggedItem >= 0 || scrollingHandle)
                return true;
            flingSpeed = 0.0005f * (float) Math.hypot(velocityX, velocityY);
            flingAngle = (float) Math.atan2(velocityY, velocityX);
            flingAnimator.start();
            return true;
        }

        /**
         * Focuses the item under the finger and enters selection mode at the touched offset,
         * saving the current clipboard for the Paste menu item. The offset is computed after
         * selectAt, so it refers to the newly focused item. If editing was already active, a newly
         * hit item gets a fresh buffer and an input restart; otherwise only the cursor moves.
         */
        @Override
        public void onLongPress(MotionEvent event) {

            if (activeHandle >= 0 || draggedItem >= 0 || scrollingHandle)
                return;

            float touchCursorX = (event.getX() + scrollX) / zoom;
            float touchCursorY = (event.getY() + scrollY) / zoom;
            selectAt(touchCursorX, touchCursorY);
            int touchOffset = getOffsetAt(touchCursorX, touchCursorY);
            lastCursorPos = touchOffset;

            if (focusIndex >= 0) {
                clipboardText = ClipboardUtils.getText(getContext());
                selectionMode = true;
                hideHandles();
                anchorStart = touchOffset;
                anchorEnd = touchOffset;
                cursorPosition = touchOffset;
                if (colorSelectListener != null)
                    colorSelectListener.onSelectionStateChanged(true);
            }
            if (inputActive) {
                if (colorSelectListener != null)
                    colorSelectListener.dismissColorSelector();
                showKeyboard();
                if (hitSelectable) {
                    text = new SpannableStringBuilder(getTextBoxText());
                    Selection.setSelection(text, touchOffset);
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.restartInput(PieChartSheet.this);
                } else {
                    Selection.setSelection(text, touchOffset);
                    syncInput();
                }
            } else if (focusIndex >= 0) {
                if (colorSelectListener != null)
                    colorSelectListener.dismissColorSelector();
                showKeyboard();
                text = new SpannableStringBuilder(getTextBoxText());
                Selection.setSelection(text, touchOffset);
                updateSelectionRange(touchOffset, touchOffset);
                setTextBoxText(text.toString());
            }
        }

        /**
         * Moving a finger off a pressed slice cancels the press, but a legend press stays and
         * blocks panning. Panning adds the detector's distances to scroll, both in screen pixels,
         * only when nothing else owns the drag.
         */
        @Override
        public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY) {
            if (pressedSlot >= 0 && pressedPie >= 0) {
                pressedSlot = -1;
                legend.setSelected(-1);
                for (PieChart w : pieCharts)
                    w.setSecondHighlightIndex(pressedSlot);
            }
            if (activeHandle < 0 && draggedItem < 0 && !scrollingHandle && pressedSlot < 0) {
                scrollX += distanceX;
                scrollY += distanceY;
            }
            return true;
        }

        /**
         * Focuses the tapped item and puts a collapsed cursor at the tap. For non-empty text, the
         * cursor handle is shown for hideDelayMillis. A tap with no focused text and no hit hides
         * the handles and ends the selection.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            if (activeHandle >= 0 || draggedItem >= 0 || scrollingHandle)
                return true;

            float touchCursorX = (event.getX() + scrollX) / zoom;
            float touchCursorY = (event.getY() + scrollY) / zoom;
            selectAt(touchCursorX, touchCursorY);
            int touchOffset = getOffsetAt(touchCursorX, touchCursorY);

            if (inputActive) {
                if (colorSelectListener != null) colorSelectListener.dismissColorSelector();
                requestFocus();
                showKeyboard();
                if (hitSelectable) {
                    text = new SpannableStringBuilder(getTextBoxText());
                    Selection.setSelection(text, touchOffset);
                    cursorPosition = touchOffset;
                    clearSelection();
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.restartInput(PieChartSheet.this);
                } else {
                    Selection.setSelection(text, touchOffset);
                    cursorPosition = touchOffset;
                    clearSelection();
                    syncInput();
                }
                if (text.length() > 0) {
                    lastCursorPos = touchOffset;
                    handlesShown = true;
                    removeCallbacks(hideSelectionTask);
                    postDelayed(hideSelectionTask, hideDelayMillis);
                    anchorStart = touchOffset;
                    anchorEnd = touchOffset;
                }
            } else if (focusIndex >= 0) {
                if (colorSelectListener != null) colorSelectListener.dismissColorSelector();
                requestFocus();
                showKeyboard();
                text = new SpannableStringBuilder(getTextBoxText());
                Selection.setSelection(text, touchOffset);
                cursorPosition = touchOffset;
                clearSelection();
                if (text.length() > 0) {
                    lastCursorPos = touchOffset;
                    handlesShown = true;
                    removeCallbacks(hideSelectionTask);
                    postDelayed(hideSelectionTask, hideDelayMillis);
                    anchorStart = touchOffset;
                    anchorEnd = touchOffset;
                }
                updateSelectionRange(touchOffset, touchOffset);
                setTextBoxText(text.toString());
            } else {
                hideHandles();
                clearSelection();
            }

            return true;
        }
    }

    /**
     * Runs when a batch edit ends. If the input method moved the selection away from the stored
     * anchors, selection mode and the cursor handle are dropped; then the final text and selection
     * are reported.
     */
    public void commitSelection() {
        if (getSelectionStart() != anchorStart || getSelectionEnd() != anchorEnd) {
            if (selectionMode) clearSelection();
            if (handlesShown) hideHandles();
        }
        sendExtractedText();
        updateSelectionToIme();
    }

    /**
     * Used by the setters whose values only change the layout.
     */
    public void refreshLayout() {
        layoutSheet();
        invalidate();
    }

    /**
     * On the first size, lays out the sheet, lowers zoom so the whole sheet fits when it is larger
     * than the view, and centers the sheet with negative scroll. Example: a 1000 by 500 sheet in a
     * 500 by 1000 view gives zoom 0.5, scrollX 0 and scrollY -375.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w; // Store view width
        viewHeight = h; // Store view height

        if (firstLayout) {
            layoutSheet(); // Lay out sheet elements
            firstLayout = false; // Prevent repeated initialization
            if (contentRect.width() > viewWidth || contentRect.height() > viewHeight) {
                zoom = Math.min(viewWidth / contentRect.width(), viewHeight / contentRect.height());
            }
            scrollX = Math.max(0, viewWidth - (zoom * contentRect.width())) * -0.5f;
            scrollY = Math.max(0, viewHeight - (zoom * contentRect.height())) * -0.5f;
        } else {
            clampScroll(); // Clamp current scroll values
        }
    }

    /**
     * Draws the sheet translated by the scroll, scaled by zoom and clipped to the sheet rectangle.
     * The background is painted first, and again with DST_OVER afterward, which fills only the
     * pixels the sheet left transparent. drawSheet restores one saved state itself, so the two
     * saves here match that restore and the one below.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(-scrollX, -scrollY);
        canvas.scale(zoom, zoom);
        canvas.save();
        canvas.clipRect(contentRect);
        canvas.drawColor(backgroundColor);
        drawSheet(canvas, 1f);
        canvas.drawColor(backgroundColor, PorterDuff.Mode.DST_OVER);
        canvas.restore();
    }

    /**
     * Multiplies zoom while keeping the sheet point under (posX, posY) at the same place on
     * screen: the new scroll is (pos + scroll) / oldZoom * newZoom - pos. Example: scroll 0, zoom
     * 1, pos 100 and factor 2 give scroll 100, so sheet x 100 stays at screen x 100.
     */
    public void zoomAt(float zoomVal, float posX, float posY) {
        float cachedScrollX = scrollX;
        float cachedZoom = zoom;
        float cachedScrollY = scrollY;
        zoom *= zoomVal;
        scrollX = cachedScrollX + ((posX + cachedScrollX) / cachedZoom) * zoom - cachedScrollX - posX;
        scrollY = cachedScrollY + ((posY + cachedScrollY) / cachedZoom) * zoom - cachedScrollY - posY;
        if (!isInTouchMode())
            scrollToCursor(false);
    }

    public float getSheetWidth() {
        return sheetWidth;
    }

    public float getSheetHeight() {
        return sheetHeight;
    }

    /**
     * Drops all text focus, selections, label handles, legend and slice highlights and legend
     * keyboard focus, then hides the keyboard.
     */
    public void resetSelection() {
        focusIndex = -1;
        mainTitle.setSelection(-1, -1);
        for (EditableTextLayer editableTextLayer : pieTitles) editableTextLayer.setSelection(-1, -1);
        for (EditableTextLayer item : legend.items) item.setSelection(-1, -1);
        for (int i = 0; i < labels.size(); ++i) {
            labels.get(i).setSelection(-1, -1);
            labels.get(i).clearActiveHandle();
        }
        legend.clearSelection();
        for (PieChart w : pieCharts)
            w.clearHighlight();
        legendIndex = -1;
        hideKeyboard();
    }

    /**
     * Acts only when a listener is set: the focused slot goes to onSlotSelected, then focus and
     * the keyboard are cleared.
     */
    @Override
    public void onTextTap() {
        if (colorSelectListener != null) {
            colorSelectListener.onSlotSelected(focusIndex);
            resetSelection();
            hideKeyboard();
        }
    }

    @Override
    public void onBlink() {
        invalidate();
    }

    @Override
    public void onRepeat() {
        invalidate();
    }

    /**
     * Export path: fills with the sheet background, white or transparent according to
     * screenshotBackground, draws at the given scale, and fills again behind the result. The save
     * in each case is matched by the restore inside drawSheet. Any other setting value draws
     * nothing.
     */
    public void drawToCanvas(Canvas canvas, float scaleScreenshot) {
        switch (chartSettings.screenshotBackground) {
            case 0:
                canvas.drawColor(backgroundColor);
                canvas.save();
                drawSheet(canvas, scaleScreenshot);
                canvas.drawColor(backgroundColor, PorterDuff.Mode.DST_OVER);
                break;
            case 1:
                canvas.drawColor(Color.WHITE);
                canvas.save();
                drawSheet(canvas, scaleScreenshot);
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
                break;
            case 2:
                canvas.drawColor(Color.TRANSPARENT);
                canvas.save();
                drawSheet(canvas, scaleScreenshot);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OVER);
                break;
        }
    }

    /**
     * Draws the pies at their offsets times scale, sized unitSize times scale, then the titles and
     * legend that are shown, then the labels, then handles. The caller must have saved the canvas
     * once, because this method restores that state after the legend, so in onDraw the labels and
     * handles are drawn without the sheet clip but keep scroll and zoom.
     */
    private void drawSheet(Canvas canvas, float scaleScreenshot) {
        int slotsIndex = 0;
        for (int r = 0; r < rowCount; ++r) {
            for (int c = 0; c < columnCount; ++c) {
                canvas.save();
                canvas.translate(xOffsets[slotsIndex] * scaleScreenshot, yOffsets[slotsIndex] * scaleScreenshot);
                pieCharts[slotsIndex].draw(canvas, (int) (unitSize * scaleScreenshot)); // Draw each pie
                canvas.restore();
                ++slotsIndex;
                // This stops at the last pie, so a final row that is not full does not read past
                // the arrays.
                if (slotsIndex == pieTitles.length)
                    break;
            }
        }

        // Draw titles
        if (chartSettings.showPieMainTitle)
            mainTitle.draw(canvas, scaleScreenshot, scrollingHandle, !isInTouchMode());
        if (chartSettings.showPieTitles)
            for (EditableTextLayer pieTitle : pieTitles)
                pieTitle.draw(canvas, scaleScreenshot, scrollingHandle, !isInTouchMode());
        if (chartSettings.showPieLegend)
            legend.draw(canvas, scaleScreenshot, scrollingHandle, !isInTouchMode());


        canvas.restore();   // Restore the caller's saved state

        // Draw labels
        canvas.save();
        for (int i = 0; i < labels.size(); ++i)
            labels.get(i).draw(canvas, scaleScreenshot, scrollingHandle, !isInTouchMode());
        canvas.restore();

        // Draw selection handles
        if (selectionMode && scaleScreenshot == 1) {
            if (focusIndex == 0)
                mainTitle.drawSelectionHandles(canvas, selectionHandleFlip);
            if (focusIndex > 0 && focusIndex <= pieTitles.length)
                pieTitles[focusIndex - 1].drawSelectionHandles(canvas, selectionHandleFlip);
            if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
                legend.items[focusIndex - 100].drawSelectionHandles(canvas, selectionHandleFlip);
            if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
                labels.get(focusIndex - 1000).drawSelectionHandles(canvas, selectionHandleFlip);
        }
        if (handlesShown && scaleScreenshot == 1) {
            if (focusIndex == 0)
                mainTitle.drawCursorHandle(canvas);
            if (focusIndex > 0 && focusIndex <= pieTitles.length)
                pieTitles[focusIndex - 1].drawCursorHandle(canvas);
            if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
                legend.items[focusIndex - 100].drawCursorHandle(canvas);
            if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
                labels.get(focusIndex - 1000).drawCursorHandle(canvas);
        }
    }

    /**
     * p is in units of the pie size, and each side gets p / 2 of unitSize. Example: p = 0.2 with
     * unitSize 300 adds 30 px per side, so cells grow by 60.
     */
    public void setHorizontalPadding(float p) {
        horizontalPadding = p * 0.5f * unitSize; // Scale padding
        refreshLayout();
    }

    /**
     * An input of 90 degrees reaches every pie as 0.
     */
    public void setStartAngle(float startAngleDegrees) {
        float correctedAngle = startAngleDegrees - 90f; // Offset by a quarter turn
        for (PieChart w : pieCharts)
            w.setStartAngle(correctedAngle); // Assign adjusted start angle
        invalidate(); // Request redraw to apply changes
    }

    /**
     * The grid must be recomputed before the layout, because rowHeights is resized to the new row
     * count.
     */
    public void setMaxRowSize(int maxRowSize) {
        this.maxRowSize = maxRowSize;
        computeGrid();
        refreshLayout();
    }

    /**
     * The legend size feeds the legend's measured width and height, so the sheet is laid out
     * again.
     */
    public void setLegendSize(int size) {
        legend.setTextSize(DensityUtils.dpToPx(size));
        layoutSheet();
        invalidate();
    }

    /**
     * Example: 30 degrees becomes about 0.5236 radians.
     */
    public void setAngle(float angleDegrees) {
        float radians = (float) (angleDegrees * Math.PI / 180); // Convert angle to radians
        for (PieChart w : pieCharts)
            w.setTiltAngle(radians); // Assign tilt angle
        invalidate(); // Request redraw to apply changes
    }

    /**
     * Title heights feed rowHeights and the sheet height, so the layout must be done again.
     */
    public void setTitlesSize(int s) {
        for (EditableTextLayer e : pieTitles) {
            e.setTextSize(DensityUtils.dpToPx(s));
        }
        layoutSheet();
        invalidate();
    }

    /**
     * Same scale as setHorizontalPadding, applied to the top and bottom of each cell.
     */
    public void setVerticalPadding(float p) {
        verticalPadding = p * 0.5f * unitSize; // Scale padding
        refreshLayout();
    }

    public void setOnColorSelectListener(OnColorSelectListener listener) {
        colorSelectListener = listener;
    }

    /**
     * Writes the value into the focused layer and into the matching settings entry; labels only
     * update their layer. Pie titles are stored by spreadsheet column, not by pie index. The sheet
     * is always laid out again, since title and legend sizes depend on their text.
     */
    public void setTextBoxText(String value) {
        if (focusIndex == 0) {
            mainTitle.setText(value);
            chartSettings.pieChartMainTitle = value;
        }
        if (focusIndex > 0 && focusIndex <= pieTitles.length) {
            pieTitles[focusIndex - 1].setText(value);
            chartSettings.pieChartTitles[columnIndices[focusIndex - 1]] = value;
        }
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100) {
            legend.items[focusIndex - 100].setText(value);
            chartSettings.pieChartLegendLabels[focusIndex - 100] = value;
        }
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000) {
            labels.get(focusIndex - 1000).setText(value);
        }
        layoutSheet();
        invalidate();
    }

    /**
     * margin is in dp and is stored in pixels.
     */
    public void setMargin(int margin) {
        this.margin = DensityUtils.dpToPx(margin);
        refreshLayout();
    }

    public void setPointerColor(int color) {
        mainTitle.setHandleColor(color);
        for (EditableTextLayer item : pieTitles) item.setHandleColor(color);
        for (EditableTextLayer item : legend.items) item.setHandleColor(color);
        for (int i = 0; i < labels.size(); ++i)
            labels.get(i).setHandleColor(color);
    }

    /**
     * Stores the request whose token sendExtractedText uses for its updates; null stops those
     * updates.
     */
    @Override
    public void setExtractedText(ExtractedTextRequest request) {
        extractedRequest = request;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Percent to ratio: 40 becomes 0.4.
     */
    public void setDonut(float p) {
        float hole = p / 100;
        for (PieChart w : pieCharts) w.setHoleRatio(hole);
        invalidate();
    }

    public void setDepth(float depth) {
        for (PieChart w : pieCharts) w.setHeightRatio(depth);
        invalidate();
    }

    /**
     * Passes the base unit size to each pie's createCache.
     */
    public void rebuildSlices() {
        for (PieChart w : pieCharts) w.createCache(unitSize);
    }

    /**
     * Set by showKeyboard and cleared by hideKeyboard; the tap and long-press handlers use it to
     * choose between moving the cursor and starting an edit.
     */
    boolean inputActive;                         // Indicates active text input
    /**
     * Toggled when a dragged selection handle crosses the other; passed to drawSelectionHandles
     * and reset on release.
     */
    boolean selectionHandleFlip;

    public void setMainTitleSize(int s) {
        mainTitle.setTextSize(DensityUtils.dpToPx(s));
        layoutSheet();
        invalidate();
    }

    ExtractedTextRequest extractedRequest;

    /**
     * Used by onDraw and by the export case that keeps the sheet background.
     */
    public void setSheetBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    /**
     * Labels keep their own text color, since only the titles and the legend are set here.
     */
    public void setSheetTextColors(int textColor) {
        mainTitle.setTextColor(textColor);
        for (EditableTextLayer item : pieTitles)
            item.setTextColor(textColor);
        legend.setItemsColor(textColor);
        invalidate();
    }

    /**
     * Dead-key state for onKeyDown: an accent from a combining key waits here until the next
     * character key.
     */
    int pendingDeadChar;
    boolean deadKeyPending;
    /**
     * Reused output buffer for Character.toChars; two chars hold a surrogate pair.
     */
    char[] charBuffer = new char[2];
    int pressedPie;
    int backgroundColor;                         // Sheet background color
    float titleGap;                              // Gap below the main title

    /**
     * Nesting depth of input-method batch edits; reports are held back while it is above zero.
     */
    int batchEditDepth = 0;
    /**
     * Reused x, y output for cursor and legend focus positions in scrollToCursor.
     */
    float[] tempPoint = new float[2];

    /**
     * Whether the slot's kind of item is currently shown. Labels are always enabled, and unknown
     * slots never are.
     */
    public boolean isSlotEnabled(int slot) {

        if (slot == 0)
            return chartSettings.showPieMainTitle;

        if (slot > 0 && slot <= pieTitles.length)
            return chartSettings.showPieTitles;

        if (slot >= 100 && slot < legend.items.length + 100)
            return chartSettings.showPieLegend;

        if (slot >= 1000 && slot < labels.size() + 1000)
            return true;

        return false;
    }

    /**
     * Returns the first slot of the first enabled group that starts after currentSlot, checking 0,
     * 1, 100 and 1000 in turn, or -1. Example: currentSlot 1 with the legend shown returns 100.
     */
    public int findFocusableAbove(int currentSlot) {

        if (chartSettings.showPieMainTitle && currentSlot < 0)
            return 0;

        if (chartSettings.showPieTitles && 1 > currentSlot)
            return 1;


        if (chartSettings.showPieLegend && 100 > currentSlot)
            return 100;

        if (labels.size() > 0 && 1000 > currentSlot)
            return 1000;

        return -1;
    }

    /**
     * Delegates to the focused layer; with no valid focus, start is returned unchanged.
     */
    public int getLeftSelectionEdge(int start, int end) {
        if (focusIndex == 0)
            return mainTitle.getLeftSelectionEdge(start, end);

        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getLeftSelectionEdge(start, end);

        if (focusIndex >= 100 && focusIndex < legend.items.length + 100) {
            return legend.items[focusIndex - 100].getLeftSelectionEdge(start, end);
        }

        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000) {
            return labels.get(focusIndex - 1000).getLeftSelectionEdge(start, end);
        }

        return start;
    }

    /**
     * Delegates to the focused layer; with no valid focus, end is returned unchanged.
     */
    public int getRightSelectionEdge(int start, int end) {
        if (focusIndex == 0)
            return mainTitle.getRightSelectionEdge(start, end);

        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getRightSelectionEdge(start, end);

        if (focusIndex >= 100 && focusIndex < legend.items.length + 100) {
            return legend.items[focusIndex - 100].getRightSelectionEdge(start, end);
        }

        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000) {
            return labels.get(focusIndex - 1000).getRightSelectionEdge(start, end);
        }

        return end;
    }

    /**
     * Focuses a slot from code. It does nothing when the slot already has focus. Otherwise it
     * loads the slot's text with the cursor at its end, shows the keyboard and mirrors the buffer
     * and selection to the layer.
     */
    public void selectSlot(int slot) {
        if (colorSelectListener != null)
            colorSelectListener.dismissColorSelector();
        if (focusIndex != slot) {
            clearSlotSelection(focusIndex);
            cursorPosition = getSlotCursor(slot);
            focusIndex = slot;
            text = new SpannableStringBuilder(getTextBoxText());
            Selection.setSelection(text, cursorPosition);
            showKeyboard();
            updateSelectionRange(cursorPosition, cursorPosition);
            setTextBoxText(text.toString());
            invalidate();
        }
    }

    /**
     * Advertises multi-line plain text with no editor action, and the buffer's current selection
     * as the starting selection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        info.initialSelStart = getSelectionStart();
        info.initialSelEnd = getSelectionEnd();
        info.imeOptions = EditorInfo.IME_ACTION_NONE;
        return new EditorInputConnection(this, true);
    }

    /**
     * After touch mode ends on a hidden item, the first key only moves focus up and out of the
     * sheet. Otherwise handleKeyEvent gets the first try. Any remaining key that produces a
     * character, except Tab, is typed into the focused text, unless a label handle is active.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pendingFocusExit) {
            // The focused item is hidden: leave the sheet
            pendingFocusExit = false;
            resetSelection();
            invalidate();
            View view = focusSearch(FOCUS_UP);
            if (view != null)
                view.requestFocus();
            return true;
        }
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if (handleKeyEvent(keyCode, event))
            return true;
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar != 0 && keyCode != KeyEvent.KEYCODE_TAB) {
            if (focusIndex >= 0 && (focusIndex < 1000 || focusIndex >= labels.size() + 1000
                    || labels.get(focusIndex - 1000).getActiveHandle() < 0)) {
                // A combining-accent value marks a dead key; it is stored and merged with the next
                // character through getDeadChar. If the two do not combine, the plain character is
                // typed and the accent is dropped.
                if ((KeyCharacterMap.COMBINING_ACCENT & unicodeChar) != 0) {
                    // Dead key: combine with the next character
                    deadKeyPending = true;
                    pendingDeadChar = unicodeChar;
                } else {
                    if (deadKeyPending) {
                        int deadChar = KeyCharacterMap.getDeadChar(
                                pendingDeadChar & KeyCharacterMap.COMBINING_ACCENT_MASK, unicodeChar);
                        deadKeyPending = false;
                        if (deadChar != 0)
                            unicodeChar = deadChar;
                    }
                    if (selectionStart != selectionEnd)
                        text.delete(selectionStart, selectionEnd);
                    // toChars returns 1 for a Basic Multilingual Plane char and 2 for a surrogate
                    // pair. The buffer is reused, so the one-char case must read only its first
                    // slot.
                    committedText = Character.toChars(unicodeChar, charBuffer, 0) == 1
                            ? String.valueOf(charBuffer[0])
                            : String.valueOf(charBuffer);
                    text.insert(selectionStart, committedText);
                    Selection.setSelection(text, committedText.length() + selectionStart);
                    cursorPosition = selectionStart + committedText.length();
                    clearSelection();
                    hideHandles();
                    syncInput();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Both getters return -1 when the buffer holds no selection span.
     */
    public int getSelectionStart() {
        return Selection.getSelectionStart(text);
    }

    public int getSelectionEnd() {
        return Selection.getSelectionEnd(text);
    }

    /**
     * Returns the empty string when no valid slot has focus.
     */
    public String getTextBoxText() {
        if (focusIndex == 0)
            return mainTitle.getText();
        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getText();
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
            return legend.items[focusIndex - 100].getText();
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
            return labels.get(focusIndex - 1000).getText();
        return "";
    }

    /**
     * Offset on the line below in the slot's layer, or -1 for an unknown slot.
     */
    public int getSlotOffsetBelow(int slot) {
        if (slot == 0)
            return mainTitle.getOffsetBelow();
        if (slot > 0 && slot <= pieTitles.length)
            return pieTitles[slot - 1].getOffsetBelow();
        if (slot >= 100 && slot < legend.items.length + 100)
            return legend.items[slot - 100].getOffsetBelow();
        if (slot >= 1000 && slot < labels.size() + 1000)
            return labels.get(slot - 1000).getOffsetBelow();
        return -1;
    }

    /**
     * Offset on the line above in the slot's layer, or -1 for an unknown slot.
     */
    public int getSlotOffsetAbove(int slot) {
        if (slot == 0)
            return mainTitle.getOffsetAbove();
        if (slot > 0 && slot <= pieTitles.length)
            return pieTitles[slot - 1].getOffsetAbove();
        if (slot >= 100 && slot < legend.items.length + 100)
            return legend.items[slot - 100].getOffsetAbove();
        if (slot >= 1000 && slot < labels.size() + 1000)
            return labels.get(slot - 1000).getOffsetAbove();
        return -1;
    }

    /**
     * Returns offset unchanged when no valid slot has focus.
     */
    public int getPreviousOffset(int offset) {
        if (focusIndex == 0)
            return mainTitle.getPreviousOffset(offset);
        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getPreviousOffset(offset);
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
            return legend.items[focusIndex - 100].getPreviousOffset(offset);
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
            return labels.get(focusIndex - 1000).getPreviousOffset(offset);
        return offset;
    }

    /**
     * Returns offset unchanged when no valid slot has focus.
     */
    public int getNextOffset(int offset) {
        if (focusIndex == 0)
            return mainTitle.getNextOffset(offset);
        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getNextOffset(offset);
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
            return legend.items[focusIndex - 100].getNextOffset(offset);
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
            return labels.get(focusIndex - 1000).getNextOffset(offset);
        return offset;
    }

    /**
     * Slot after slot, for Tab, mirroring previousSlot. It steps within a group, and at a group's
     * end jumps to the next enabled group through findFocusableAbove. A label with another handle
     * to visit keeps the same slot. Example: with 3 pies, slot 3 goes to 100 when the legend is
     * shown.
     */
    public int nextSlotAfter(int slot) {
        if (slot == 0)
            return findFocusableAbove(0);

        if (slot > 0 && slot <= pieTitles.length) {
            if (slot < pieTitles.length) return slot + 1;
            return findFocusableAbove(1);
        }

        if (slot >= 100 && slot < legend.items.length + 100) {
            if (slot < legend.items.length + 99) return slot + 1;
            return findFocusableAbove(100);
        }

        if (slot >= 1000 && slot < labels.size() + 1000) {
            if (labels.get(slot - 1000).nextHandle() >= 0)
                return slot;
            if (slot < labels.size() + 999) return slot + 1;
            return findFocusableAbove(1000);
        }

        return -1;
    }

    /**
     * Text offset at a sheet-space point in the focused layer, or 0 when no valid slot has focus.
     */
    public int getOffsetAt(float x, float y) {
        if (focusIndex == 0)
            return mainTitle.getOffsetAtPoint(x, y);
        if (focusIndex > 0 && focusIndex <= pieTitles.length)
            return pieTitles[focusIndex - 1].getOffsetAtPoint(x, y);
        if (focusIndex >= 100 && focusIndex < legend.items.length + 100)
            return legend.items[focusIndex - 100].getOffsetAtPoint(x, y);
        if (focusIndex >= 1000 && focusIndex < labels.size() + 1000)
            return labels.get(focusIndex - 1000).getOffsetAtPoint(x, y);
        return 0;
    }

    /**
     * The slot's text length, so a newly focused slot starts with the cursor at its end.
     */
    public int getSlotCursor(int slot) {
        if (slot == 0)
            return mainTitle.getTextLength();
        if (slot > 0 && slot <= pieTitles.length)
            return pieTitles[slot - 1].getTextLength();
        if (slot >= 100 && slot < legend.items.length + 100)
            return legend.items[slot - 100].getTextLength();
        if (slot >= 1000 && slot < labels.size() + 1000)
            return labels.get(slot - 1000).getTextLength();
        return 0;
    }
}
