/*
 * A custom Android View that shows a grid of numeric columns and lets the user edit it in place.
 * Each column is a BigDecimal array in values, with display strings kept at the same positions in
 * formattedValues, and both are drawn in onDraw under a top header of column labels and a side
 * header of row numbers. Touch, the mouse wheel, fling and pinch change the scroll offsets and
 * column widths, and those offsets are clamped after each change. Touch and key handling move an
 * edit session between cells: selectCell loads a cell into editText and cursorPosition, and
 * commitEdit parses that text back into both arrays. Public methods that take or report a column
 * number count from 1, while internal indices count from 0, and onSizeChanged has to run before
 * onDraw because it builds the clip rectangles.
 */
package ZendaTix;

import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import zaltara.piechartmaker.R;

import utils.DensityUtils;
import utils.Haptics;
import utils.TextFit;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;

public class Spreadsheet extends View {
	
	/**
	 * Callbacks for the owner of the view. onColumnTapped gets a 1-based column number after a
	 * header press is released by touch or Enter, and onEditStarted fires from selectCell whenever
	 * a cell is selected while the view has no focus.
	 */
	public interface SpreadsheetListener {
		public void onColumnTapped(int column);
		public void onEditStarted();
	}
	
	/**
	 * One array per column, and its length is that column's row count. It starts as ten empty
	 * columns. formattedValues must keep the same shape, because drawing reads both arrays with
	 * the same indices.
	 */
	public BigDecimal[][] values = new BigDecimal[10][0];
	public String[][] formattedValues = new String[10][0];
	/**
	 * Size of the scrollable area, which is the view size minus the header column and the header
	 * row. It is set in onSizeChanged and used by both scroll clamps.
	 */
	int contentHeight;
	int contentWidth;
	/**
	 * Content offset in pixels. In right-to-left layout clampScrollX keeps scrollX at or below
	 * zero.
	 */
	float scrollX = 0;
	float scrollY = 0;
	Handler handler = new Handler();
	Runnable cursorBlinker = new CursorBlinker();
	/**
	 * Width in pixels of each column. Drawing, hit testing and clamping index this array alongside
	 * values, so it needs one entry per column.
	 */
	public int[] columnWidths = new int[10];
	boolean leftToRight = true;
	TimeAnimator flingAnimator = new TimeAnimator();
	RectF cellRect = new RectF();
	/**
	 * 0-based indices of the cell being edited, or -1 when nothing is edited. selectedRow may
	 * equal the column's length, which means a new empty row just past the data that commitEdit
	 * appends on success.
	 */
	int selectedColumn = -1;
	int selectedRow = -1;
	int width;
	int height;
	/**
	 * Text shown in the edited cell, including group separators. cursorPosition is a character
	 * index into it, from 0 to its length.
	 */
	String editText = "";
	int cursorPosition = 0;
	int cursorColor = Color.RED;
	int backgroundColor;
	/**
	 * True while a header column is pressed, by touch or by Enter on a focused header, so that the
	 * header is tinted with selectionPaint until release.
	 */
	boolean selecting = false;
	/**
	 * Upper bound on rows per column. It limits insertItem, moveToNextRow and the vertical scroll
	 * range.
	 */
	int maxLines = 1000;
	/**
	 * Pixel step for Ctrl+arrow width changes. It grows with key repeats and is reset to 0 in
	 * onKeyUp.
	 */
	int repeatCount = 0;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;
	ValueAnimator scrollYAnimator;
	ValueAnimator scrollXAnimator;
	SpreadsheetListener listener;
	int cellHeight;
	public int cellWidth;
	float cellPadding;
	int headerWidth;
	/**
	 * 1-based column whose header has keyboard focus. A value of 0 or -1 means keyboard input goes
	 * to the selected cell instead.
	 */
	int focusedColumn;
	/**
	 * 1-based header column found on touch down. isTouchOutside tests against it and
	 * onColumnTapped reports it.
	 */
	int touchedColumn;
	/**
	 * Fling velocity in pixels per second, and its direction in radians. The TimeAnimator listener
	 * in the constructor consumes and decays them.
	 */
	float flingSpeed;
	float flingAngle;
	Paint textPaint;
	Paint headerTextPaint;
	Paint edgePaint;
	Paint dividerPaint;
	Paint headerDividerPaint;
	Paint backgroundPaint;
	Paint selectedOutlinePaint;
	Paint focusPaint;
	Paint selectionPaint;
	Paint cursorPaint;
	
	Rect gridRect;
	Rect topHeaderRect;
	Rect leftHeaderRect;
	Rect columnsClipRect;
	Rect rowsClipRect;
	
	public Spreadsheet(Context context, AttributeSet attrs){
		super(context, attrs);
		gestureDetector = new GestureDetector(getContext(), new GestureListener()); 
		gestureDetector.setIsLongpressEnabled(false);
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		
		// Every layout size comes from two resources. Padding is 5% of the cell width and the
		// row-number header is half a cell wide; for example, a 200 px cell gives 10 px padding
		// and a 100 px header.
		cellHeight = getResources().getDimensionPixelSize(R.dimen.table_element_height);
		cellWidth = getResources().getDimensionPixelSize(R.dimen.table_element_width);
		cellPadding = cellWidth * 0.05f;
		Arrays.fill(columnWidths, cellWidth);
		
		Typeface font = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
		headerWidth = (int) (0.5f * cellWidth);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(font);
		textPaint.setColor(ContextCompat.getColor(getContext(), R.color.originalTextColor));
		headerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headerTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
		headerTextPaint.setTypeface(font);
		edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		edgePaint.setColor(ContextCompat.getColor(getContext(), R.color.redSpreadsheetBorder));
		dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dividerPaint.setColor(Color.LTGRAY);
		dividerPaint.setStyle(Paint.Style.STROKE);
		dividerPaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		headerDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headerDividerPaint.setColor(Color.LTGRAY);
		headerDividerPaint.setStyle(Paint.Style.STROKE);
		headerDividerPaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundColor = ContextCompat.getColor(getContext(), R.color.standardBackground);
		backgroundPaint.setColor(backgroundColor);
		selectedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedOutlinePaint.setStyle(Paint.Style.STROKE);
		selectedOutlinePaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		selectedOutlinePaint.setColor(Color.RED);
		focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusPaint.setColor(ContextCompat.getColor(context, R.color.transparentfocus));
		selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectionPaint.setColor(ContextCompat.getColor(context, R.color.transparentselect));
		cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth(DensityUtils.dpToPx(1.0f));
		cursorPaint.setColor(cursorColor);

		// The font size is chosen so that a capital H fills 60% of a row's height. Headers and
		// cells share this size.
		float spreadsheetTextSize = TextFit.textSizeForHeight("H", textPaint, cellHeight * 0.6f);
		textPaint.setTextSize(spreadsheetTextSize);
		headerTextPaint.setTextSize(spreadsheetTextSize);
		
		// The overridden setBackgroundColor also paints the cursor in the background color, so the
		// cursor starts hidden and the first blink shows it.
		setBackgroundColor(backgroundColor);
		// Animators used by ensureSelectionVisible and setSelectedListOnScreen to glide the scroll
		// offsets over 150 ms instead of jumping.
		scrollYAnimator = new ValueAnimator();
		scrollYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				scrollY = (float) anim.getAnimatedValue();
				invalidate();
			}
		});
		scrollYAnimator.setDuration(150);
		scrollXAnimator = new ValueAnimator();
		scrollXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				scrollX = (float) anim.getAnimatedValue();
				invalidate();
			}
		});
		scrollXAnimator.setDuration(150);
		flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {

			@Override
			public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
			
				// Distance per frame is speed in px/s times the elapsed milliseconds over 1000,
				// split by the fling angle. It is subtracted because content follows the finger.
				// For example, 1000 px/s over a 16 ms frame moves 16 px.
				float dx = (float) (flingSpeed * 0.001 * deltaTime * Math.cos(flingAngle));
				float dy = (float) (flingSpeed * 0.001 * deltaTime * Math.sin(flingAngle));
				scrollX = clampScrollX(scrollX - dx);
				scrollY = clampScrollY(scrollY - dy);
				// Speed drops by 2.5 px/s per elapsed millisecond, which is 2500 px/s each second,
				// so a 1000 px/s fling stops after about 400 ms.
				flingSpeed -= (2.5f * deltaTime);
				if (flingSpeed < 0) {
					animation.cancel();
				}
				invalidate();
			}
			
		});
		// Starts the 500 ms blink loop. onAttachedToWindow removes any pending post before posting
		// again, so only one chain runs.
		handler.postDelayed(cursorBlinker, 500);
	}
	
	/**
	 * Pinch zoom widens or narrows only the column that lay under the pinch focus when the gesture
	 * began.
	 */
	public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		int scaledColumn;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is the ratio of horizontal spans, capped at 1.1 per event, and the width
			// never goes below cellWidth. For example, a width of 200 with spans 120/100 gives
			// 1.2, capped to 1.1, so the width becomes 220.
			float scaleFactor = detector.getCurrentSpanX() / detector.getPreviousSpanX();
			if (scaleFactor > 1.1) {
				scaleFactor = 1.1f;
			}
			if (scaledColumn != -1) {
				columnWidths[scaledColumn] = Math.round(columnWidths[scaledColumn] * scaleFactor);
				if (columnWidths[scaledColumn] < cellWidth) {
					columnWidths[scaledColumn] = cellWidth;
				}
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Walks the column edges in content coordinates, starting at the header edge: left to
			// right in LTR, right to left in RTL. If the focus is over the header or past the last
			// column, no column matches, scaledColumn stays -1 and onScale changes nothing.
			scaledColumn = -1;
			if (leftToRight) {
				int linePosition = headerWidth;
				float touchPosition = detector.getFocusX() + scrollX;
				for (int i = 0; i < columnWidths.length; i++) {
					if (touchPosition > linePosition && touchPosition <= linePosition + columnWidths[i]) {
						scaledColumn = i;
						break;
					} else {
						linePosition += columnWidths[i];
					}
				}
			} else {
				int linePosition = width - headerWidth;
				float touchPosition = detector.getFocusX() + scrollX;
				for (int i = 0; i < columnWidths.length; i++) {
					if (touchPosition > linePosition - columnWidths[i] && touchPosition <= linePosition) {
						scaledColumn = i;
						break;
					} else {
						linePosition -= columnWidths[i];
					}
				}
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}
		
	}
	
	/**
	 * Values whose double form is zero or infinite are handled first. Tiny values such as 1E-400
	 * turn into 0.0 as a double and print as "0", and values too large for a double return the
	 * infinity characters.
	 */
	public String formatDecimal(BigDecimal originalDecimal) {
		if (Double.isInfinite(originalDecimal.doubleValue()) || originalDecimal.doubleValue() == 0f) {
			if (originalDecimal.doubleValue() == Double.POSITIVE_INFINITY) {
				return String.valueOf('\u221e');
			}
			if (originalDecimal.doubleValue() == Double.NEGATIVE_INFINITY) {
				return String.valueOf('\ue91c');
			}
			return "0";
		}
		// After trailing zeros are stripped, plain notation is used only when precision plus the
		// absolute scale is under 10. For example, 1234.5 gives 5+1=6 and prints "1234.5", while
		// 1.5E+12 has precision 2 and scale -11, giving 13, so it prints as "1.5E+12".
		BigDecimal strippedDecimal = originalDecimal.stripTrailingZeros();
		
		String formattedDecimalOriginal;

		if (strippedDecimal.precision() + Math.abs(strippedDecimal.scale()) < 10) {
			formattedDecimalOriginal = strippedDecimal.toPlainString();
		} else {
			formattedDecimalOriginal = strippedDecimal.toString();
		}
		return formattedDecimalOriginal;
	}
	
	/**
	 * Toggles the cursor paint between cursorColor and the background color, then reposts itself
	 * every 500 ms. The chain stops only when onDetachedFromWindow removes it.
	 */
	public class CursorBlinker implements Runnable {

		@Override
		public void run() {
			if (cursorPaint.getColor() == backgroundColor) {
				cursorPaint.setColor(cursorColor);
			} else {
				cursorPaint.setColor(backgroundColor);
			}
			handler.postDelayed(cursorBlinker, 500);
			invalidate();
		}
		
	}
	
	/**
	 * Empties the edit text. If the selected row holds data, the last row is dropped from the
	 * values array and any earlier row becomes zero. On the append row only the text is cleared.
	 */
	public void clearCell() {
		if (selectedColumn != -1) {
			int row = selectedRow;
			int columnLength = values[selectedColumn].length;
			editText = "";
			cursorPosition = 0;
			if (row < columnLength) {
				if (row == values[selectedColumn].length - 1) {
					BigDecimal[] newColumn = new BigDecimal[values[selectedColumn].length - 1];
					System.arraycopy(values[selectedColumn], 0, newColumn, 0, values[selectedColumn].length - 1);
					values[selectedColumn] = newColumn;
				} else {
					values[selectedColumn][row] = BigDecimal.valueOf(0);
					formattedValues[selectedColumn][row] = "0";
				}
			}
			invalidate();
		}
	}
	
	/**
	 * Takes a 1-based column. An edit in progress in that column is closed first. The column is
	 * then emptied and its first row is opened for editing.
	 */
	public void clearColumn(int column) {
		column--;
		if (selectedColumn == column) {
			commitEdit();
		}
		values[column] = new BigDecimal[0];
		formattedValues[column] = new String[0];
		selectCell(column, 0);
		invalidate();
	}
	
	/**
	 * Moves the cursor one character left, and one more if it would then sit just after a group
	 * separator. For example, in "1 234" a cursor after the 2 (index 3) lands at 1.
	 */
	public void cursorLeft() {
		if (selectedColumn != -1 && cursorPosition > 0) {
			cursorPosition--;
			if (cursorPosition > 0 && NumericTextUtils.isSpaceChar(editText.charAt(cursorPosition - 1))) {
				cursorPosition--;
			}
			invalidate();
		}
	}
	
	/**
	 * Mirror of cursorLeft. Moving right onto a position just after a separator steps past it, so
	 * index 1 in "1 234" goes to 3.
	 */
	public void cursorRight() {
		if (selectedColumn != -1 && cursorPosition < editText.length()) {
			cursorPosition++;
			if (cursorPosition > 0 && NumericTextUtils.isSpaceChar(editText.charAt(cursorPosition - 1))) {
				cursorPosition++;
			}
			invalidate();
		}
	}
	
	/**
	 * Backspace. It removes the character before the cursor and skips back over a separator. When
	 * the text becomes empty on a data row, that row is dropped if it is last and set to zero
	 * otherwise.
	 */
	public void deleteCharacter() {
		if (selectedColumn != -1 && cursorPosition > 0) {
			editText = editText.substring(0, cursorPosition - 1) + editText.substring(cursorPosition);
			cursorPosition--;
			if (cursorPosition > 0 && NumericTextUtils.isSpaceChar(editText.charAt(cursorPosition - 1))) {
				cursorPosition--;
			}
			// The later reformatEditText call regroups the digits. For example, deleting the 5
			// from "12 345" leaves "12 34", which reformats to "1 234" with the cursor still at
			// the end.
			if (editText.length() == 0 && selectedRow < values[selectedColumn].length) {
				if (selectedRow == values[selectedColumn].length - 1) {
					BigDecimal[] newColumn = new BigDecimal[values[selectedColumn].length - 1];
					System.arraycopy(values[selectedColumn], 0, newColumn, 0, values[selectedColumn].length - 1);
					values[selectedColumn] = newColumn;
				} else {
					values[selectedColumn][selectedRow] = BigDecimal.ZERO;
					formattedValues[selectedColumn][selectedRow] = "0";
				}
			}
			reformatEditText();
			invalidate();
		}
	}

	// Replaces comma decimal marks with dots and removes group separators so the text can be parsed
	public String toParsableNumber(String text) {
		// For example, "1 234,5" becomes "1234.5", ready for commitEdit to parse.
		String parsableText = text.replace(',', '.');
		for (int i = 0; i < parsableText.length(); i++) {
			if (NumericTextUtils.isSpaceChar(parsableText.charAt(i))) {
				parsableText = parsableText.substring(0, i) + parsableText.substring(i + 1);
			}
		}
		return parsableText;
	}

	// Normalizes the decimal marker and re-inserts group separators into the integer part of the edited text
	public void reformatEditText() {
		// First pass: every decimal separator becomes the configured marker (decimalMarker 0 gives
		// '.', otherwise ','), and every existing separator is removed. The cursor shifts left
		// when a removed separator lay before it.
		for (int i = 0; i < editText.length(); i++) {
			if (NumericTextUtils.isDecimalSeparator(editText.charAt(i))) {
				String marker = PieChartSettings.getInstance().decimalMarker == 0 ? "." : ",";
				editText = editText.substring(0, i) + marker + editText.substring(i + 1);
			}
			if (NumericTextUtils.isSpaceChar(editText.charAt(i))) {
				if (cursorPosition > i) {
					cursorPosition--;
				}
				editText = editText.substring(0, i) + editText.substring(i + 1);
			}
		}
		// Second pass, only when grouping is on. The separator character depends on separatorType
		// and decimalMarker.
		if (PieChartSettings.getInstance().isSeparator) {
			char separator = PieChartSettings.getInstance().separatorType == 0 ? '\u2009'
					: PieChartSettings.getInstance().decimalMarker == 0 ? '\ue921' : '\ue922';
			int digitCount = 0;
			// Scans from the right, counting consecutive digits, and never looks at index 0, so a
			// separator needs a digit on its left. At each third digit it searches left through
			// number characters for a decimal mark or the exponent character that 'E' is typed as.
			// Finding one means these digits belong to the fraction or the exponent, and they stay
			// ungrouped.
			for (int i = editText.length() - 1; i > 0; i--) {
				if (NumericTextUtils.isHexDigit(editText.charAt(i))) {
					digitCount++;
				} else {
					digitCount = 0;
				}
				if (digitCount == 3) {
					// only digits of the integer part get separators
					boolean integerPart = true;
					int position = i - 1;
					while (position >= 0 && NumericTextUtils.isNumberChar(editText.charAt(position))) {
						char character = editText.charAt(position);
						if (character == '.' || character == ',' || character == '\ue86d') {
							integerPart = false;
							break;
						}
						position--;
					}
					if (NumericTextUtils.isHexDigit(editText.charAt(i - 1)) && integerPart) {
						editText = editText.substring(0, i) + separator + editText.substring(i);
						if (cursorPosition > i) {
							cursorPosition++;
						}
						digitCount = 0;
					}
				}
			}
		}
	}

	/**
	 * Restarts the blink loop when the view is attached again. Removing the pending post first
	 * keeps a single chain.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler.removeCallbacks(cursorBlinker);
		handler.postDelayed(cursorBlinker, 500);
	}

	/**
	 * Stops the blink loop and all scroll animations, so nothing keeps invalidating a detached
	 * view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(cursorBlinker);
		scrollYAnimator.cancel();
		scrollXAnimator.cancel();
		flingAnimator.cancel();
	}

	/**
	 * Draws in layers: header backgrounds, fixed edge lines, column headers scrolled only
	 * horizontally, row numbers scrolled only vertically, then cell text scrolled both ways. Each
	 * layer is clipped to its own rectangle from onSizeChanged.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// rects
		canvas.drawRect(leftHeaderRect, edgePaint);
		canvas.drawRect(topHeaderRect, edgePaint);

		// lines on edges
		if (leftToRight) {
			canvas.drawLine(0, cellHeight, headerWidth, cellHeight, headerDividerPaint);
			canvas.drawLine(headerWidth, cellHeight, width, cellHeight, dividerPaint);
			canvas.drawLine(headerWidth, 0, headerWidth, cellHeight, headerDividerPaint);
			canvas.drawLine(headerWidth, cellHeight, headerWidth, height, dividerPaint);
		} else {
			canvas.drawLine(width - headerWidth, cellHeight, width, cellHeight, headerDividerPaint);
			canvas.drawLine(0, cellHeight, width - headerWidth, cellHeight, dividerPaint);
			canvas.drawLine(width - headerWidth, 0, width - headerWidth, cellHeight, headerDividerPaint);
			canvas.drawLine(width - headerWidth, cellHeight, width - headerWidth, height, dividerPaint);
		}

		// columns
		canvas.save();
		canvas.clipRect(columnsClipRect);
		canvas.translate(-scrollX, 0);
		// multiplier is +1 in LTR and -1 in RTL, so columns grow away from the header edge. The
		// position is advanced before drawing each column, so it marks the column's far edge.
		float currentPosition = leftToRight ? headerWidth : width - headerWidth;
		int multiplier = leftToRight ? 1 : -1;
		canvas.drawLine(currentPosition, 0, currentPosition, cellHeight, headerDividerPaint);
		canvas.drawLine(currentPosition, cellHeight, currentPosition, height, dividerPaint);
		for (int i = 0; i < columnWidths.length; i++) {
			currentPosition += (multiplier * columnWidths[i]);
			canvas.drawLine(currentPosition, 0, currentPosition, cellHeight, headerDividerPaint);
			canvas.drawLine(currentPosition, cellHeight, currentPosition, height, dividerPaint);
			String columnLabel = columnLabel(i);
			// Centers the label. In LTR, end - (width + textWidth)/2 equals start + (width -
			// textWidth)/2; for example, a column from 100 to 300 with a 20 px label draws it at
			// 190.
			canvas.drawText(columnLabel, currentPosition - 0.5f * (multiplier * columnWidths[i] + headerTextPaint.measureText(columnLabel)), cellHeight * 0.8f, headerTextPaint);
			float selectionRectLeft = leftToRight ? currentPosition - columnWidths[i] : currentPosition;
			// Header tints: selectionPaint for the column pressed by touch when unfocused, or by
			// Enter when focused, and focusPaint for the keyboard-focused column. Both fields are
			// 1-based, hence the comparison with i + 1.
			if (selecting && i + 1 == touchedColumn && !hasFocus()) {
				canvas.drawRect(selectionRectLeft, 0, selectionRectLeft + columnWidths[i], cellHeight, selectionPaint);
			}
			if (selecting && i + 1 == focusedColumn && hasFocus()) {
				canvas.drawRect(selectionRectLeft, 0, selectionRectLeft + columnWidths[i], cellHeight, selectionPaint);
			}
			if (hasFocus() && i + 1 == focusedColumn) {
				canvas.drawRect(selectionRectLeft, 0, selectionRectLeft + columnWidths[i], cellHeight, focusPaint);
			}
		}
		canvas.restore();
		
		// rows
		int rowsToDisplay = (contentHeight / cellHeight) + 6;
		int scrolledRows = (int) (scrollY / cellHeight) - 3;
		if (scrolledRows < 0) {
			scrolledRows = 0;
		}
		canvas.save();
		canvas.clipRect(rowsClipRect);
		canvas.translate(0, -scrollY);
		for (int i = scrolledRows; i < rowsToDisplay + scrolledRows; i++) {
			canvas.drawLine(leftHeaderRect.left, (i) * cellHeight, leftHeaderRect.right, (i) * cellHeight, headerDividerPaint);
			canvas.drawLine(columnsClipRect.left, (i) * cellHeight, columnsClipRect.right, (i) * cellHeight, dividerPaint);
			String rowNumber = String.valueOf(i + 1);
			float textWidth = headerTextPaint.measureText(rowNumber);
			canvas.drawText(rowNumber, leftHeaderRect.left + 0.5f * (headerWidth - textWidth), (i + 1.8f) * cellHeight, headerTextPaint);
		}
		canvas.restore();
		
		// column text
		canvas.save();
		canvas.clipRect(gridRect);
		canvas.translate(-scrollX, -scrollY);
		float leftPosition = leftToRight ? headerWidth : width - headerWidth;
		float selectedTextEnd = 0;
		// Row j occupies (j+1) to (j+2) cell heights in content coordinates, below the header row.
		// Each column's clip ends at (length+2) cell heights, which covers its data and the append
		// row.
		for (int i = 0; i < values.length; i++) {
			canvas.save();
			if (leftToRight) {
				// The clip stops one padding short of the column's far edge, so text that is too
				// long is cut before the next column.
				canvas.clipRect(leftPosition, 0, leftPosition + columnWidths[i] - cellPadding, (values[i].length + 2) * cellHeight);
			} else {
				canvas.clipRect(leftPosition - columnWidths[i], 0, leftPosition - cellPadding, (values[i].length + 2) * cellHeight);
			}
			// Advancing here means that inside the row loop leftPosition is the column's right
			// edge in LTR and its left edge in RTL.
			leftPosition += (multiplier * columnWidths[i]);
			
			for (int j = scrolledRows; j < rowsToDisplay + scrolledRows; j++) {
				// The selected cell drops the column clip so that its edit box can grow past the
				// column when the text is longer. The box is at least the column width and at most
				// the text plus two paddings. After drawing, the same column clip is saved again
				// so that the restore at the end of the column stays balanced.
				if (j == selectedRow && i == selectedColumn) {
					float textAreaWidth = columnWidths[i] - (2 * cellPadding);
					canvas.restore();
					String selectedColumnText = editText;
					if (leftToRight) {
						selectedTextEnd = leftPosition - columnWidths[i] + cellPadding + cellPadding + textPaint.measureText(selectedColumnText);
						cellRect.set(leftPosition - columnWidths[i], (j + 1) * cellHeight, Math.max(selectedTextEnd, leftPosition), cellHeight * (j + 2));
					} else {
						selectedTextEnd = leftPosition + columnWidths[i] - cellPadding - textPaint.measureText(selectedColumnText) - cellPadding;
						cellRect.set(Math.min(leftPosition, selectedTextEnd), (j + 1) * cellHeight, leftPosition + columnWidths[i], cellHeight * (j + 2));
					}
					canvas.drawRect(cellRect, backgroundPaint);
					canvas.drawRect(cellRect, selectedOutlinePaint);
					// In LTR, leftPosition minus the text area width minus padding is the column's
					// left edge plus one padding. The edit text is left-aligned, while stored
					// values are right-aligned.
					float textLeft = leftToRight ? leftPosition - textAreaWidth - cellPadding : Math.min(leftPosition + cellPadding, selectedTextEnd + cellPadding);
					canvas.drawText(selectedColumnText, textLeft, (j + 1.8f) * cellHeight, textPaint);	
					// The cursor x is the text start plus the measured width of the first
					// cursorPosition characters. It spans 10% to 90% of the row height.
					float cursorPositionFromLeft = textLeft + textPaint.measureText(selectedColumnText, 0, cursorPosition);
					canvas.drawLine(cursorPositionFromLeft, (j + 1.1f) * cellHeight, cursorPositionFromLeft, (j + 1.9f) * cellHeight, cursorPaint);
					canvas.save();
					if (leftToRight) {
						canvas.clipRect(leftPosition - columnWidths[i], 0, leftPosition - cellPadding, (values[i].length + 2) * cellHeight);
					} else {
						canvas.clipRect(leftPosition, 0, leftPosition + columnWidths[i] - cellPadding, (values[i].length + 2) * cellHeight);
					}
				}
				
				if (j < values[i].length) {
					String textInCell = formattedValues[i][j];
					if (!(j == selectedRow && i == selectedColumn)) {
						// to prevent text being drawn over selected cell
						if (j == selectedRow && i > selectedColumn && leftToRight && cellPadding + selectedTextEnd > leftPosition - columnWidths[i]) { 
							canvas.save();
							canvas.clipRect(selectedTextEnd + cellPadding, 0, leftPosition - cellPadding, (values[i].length + 2) * cellHeight);
							float textWidth = textPaint.measureText(textInCell) > columnWidths[i] - 2 * cellPadding ? columnWidths[i] - 2 * cellPadding : textPaint.measureText(textInCell);
							canvas.drawText(textInCell, leftPosition - textWidth - cellPadding, (j + 1.8f) * cellHeight, textPaint);
							canvas.restore();
						} else {
							// Text wider than the column is treated as exactly the column width
							// minus two paddings. It then starts at the left padding and its tail
							// is clipped, so long numbers show their leading digits.
							float textWidth = textPaint.measureText(textInCell) > columnWidths[i] - 2 * cellPadding ? columnWidths[i] - 2 * cellPadding : textPaint.measureText(textInCell);
							if (leftToRight) {
								canvas.drawText(textInCell, leftPosition - textWidth - cellPadding, (j + 1.8f) * cellHeight, textPaint);
							} else {
								canvas.drawText(textInCell, leftPosition + columnWidths[i] - textWidth - cellPadding, (j + 1.8f) * cellHeight, textPaint);
							}
						}
					}
				}
			}
			canvas.restore();
		}
	}
	
	/**
	 * Focus arriving from a direction picks a starting point. Down or forward goes to the first
	 * header. Backward opens the append row of the last column, and up opens the append row of the
	 * first. Left and right pick the first or last header by layout direction, and values.length
	 * is the last 1-based column. Losing focus commits and clears header focus.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			if (direction == FOCUS_DOWN || direction == FOCUS_FORWARD) {
				focusedColumn = 1;
				setSelectedListOnScreen(focusedColumn);
			}
			if (direction == FOCUS_BACKWARD) {
				selectCell(values.length - 1, values[values.length - 1].length);
				setSelectedListOnScreen(selectedColumn + 1);
			}
			if (direction == FOCUS_UP) {
				selectCell(0, values[0].length);
				setSelectedListOnScreen(selectedColumn + 1);
			}
			if (direction == View.FOCUS_LEFT) {
				if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
					focusedColumn = 1;
					setSelectedListOnScreen(focusedColumn);
				} else {
					focusedColumn = values.length;
					setSelectedListOnScreen(focusedColumn);
				}
			}
			if (direction == View.FOCUS_RIGHT) {
				if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
					focusedColumn = values.length;
					setSelectedListOnScreen(focusedColumn);
				} else {
					focusedColumn = 1;
					setSelectedListOnScreen(focusedColumn);
				}
			}
		} else {
			commitEdit();
			focusedColumn = -1;
		}
	}

	/**
	 * Each pointer wheel event moves half a row. The axis sign picks the direction, and the result
	 * is clamped.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_SCROLL:
				float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0 ? 0.5f : -0.5f;
				scroll *= cellHeight;
				scrollY = clampScrollY(scrollY + scroll);
				invalidate();
				return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}
	
	/**
	 * Keys that are handled return true so that they are consumed. Unhandled keys and combinations
	 * fall through to the typed-character check and then to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CLEAR || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
			if (event.hasNoModifiers()) {
				removeSelectedItem();
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			if (event.hasNoModifiers()) {
				deleteCharacter();
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_INSERT) {
			if (event.hasNoModifiers()) {
				insertItem();
				return true;
			}
		}
		// Tab from a header opens that column's first row. From a cell it moves down a row. If the
		// row did not change, it commits and moves focus to the next column's header (old index +
		// 2, because headers count from 1). On the last column it falls through, so focus can
		// leave the view.
		if (keyCode == KeyEvent.KEYCODE_TAB) {
			if (event.hasNoModifiers()) {
				if (focusedColumn > 0) {
					selectCell(focusedColumn - 1, 0);
					focusedColumn = -1;
					invalidate();
					playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_FORWARD));
					return true;
				} else {
					int oldSelectedRow = selectedRow;
					moveToNextRow();
					if (oldSelectedRow != selectedRow) {
						playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_FORWARD));
						return true;
					}
					int oldSelectedColumn = selectedColumn;
					int lastColumn = values.length - 1;
					commitEdit();
					if (oldSelectedColumn < lastColumn) {
						focusedColumn = oldSelectedColumn + 2;
						invalidate();
						setSelectedListOnScreen(focusedColumn);
						playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_FORWARD));
						return true;
					}
				}
			}
			// Shift+Tab from a cell goes to the row above, or to the column's header from the
			// first row. From any header but the first it opens the append row of the previous
			// column, whose 0-based index is focusedColumn - 2.
			if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
				if (focusedColumn <= 0 && selectedColumn != -1) {
					if (selectedRow == 0) {
						focusedColumn = selectedColumn + 1;
						commitEdit();
					} else {
						int oldSelectedColumn = selectedColumn;
						int oldSelectedRow = selectedRow;
						commitEdit();
						selectCell(oldSelectedColumn, oldSelectedRow - 1);
					}
					playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_BACKWARD));
					return true;
				} else if (focusedColumn > 1) {
					selectCell(focusedColumn - 2, values[focusedColumn - 2].length);
					focusedColumn = -1;
					setSelectedListOnScreen(selectedColumn + 1);
					invalidate();
					playSoundEffect(SoundEffectConstants.getContantForFocusDirection(FOCUS_BACKWARD));
					return true;
				}
			}
		}
		// Enter on a header only marks it pressed; onKeyUp reports the tap. In a cell, Enter
		// commits and moves down.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			if (event.hasNoModifiers()) {
				if (focusedColumn > 0) {
					selecting = true;
					invalidate();
				} else {
					moveToNextRow();
				}
				return true;
			}
		}
		// The indices are saved before commitEdit because commitEdit resets the selection to -1,
		// and they are needed to select the row above.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (event.hasNoModifiers()) {
				if (focusedColumn < 1 && selectedColumn != -1) {
					if (selectedRow == 0) {
						focusedColumn = selectedColumn + 1;
						commitEdit();
					} else {
						int oldSelectedColumn = selectedColumn;
						int oldSelectedRow = selectedRow;
						commitEdit();
						selectCell(oldSelectedColumn, oldSelectedRow - 1);
					}
					playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
					return true;
				}
			}
		}
		// Down from a header opens row 0. In a cell, if moveToNextRow could not advance, focus is
		// offered to the next view below. The edit is committed only if that view accepts focus;
		// otherwise the key is consumed and the cell stays.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (event.hasNoModifiers()) {
				if (focusedColumn > 0) {
					selectCell(focusedColumn - 1, 0);
					focusedColumn = -1;
					invalidate();
					playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
				} else {
					int oldSelectedRow = selectedRow;
					moveToNextRow();
					if (oldSelectedRow == selectedRow) {
						View nextElement = focusSearch(FOCUS_DOWN);
						if (nextElement == null || !nextElement.requestFocus(FOCUS_DOWN)) {
							return true;
						}
						commitEdit();
					}
					playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
				}
				return true;
			}
		}
		// Plain Left moves header focus toward the visual left (decrement in LTR, increment in
		// RTL) and stops at the end. Inside a cell it moves the text cursor.
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (event.hasNoModifiers()) {
				if (focusedColumn > 0) {
					if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
						if (focusedColumn > 1) {
							focusedColumn--;
						} else {
							return true;
						}
					} else {
						if (focusedColumn < values.length) {
							focusedColumn++;
						} else {
							return true;
						}
					}
					invalidate();
					setSelectedListOnScreen(focusedColumn);
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				} else {
					cursorLeft();
				}
				return true;
			}
			// Shift+Left moves to the visually left column on the same row, limited to that
			// column's append row. For example, leaving row 7 for a column with 3 values lands on
			// row 3.
			if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
				if (focusedColumn < 1 && selectedColumn != -1) {
					int nextColumn;
					int nextRow;
					if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
						if (selectedColumn > 0) {
							nextColumn = selectedColumn - 1;
							nextRow = Math.min(selectedRow, values[nextColumn].length);
						} else {
							return true;
						}
					} else {
						if (selectedColumn < values.length - 1) {
							nextColumn = selectedColumn + 1;
							nextRow = Math.min(selectedRow, values[nextColumn].length);
						} else {
							return true;
						}
					}
					commitEdit();
					selectCell(nextColumn, nextRow);
					setSelectedListOnScreen(selectedColumn + 1);
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
				}
				return true;
			}
			// Ctrl+Left changes the width by repeatCount, which is at least 4 and grows by one per
			// repeat: 4, 5, 6 and so on. In LTR it narrows the column and in RTL it widens it,
			// never below cellWidth. scrollX is clamped again because the total width changed.
			if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
				repeatCount = Math.max(repeatCount + 1, 4);
				int directionMultiplier = getLayoutDirection() == LAYOUT_DIRECTION_LTR ? 1 : -1;
				if (focusedColumn > 0) {
					columnWidths[focusedColumn - 1] = Math.max(columnWidths[focusedColumn - 1] - directionMultiplier * repeatCount, cellWidth);
					invalidate();
					scrollX = clampScrollX(scrollX);
					return true;
					
				} else if (selectedColumn >= 0) {
					columnWidths[selectedColumn] = Math.max(columnWidths[selectedColumn] - directionMultiplier * repeatCount, cellWidth);
					invalidate();
					scrollX = clampScrollX(scrollX);
					return true;
				}
			}
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (event.hasNoModifiers()) {
				if (focusedColumn > 0) {
					if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
						if (focusedColumn < values.length) {
							focusedColumn++;
						} else {
							return true;
						}
					} else {
						if (focusedColumn > 1) {
							focusedColumn--;
						} else {
							return true;
						}
					}
					invalidate();
					setSelectedListOnScreen(focusedColumn);
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				} else {
					cursorRight();
				}
				return true;
			}
			if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
				if (focusedColumn < 1 && selectedColumn != -1) {
					int nextColumn;
					int nextRow;
					if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
						if (selectedColumn < values.length - 1) {
							nextColumn = selectedColumn + 1;
							nextRow = Math.min(selectedRow, values[nextColumn].length);
						} else {
							return true;
						}
					} else {
						if (selectedColumn > 0) {
							nextColumn = selectedColumn - 1;
							nextRow = Math.min(selectedRow, values[nextColumn].length);
						} else {
							return true;
						}
					}
					commitEdit();
					selectCell(nextColumn, nextRow);
					setSelectedListOnScreen(selectedColumn + 1);
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
				}
				return true;
			}
			// Mirror of Ctrl+Left. It also scrolls so that the resized column stays fully visible.
			if (event.hasModifiers(KeyEvent.META_CTRL_ON)) {
				repeatCount = Math.max(repeatCount + 1, 4);
				int directionMultiplier = getLayoutDirection() == LAYOUT_DIRECTION_LTR ? 1 : -1;
				if (focusedColumn > 0) {
					columnWidths[focusedColumn - 1] = Math.max(columnWidths[focusedColumn - 1] + directionMultiplier * repeatCount, cellWidth);
					setSelectedListOnScreen(focusedColumn);
					invalidate();
					return true;
				} else if (selectedColumn >= 0) {
					columnWidths[selectedColumn] = Math.max(columnWidths[selectedColumn] + directionMultiplier * repeatCount, cellWidth);
					setSelectedListOnScreen(selectedColumn + 1);
					invalidate();
					return true;
				}
			}
		}
		// Other keys insert their character when it is numeric. '.' and ',' both become the
		// configured decimal marker, and 'e' or 'E' becomes the exponent character used by
		// formatForDisplay, so reformatEditText and the drawing code see one form.
		char character = (char) event.getUnicodeChar();
		if (isNumericChar(character)) {
			if (character == ',' || character == '.') {
				character = PieChartSettings.getInstance().decimalMarker == 0 ? '.' : ',';
				insertText(String.valueOf(character));
			} else if (character == 'E' || character == 'e') {
				insertText(String.valueOf('\ue86d'));
			} else {
				insertText(String.valueOf(character));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing any key other than a pending Enter ends Ctrl-resize acceleration. Releasing Enter
	 * after a header press reports the focused column with a haptic tap.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) || !selecting) {
			repeatCount = 0;
			return super.onKeyUp(keyCode, event);
		}
		selecting = false;
		if (listener != null && focusedColumn > 0) {
			Haptics.tap();
			listener.onColumnTapped(focusedColumn);
		}
		invalidate();
		return true;
	}

	/**
	 * Accepts the ten digits, both decimal marks, e or E, and the minus sign.
	 */
	public boolean isNumericChar(char c) {
		return c == '1' || c == '2' || c == '3' || c == '4' || c == '5' ||
				c == '6' || c == '7' || c == '8' || c == '9' || c == '0' ||
				c == ',' || c == '.' || c == 'e' || c == 'E' || c == '-';
	}

	/**
	 * Takes a 1-based column and returns the view's own array, not a copy.
	 */
	public BigDecimal[] getColumnValues(int column) {
		return values[column - 1];
	}
	
	/**
	 * Inserts a zero row at the selected row and shifts later rows down, up to maxLines. On the
	 * append row it inserts only if the typed text was committed. For example, with [5, 7] and "9"
	 * typed on row 1, the commit gives [5, 9] and the insert gives [5, 0, 9].
	 */
	public void insertItem() {
		int column = selectedColumn;
		int row = selectedRow;
		if (column != -1 && values[column].length < maxLines) {
			if (row < values[column].length) {
				commitEdit();
				BigDecimal[] newColumn = new BigDecimal[values[column].length + 1];
				System.arraycopy(values[column], 0, newColumn, 0, row);
				newColumn[row] = BigDecimal.valueOf(0);
				System.arraycopy(values[column], row, newColumn, row + 1, values[column].length - row);
				values[column] = newColumn;
				
				String[] newFormattedColumn = new String[formattedValues[column].length + 1];
				System.arraycopy(formattedValues[column], 0, newFormattedColumn, 0, row);
				newFormattedColumn[row] = "0";
				System.arraycopy(formattedValues[column], row, newFormattedColumn, row + 1, formattedValues[column].length - row);
				formattedValues[column] = newFormattedColumn;
			} else {
				// On the append row, commitEdit first grows the column by one, so the insertion
				// places the zero before the just-committed value.
				if (commitEdit()) {
					BigDecimal[] newColumn = new BigDecimal[values[column].length + 1];
					System.arraycopy(values[column], 0, newColumn, 0, row);
					newColumn[row] = BigDecimal.valueOf(0);
					System.arraycopy(values[column], row, newColumn, row + 1, values[column].length - row);
					values[column] = newColumn;
					
					String[] newFormattedColumn = new String[formattedValues[column].length + 1];
					System.arraycopy(formattedValues[column], 0, newFormattedColumn, 0, row);
					newFormattedColumn[row] = "0";
					System.arraycopy(formattedValues[column], row, newFormattedColumn, row + 1, formattedValues[column].length - row);
					formattedValues[column] = newFormattedColumn;
				}
			}
			// selectCell loads "0" into the text; clearing it afterwards opens the new row with
			// empty text.
			selectCell(column, row);
			editText = "";
			cursorPosition = 0;
			reformatEditText();
			invalidate();
		}
	}
	
	/**
	 * The cursor advances by exactly one, which matches the single characters passed from
	 * onKeyDown. reformatEditText then regroups the digits and adjusts the cursor.
	 */
	public void insertText(String text) {
		if (selectedColumn != -1) {
			editText = editText.substring(0, cursorPosition) + text + editText.substring(cursorPosition);
			cursorPosition++;
			reformatEditText();
			invalidate();
		}
	}

	/**
	 * Turns formatDecimal output into display text. A lone character that
	 * NumericTextUtils.isInfinitySymbol accepts is returned unchanged.
	 */
	public String formatForDisplay(String decimalWithoutSeparator) {
		if (decimalWithoutSeparator.length() == 1 && NumericTextUtils.isInfinitySymbol(decimalWithoutSeparator.charAt(0))) {
			return decimalWithoutSeparator;
		}
		// Scientific form: 'E' becomes the exponent character and a '+' is dropped, so "1.5E+12"
		// keeps only the mantissa, the exponent character and 12. Exponent forms get no group
		// separators.
		if (decimalWithoutSeparator.contains("E")) {
			String exponent = decimalWithoutSeparator.replace('E', '\ue86d');
			int plusIndex = exponent.indexOf('+');
			if (plusIndex != -1) {
				exponent = exponent.substring(0, plusIndex) + exponent.substring(plusIndex + 1);
			}
			decimalWithoutSeparator = exponent;
		} else if (PieChartSettings.getInstance().isSeparator) {
			int dotIndex = decimalWithoutSeparator.indexOf('.');
			if (dotIndex == -1) {
				dotIndex = decimalWithoutSeparator.length();
			}
			char separator = '\u2009';
			if (PieChartSettings.getInstance().separatorType == 1) {
				separator = PieChartSettings.getInstance().decimalMarker == 0 ? '\ue921' : '\ue922';
			}
			String decimalWithSeparators = decimalWithoutSeparator;
			int i = dotIndex - 3;
			// Marks a leading minus so that the loop stops before putting a separator between the
			// minus and the first digit.
			int firstNumberIsNegative = decimalWithSeparators.charAt(0) == '-' ? 1 : 0;
			while (i > firstNumberIsNegative) {
				decimalWithSeparators = decimalWithSeparators.substring(0, i) + separator + decimalWithSeparators.substring(i);
				i = i - 3;
			}
			decimalWithoutSeparator = decimalWithSeparators;
		}
		if (PieChartSettings.getInstance().decimalMarker == 1) {
			decimalWithoutSeparator = decimalWithoutSeparator.replace('.', ',');
		}
		return  decimalWithoutSeparator;
	}

	/**
	 * Deletes the selected data row from both arrays and reselects the same index, so the
	 * following row becomes the edited one. The edit text is not committed. On the append row only
	 * the text is cleared.
	 */
	public void removeSelectedItem() {
		int column = selectedColumn;
		int row = selectedRow;
		if (column != -1) {
			if (row < values[column].length) {
				BigDecimal[] newValues = new BigDecimal[values[column].length - 1];
				System.arraycopy(values[column], 0, newValues, 0, row);
				System.arraycopy(values[selectedColumn], selectedRow + 1, newValues, row, values[selectedColumn].length - row - 1);
				values[selectedColumn] = newValues;
				
				String[] newFormattedValues = new String[formattedValues[column].length - 1];
				System.arraycopy(formattedValues[column], 0, newFormattedValues, 0, selectedRow);
				System.arraycopy(formattedValues[selectedColumn], selectedRow + 1, newFormattedValues, row, formattedValues[selectedColumn].length - row - 1);
				formattedValues[selectedColumn] = newFormattedValues;
				
				selectCell(selectedColumn, selectedRow);
			} else {
				editText = "";
				cursorPosition = 0;
				invalidate();
			}
		}
	}
	
	/**
	 * Commits, then selects the next row if a number was stored or the row already held data.
	 * Invalid text on the append row keeps the same row, which reopens it empty. Rows stop at
	 * maxLines - 1.
	 */
	public void moveToNextRow() {
		int column = selectedColumn;
		int row = selectedRow;
		if (column != -1 && row < maxLines - 1) {
			boolean valueIsNumber = commitEdit();
			selectCell(column, valueIsNumber || row < values[column].length ? row + 1 : row);
			invalidate();
		}
	}
	
	/**
	 * Layout direction is read only here, so leftToRight changes only on a size change. The header
	 * column sits on the left in LTR and on the right in RTL.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		leftToRight = getLayoutDirection() == LAYOUT_DIRECTION_LTR;
		width = w;
		height = h;
		contentWidth = width - headerWidth;
		contentHeight = height - cellHeight;
		if (leftToRight) {
			gridRect = new Rect(headerWidth, cellHeight, width, height);
			topHeaderRect = new Rect(headerWidth, 0, width, cellHeight);
			leftHeaderRect = new Rect(0, 0, headerWidth, height);
			columnsClipRect = new Rect(headerWidth, 0, width, height);
			rowsClipRect = new Rect(0, cellHeight, width, height);
		} else {
			gridRect = new Rect(0, cellHeight, width - headerWidth, height);
			topHeaderRect = new Rect(0, 0, width - headerWidth, cellHeight);
			leftHeaderRect = new Rect(width - headerWidth, 0, width, height);
			columnsClipRect = new Rect(0, 0, width - headerWidth, height);
			rowsClipRect = new Rect(0, cellHeight, width, height);
		}
		scrollX = clampScrollX(scrollX);
		scrollY = clampScrollY(scrollY);
	}

	/**
	 * Header presses are tracked here, before the detectors see the event. Every event then goes
	 * to both detectors, and the scroll offsets are clamped afterwards because onScroll adds raw
	 * distances.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final float x = e.getX();
		final float y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int linePosition = headerWidth;
			if (leftToRight) {
				if (x > headerWidth && y < cellHeight) {
					selecting = true;
					float touchPosition = x + scrollX;
					int i = 0;
					// A press past the last column ends the loop on the last index, so it counts
					// as the last column.
					for (int column = 0; column < columnWidths.length; column++) {
						i = column;
						linePosition += columnWidths[column];
						if (touchPosition < linePosition) {
							break;
						}
					}
					touchedColumn = i + 1;
					invalidate();
				}
			} else {
				linePosition = width - headerWidth;
				if (x < width - headerWidth && y < cellHeight) {
					selecting = true;
					float touchPosition = x + scrollX;
					int i = 0;
					for (int column = 0; column < columnWidths.length; column++) {
						i = column;
						linePosition -= columnWidths[column];
						if (touchPosition > linePosition) {
							break;
						}
					}
					touchedColumn = i + 1;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (selecting && isTouchOutside(x, y)) {
				selecting = false;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (selecting) {
				Haptics.tap();
				if (listener != null) {
					listener.onColumnTapped(touchedColumn);
				}
				selecting = false;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (selecting) {
				selecting = false;
				invalidate();
			}
			break;
		}
		boolean scaleDetectorResult = scaleDetector.onTouchEvent(e);
		boolean gestureDetectorResult = gestureDetector.onTouchEvent(e);
		scrollX = clampScrollX(scrollX);
		scrollY = clampScrollY(scrollY);
		invalidate();
		return scaleDetectorResult || gestureDetectorResult;
	}
	
	/**
	 * True when the pointer leaves the header row, crosses into the row-number header, or moves
	 * off the horizontal range of touchedColumn, which is recomputed from the widths.
	 */
	public boolean isTouchOutside(float x, float y) {
		boolean outOfXBounds = leftToRight ? x < headerWidth : x > width - headerWidth;
		boolean outOfYBounds = y < 0 || y >= cellHeight;
		if (outOfXBounds || outOfYBounds) {
			return true;
		} else {
			float touchPosition = x + scrollX;
			if (leftToRight) {
				float linePosition = headerWidth;
				for (int i = 0; i < touchedColumn - 1; i++) {
					linePosition += columnWidths[i];
				}
				return touchPosition < linePosition || touchPosition > linePosition + columnWidths[touchedColumn - 1];
			} else {
				float linePosition = width - headerWidth;
				for (int i = 0; i < touchedColumn - 1; i++) {
					linePosition -= columnWidths[i];
				}
				return touchPosition < linePosition - columnWidths[touchedColumn - 1] || touchPosition > linePosition;
			}
		}
	}

	/**
	 * Empties every column and resets widths without committing, and leaves no cell selected.
	 */
	public void clearAll() {
		selectedColumn = -1;
		selectedRow = -1;
		for (int i = 0; i < values.length; i++) {
			values[i] = new BigDecimal[0];
			formattedValues[i] = new String[0];
			columnWidths[i] = cellWidth;
		}
		invalidate();
	}


	/**
	 * The limit is total column width minus contentWidth. LTR keeps scrollX in [0, max] and RTL in
	 * [-max, 0]; when the columns are narrower than the view, both give 0. For example, ten 200 px
	 * columns in 900 px give a max of 1100.
	 */
	public float clampScrollX(float scrollX) {
		float max = -contentWidth;
		for (int i = 0; i < columnWidths.length; i++) {
			max += columnWidths[i];
		}
		return leftToRight ? Math.max(Math.min(scrollX, max), 0) : Math.min(Math.max(scrollX, -max), 0);
	}

	/**
	 * Scroll reaches down to maxLines rows regardless of data. For example, 1000 rows of 50 px
	 * with contentHeight 1000 gives a max of 49000.
	 */
	public float clampScrollY(float scrollY) {
		float max = -contentHeight + (maxLines * cellHeight);
		return Math.max(Math.min(scrollY, max), 0);
	}

	/**
	 * Recomputes every column's display strings from values, so that they follow the current
	 * PieChartSettings separator and marker options.
	 */
	public void refreshStrings() {
		for (int i = 0; i < formattedValues.length; i++) {
			setStrings(i);
		}
		invalidate();
	}
	
	/**
	 * Also sets the cursor to the new color, which hides it until the next blink phase.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		backgroundColor = color;
		backgroundPaint.setColor(color);
		cursorPaint.setColor(color);
		invalidate();
	}

	public void setCursorColor(int color) {
		cursorColor = color;
		cursorPaint.setColor(color);
		invalidate();
	}

	public void setDividersColor(int color) {
		dividerPaint.setColor(color);
		invalidate();
	}
	
	public void setEdgeColor(int color) {
		edgePaint.setColor(color);
		invalidate();
	}
	
	/**
	 * Header text and header dividers share one color.
	 */
	public void setEdgeTextColor(int color) {
		headerTextPaint.setColor(color);
		headerDividerPaint.setColor(color);
		invalidate();
	}
	
	/**
	 * Stores the given array itself. Its length must equal the number of columns in values.
	 */
	public void setColumnWidths(int[] newWidths) {
		columnWidths = newWidths;
		invalidate();
	}
	
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		scrollY = clampScrollY(scrollY);
		invalidate();
	}
	
	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}
	
	/**
	 * Takes a 1-based column and finds its start and end offsets within the content. If the column
	 * starts at or before the visible left edge, it animates to its start; otherwise, if it ends
	 * past the right edge, it animates to its end. For example, with 200 px columns, column 3
	 * spans 400 to 600, so with contentWidth 500 and scrollX 0 the target is 100.
	 */
	public void setSelectedListOnScreen(int newSelectedColumn) {
		if (newSelectedColumn > 0) {
			float startingPoint = 0;
			float endingPoint = 0;
			for (int i = 0; i < newSelectedColumn; i++) {
				startingPoint = endingPoint;
				endingPoint = endingPoint + columnWidths[i];
			}
			if (getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
				if (startingPoint <= scrollX) {
					scrollXAnimator.cancel();
					scrollXAnimator.setFloatValues(scrollX, clampScrollX(startingPoint));
					scrollXAnimator.start();
				} else if (endingPoint > scrollX + contentWidth) {
					scrollXAnimator.cancel();
					scrollXAnimator.setFloatValues(scrollX, clampScrollX(endingPoint - contentWidth));
					scrollXAnimator.start();
				}
			} else {
				// In RTL the offsets are measured from the right, and scrollX is negative, so the
				// comparisons are mirrored.
				float reverseStartingPoint = contentWidth - startingPoint;
				float reverseEndingPoint = contentWidth - endingPoint;
				if (reverseStartingPoint > contentWidth + scrollX) {
					scrollXAnimator.cancel();
					scrollXAnimator.setFloatValues(scrollX, clampScrollX(reverseStartingPoint - contentWidth));
					scrollXAnimator.start();
				} else if (reverseEndingPoint <= scrollX) {
					scrollXAnimator.cancel();
					scrollXAnimator.setFloatValues(scrollX, clampScrollX(reverseEndingPoint));
					scrollXAnimator.start();
				}
			}
			scrollX = clampScrollX(scrollX);
		}
		
	}
	
	public void setSelectedOutline(int newColor) {
		selectedOutlinePaint.setColor(newColor);
		invalidate();
	}
	
	public void setSpreadsheetListener(SpreadsheetListener listener) {
		this.listener = listener;
	}

	/**
	 * Uses the same formatDecimal then formatForDisplay chain as commitEdit, so stored and freshly
	 * edited cells look alike.
	 */
	public void setStrings(int column) {
		formattedValues[column] = new String[values[column].length];
		for (int j = 0; j < values[column].length; j++) {
			formattedValues[column][j] = formatForDisplay(formatDecimal(values[column][j]));
		}
	}
	
	/**
	 * Adopts the given array as the data, and gives every column one cellWidth of width and new
	 * display strings.
	 */
	public void setValues(BigDecimal[][] newValues) {
		values = newValues;
		formattedValues = new String[newValues.length][];
		columnWidths = new int[newValues.length];
		Arrays.fill(columnWidths, cellWidth);
		refreshStrings();
		invalidate();
	}

	/**
	 * Row r spans (r+1) to (r+2) cell heights. If it sits under the header, the view scrolls to
	 * (r-1) cell heights, leaving one row above it. If it extends past the bottom, its bottom is
	 * placed 0.2 rows above the view's bottom; for example, r=25, 50 px rows and height 1000 give
	 * 360.
	 */
	public void ensureSelectionVisible() {
		float newScrollY = scrollY;
		boolean scroll = false;
		if (selectedRow * cellHeight - newScrollY < 0) {
			scroll = true;
			newScrollY = (selectedRow - 1) * cellHeight;
		}
		if ((selectedRow + 2) * cellHeight - scrollY > height) {
			scroll = true;
			newScrollY = ((selectedRow + 2.2f) * cellHeight) - height;
		}
		if (scroll) {
			newScrollY = clampScrollY(newScrollY);
			scrollYAnimator.cancel();
			scrollYAnimator.setFloatValues(scrollY, newScrollY);
			scrollYAnimator.start();
		}
	}

	/**
	 * Takes a 1-based index. An edit in that column is closed first, then the array is stored and
	 * its strings are rebuilt.
	 */
	public void setColumnValues(BigDecimal[] column, int index) {
		index--;
		if (selectedColumn == index) {
			commitEdit();
		}
		values[index] = column;
		setStrings(index);
		invalidate();
	}
	
	/**
	 * Expects a valid 0-based column and does not commit the previous edit, so callers commit
	 * first. Rows at or past the end load empty text. The cursor goes to the end of the text and
	 * the row is scrolled into view.
	 */
	public void selectCell(int column, int row) {
		String columnValue = "";
		if (row < values[column].length) {
			columnValue = formattedValues[column][row];
		}
		editText = columnValue;
		cursorPosition = editText.length();
		selectedColumn = column;
		selectedRow = row;
		ensureSelectionVisible();
		if ((listener != null) && (!hasFocus())) {
			listener.onEditStarted();
		}
		invalidate();
	}

	// Stores the edited text in the selected cell; returns false if it is not a valid number
	public boolean commitEdit() {
		// Any exception marks the text as not a number. The selection is cleared whether or not
		// the text parsed, so callers that need the old position save it beforehand.
		boolean valueIsNumber = true;
		try {
			String parsableText = toParsableNumber(editText);
			boolean hasDecimalPoint = false;
			// Rejects text with a second decimal mark. Commas have already become dots, so "1,2.3"
			// fails like "1.2.3".
			for (int i = 0; i < parsableText.length(); i++) {
				if (parsableText.charAt(i) == '.') {
					if (hasDecimalPoint) {
						throw new Exception();
					}
					hasDecimalPoint = true;
				}
			}
			// The value is rounded to 20 significant digits with HALF_UP and trailing zeros are
			// stripped, so "2.50" is stored as 2.5.
			BigDecimal value = NumericTextUtils.parseNumber(toParsableNumber(editText))
					.round(new MathContext(20, RoundingMode.HALF_UP)).stripTrailingZeros();
			// Editing the append row grows both arrays by one before the value is stored.
			if (selectedRow == values[selectedColumn].length) {
				BigDecimal[] newColumn = new BigDecimal[selectedRow + 1];
				System.arraycopy(values[selectedColumn], 0, newColumn, 0, selectedRow);
				values[selectedColumn] = newColumn;
				String[] newFormattedColumn = new String[selectedRow + 1];
				System.arraycopy(formattedValues[selectedColumn], 0, newFormattedColumn, 0, selectedRow);
				formattedValues[selectedColumn] = newFormattedColumn;
			}
			values[selectedColumn][selectedRow] = value;
			formattedValues[selectedColumn][selectedRow] = formatForDisplay(formatDecimal(value));
		} catch (Exception e) {
			valueIsNumber = false;
		}
		selectedColumn = -1;
		selectedRow = -1;
		invalidate();
		return valueIsNumber;
	}
	
	/**
	 * Spreadsheet-style letters: 0 is A, 25 is Z, 26 is AA, 27 is AB, 701 is ZZ and 702 is AAA.
	 * The decrement before each higher digit leaves out a zero digit. Negative input returns
	 * "err".
	 */
	public static String columnLabel(int columnNumber) {
		if (columnNumber < 0) {
			return "err";
		}
		StringBuilder b = new StringBuilder((char)((columnNumber % 26) + 65) + "");
		columnNumber /= 26;
		while (columnNumber > 0) {
			columnNumber--;
			b.insert(0, (char)((columnNumber % 26) + 65));
			columnNumber /= 26;
		}
		return b.toString();
	}
	
	/**
	 * Handles dragging, taps on cells and flings. Header presses are handled in onTouchEvent.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling at once.
			flingAnimator.cancel();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Adds raw finger distances. onTouchEvent clamps the result after each event.
			scrollX += distanceX;
			scrollY += distanceY;
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Taps shorter than 500 ms inside the grid are handled. Coordinates are converted to
			// content space so that they match cellRect, which was set on the translated canvas.
			if (e.getEventTime() - e.getDownTime() < 500) {
				float touchX = e.getX();
				float touchY = e.getY();
				if ((leftToRight && touchX > headerWidth) || (!leftToRight && touchX < width - headerWidth)) {
					if (touchY > cellHeight) {
						float touchScreenXPosition = touchX + scrollX;
						float touchScreenYPosition = touchY + scrollY;
						if (selectedColumn != -1 && cellRect.contains(touchScreenXPosition, touchScreenYPosition)) {
							// edit field, select cursor position
							float textLeftPosition = cellRect.left;
							float previousTextWidth = 0;
							cursorPosition = 0;
							// Places the cursor at the nearest character boundary by comparing
							// against the midpoint between successive text widths. For example,
							// widths 10, 20 and 30 with a tap 16 px in give midpoints 5, 15 and
							// 25, so the cursor lands at 2. It then steps back off a separator.
							for (int i = 0; i < editText.length(); i++) {
								float textWidth = textPaint.measureText(editText, 0, i + 1);
								if (touchScreenXPosition < textLeftPosition + (previousTextWidth + textWidth) * 0.5f) {
									cursorPosition = i;
									break;
								}
								cursorPosition = i + 1;
								previousTextWidth = textWidth;
							}
							if (cursorPosition > 0 && NumericTextUtils.isSpaceChar(editText.charAt(cursorPosition - 1))) {
								cursorPosition--;
							}
							invalidate();
						} else {
							// select new cell
							float currentPosition;
							// A tap outside the edit box commits the current edit, then picks a
							// column (past the last column means the last one) and a row. The row
							// is limited to the append row of that column.
							int selectedColumnIndex = 0;
							int selectedRowIndex = 0;
							if (leftToRight) {
								currentPosition = headerWidth;
								commitEdit();
								for (int i = 0; i < columnWidths.length; i++) {
									selectedColumnIndex = i;
									currentPosition += columnWidths[i];
									if (touchScreenXPosition < currentPosition) {
										break;
									}
								}
							} else {
								currentPosition = width - headerWidth;
								commitEdit();
								for (int i = 0; i < columnWidths.length; i++) {
									selectedColumnIndex = i;
									currentPosition -= columnWidths[i];
									if (touchScreenXPosition > currentPosition) {
										break;
									}
								}
							}
							for (int i = 0; i <= values[selectedColumnIndex].length; i++) {
								selectedRowIndex = i;
								if (touchScreenYPosition < (i + 2) * cellHeight) {
									break;
								}
							}
							selectCell(selectedColumnIndex, selectedRowIndex);
						}
					}
				}
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Stores the speed and direction for the TimeAnimator. Speed is scaled to 60% so that
			// flings travel shorter distances.
			flingSpeed = (float) Math.hypot(velocityX, velocityY);
			flingAngle = (float) Math.atan2(velocityY, velocityX);
			flingSpeed *= 0.6f;
			flingAnimator.start();
			return true;
		}
		
	}
}
