package ZendaTix;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import java.util.Objects;

import utils.ClipboardUtils;
import utils.DensityUtils;
import utils.EditorInputConnection;
import utils.Haptics;
import zaltara.piechartmaker.DrawableIds;
import zaltara.piechartmaker.R;

// A single-line, horizontally scrolling text input field with its own cursor, selection handles and cut-copy-paste support.
public class SingleLineTextEditor extends View implements EditorInputConnection.FloatingIconListener, FloatingIconView.FloatingIconListener {
	// Interfaces.
	public interface DoneButtonListener {// An interface for monitoring the editor's done button.
		void onDoneClicked();// Gets called when editing is finished with the Done action.

		void setDoneButtonPressed(boolean p_pressed);// Changes the Done button pressed state.
	}

	// Member variables.
	final int anchorSize; //Size in pixels of the drag anchors.
	// Public member variables.
	public float textStrokeWidth; // Base thickness used for the cursor strokes, relative to the text size.
	public int selStart; // The character index of the start of the selected text.
	public int selEnd; // The character index of the end of the selected text.
	CursorBlinkTask cursorBlinkTask = new CursorBlinkTask(); // The runnable task which blinks the text cursor.
	HideHandlesTask hideHandlesTask = new HideHandlesTask(); // The runnable task which hides the cursor handle.
	int cursorBlinkDelay = 500; // The number of milliseconds in between blinking strokes for the text's cursor.
	int hideHandlesDelay = 3000; // The number of milliseconds to wait before hiding the cursor handle.
	Path cursorPath = new Path(); // The reusable cursor image drawn during the text's onDraw() method.
	Path selectionPath = new Path(); //The reusable text selection highlight image drawn during the text's onDraw() method.
	AnchorHandle startHandle; // The anchor at the starting edge of the selection.
	AnchorHandle endHandle; // The anchor at the final edge of the selection.
	FloatingIconView cursorHandle; // The cursor's dragging pointer.
	Rect clipBounds = new Rect(); // The bounds which limit the drawable area.
	Paint cursorPaint; // The text's normal cursor.
	Paint dragCursorPaint; // The cursor used in place of the cursorPaint when dragging the cursor's handle.
	Paint highlightPaint; // A paint for the background of selected text.
	TextPaint textPaint; // The primary paint used for the text of this view.
	CutCopyPasteBar cutCopyPasteBar; // The reusable cut-copy-paste view, provided by the parent.
	SpannableStringBuilder editable; //The editable string in the view.
	String committedText; // The text that was just committed after a key press.
	StaticLayout layout; // The single text line layout.
	float scrollX = 0; // The current horizontal scroll position.
	boolean dragging = false; // True if the user is dragging one of the drag handles and false if not.
	int draggedHandle = 0; // The handle being dragged: 0 for the start anchor, 1 for the end anchor, 2 for the cursor handle.
	boolean selectionReversed = false; // Whether or not the selection handles are swapped while dragging.
	boolean longPressSelecting = false; // Whether or not the screen is currently long press selecting text.
	/**
	 * True while the tap cursor handle should be shown; hideHandles clears it.
	 */
	boolean cursorHandlesShown;
	TimeAnimator flingAnimator = new TimeAnimator(); // Animator responsible for updating the flinging text scroller.
	ValueAnimator scrollAnimator; // Animator responsible for automatically gliding the scroller.
	SpannableStringBuilder shownText; // The text shown by the layout.
	/**
	 * Stays null until the IME asks for extracted text; nothing is sent before that.
	 */
	ExtractedTextRequest extractedRequest;
	// Dynamically-changing values.
	float flingVelocity; // The current fling velocity.
	float flingDirection; // The current fling direction.
	float startHandleX; // The X position of the start anchor.
	float startHandleY; // The Y position of the start anchor.
	float endHandleX; // The X position of the end anchor.
	float endHandleY; // The Y position of the end anchor.
	float handleDragOffset; // The offset that should be used to drag the handle.
	float touchDownX; // The touch position relative to the view while dragging a handle.
	float textTopOffset; // The top offset used to vertically center the text in the view.
	/**
	 * Width of the cursor handle, captured on tap and used to center it.
	 */
	int cursorHandleWidth;
	int dragOffset; // The latest character index reached during a drag.
	int anchorStart; // The last known character index of the selection's start.
	int anchorEnd; // The last known character index of the selection's end.
	int cursorOffset; // The character index of the moving end of the cursor or selection.
	int[] screenLocation = new int[2]; // The location of the upper left hand corner of the view.
	int batchEditDepth = 0; // The depth of the batch edit. Gets incremented if beginBatchEdit is called repeatedly.
	int pendingDeadKeyCode; // The pending dead key character to later combine with the next key's character.
	Layout.Alignment alignment; // The text alignment of the layout.
	private boolean doneKeyHeld; // True if the keyboard's done key is currently held or false if not.
	long keyDownTime = -1; // The time of the last back key press, or negative if none is pending.
	DoneButtonListener doneButtonListener; //The done button's listener.
	boolean deadKeyPending = false; // True if a dead key is waiting to be combined with the next character.
	char[] composingChars = new char[2]; // Buffer for the chars of the typed code point.

	public SingleLineTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);

		anchorSize = getResources().getDimensionPixelSize(R.dimen.anchor_size);

		// The indexes below must follow the order of DrawableIds.textEditorAttrs: 0 size, 1
		// alignment, 2 color, 3 text.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.textEditorAttrs, 0, 0);
		String text;
		float textSize;
		int textColor;
		int textAlignment;
		try {
			text = typedArray.getString(3);
			textSize = typedArray.getDimension(0, DensityUtils.dpToPx(15.0F));
			textColor = typedArray.getInt(2, ResourcesCompat.getColor(getResources(), R.color.originalTextColor, null));
			// 0, 1 and 2 map to normal, center and opposite. Any other value falls back to normal.
			textAlignment = typedArray.getInt(1, 0);
		} finally {
			typedArray.recycle();
		}
		// getString gives null when the attribute is absent.
		if (text == null) text = "";
		Layout.Alignment internalAlignment;
		switch (textAlignment) {
			default:
			case 0:
				internalAlignment = Layout.Alignment.ALIGN_NORMAL;
				break;
			case 1:
				internalAlignment = Layout.Alignment.ALIGN_CENTER;
				break;
			case 2:
				internalAlignment = Layout.Alignment.ALIGN_OPPOSITE;
				bringToFront();
				break;
		}

		init(text, textSize, textColor, internalAlignment, context);
	}

	private void init(String p_text, float p_textSize, int p_textColor, Layout.Alignment l_alignment, Context p_context) {
		//Create the two anchors.
		startHandle = new AnchorHandle(p_context, anchorSize, anchorSize, 0);
		endHandle = new AnchorHandle(p_context, anchorSize, anchorSize, 1);
		Drawable anchorDrawable = AppCompatResources.getDrawable(p_context, R.drawable.ic_center_anchor);
		// Fails at construction if the anchor drawable cannot be loaded.
		Objects.requireNonNull(anchorDrawable);
		cursorHandle = new FloatingIconView(p_context, anchorDrawable, anchorSize, anchorSize, 2);

		// Assign the listeners to the drag anchors.
		startHandle.setOnFloatingIconListener(this);
		endHandle.setOnFloatingIconListener(this);
		cursorHandle.setOnFloatingIconListener(this);

		// We need this for key events.
		setFocusable(true);
		// Also for touch events.
		setFocusableInTouchMode(true);

		// The gesture handler.
		gestureDetector = new GestureDetector(p_context, new GestureHandler());
		gestureDetector.setIsLongpressEnabled(true);

		//Text
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(p_textSize);
		textPaint.setColor(p_textColor);
		// Example: a 45 px text size gives 3.15, which becomes a 3 px cursor stroke after the int
		// cast. The stroke is never thinner than 1 px.
		textStrokeWidth = p_textSize * 0.07F;

		//Cursor
		cursorPaint = new Paint();
		cursorPaint.setColor(Color.RED);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setStrokeWidth((int) Math.max(textStrokeWidth, 1.0F));

		dragCursorPaint = new Paint();
		dragCursorPaint.setColor(Color.RED);
		dragCursorPaint.setStyle(Paint.Style.STROKE);
		dragCursorPaint.setStrokeWidth((int) Math.max(textStrokeWidth, 1.0F));

		highlightPaint = new Paint();
		highlightPaint.setColor(p_textColor);
		highlightPaint.setAlpha(selectionHighlightAlpha);

		getResources().getDimension(R.dimen.pointer_radius);

		alignment = l_alignment;

		int padding = getResources().getDimensionPixelSize(R.dimen.text_edit_padding);
		setPadding(padding, 0, padding, 0);
		editable = new SpannableStringBuilder(p_text);
		// The field starts with the cursor after the last character.
		Selection.setSelection(editable, editable.length());
		cursorOffset = editable.length();
		shownText = new SpannableStringBuilder();
		setTextInternal(p_text, getSelectionStart(), getSelectionEnd());

		//Init utility animators.
		flingAnimator.setTimeListener(new TimeAnimator.TimeListener() {
			@Override
			public void onTimeUpdate(TimeAnimator p_animator, long p_milliseconds, long p_millisecondsSinceLastUpdate) {
				//Update the scroll position and slow the fling down.
				scrollX -= flingDirection * flingVelocity * 0.0001F * p_millisecondsSinceLastUpdate;
				flingVelocity -= p_millisecondsSinceLastUpdate * 10.0F;

				//Conclude the fling if it's too slow.
				if (flingVelocity < 0) {
					p_animator.cancel();
				}

				//Update, and redraw.
				clampScroll();
				invalidate();
			}
		});
		scrollAnimator = new ValueAnimator();
		// Each step lasts 50 ms; a new animateScrollBy cancels a running step and starts from the
		// current position.
		scrollAnimator.setDuration(50);
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator p_animation) {
				//Update the scroll position.
				scrollX = (float) p_animation.getAnimatedValue();
				clampScroll();

				// While a handle is held still near an edge, the text scrolls under the finger, so
				// the selection has to follow the new scroll position.
				if (dragging) {
					updateSelectionFromDrag();
				}

				//Redraw the view.
				invalidate();
			}
		});
	}

	/**
	 * 140 of 255 is about 55 percent opacity.
	 */
	private final int selectionHighlightAlpha = 140; // We don't want a color that covers the text input completely.
	GestureDetector gestureDetector; // The gesture detector used to translate touches into gestures.

	private void sendExtractedText() {
		// Extracted text is sent only after the IME asked for it through setExtractedText, and
		// never during a batch. Partial offsets of -1 mean the whole text replaces the IME's copy.
		if (batchEditDepth <= 0 && extractedRequest != null) {
			ExtractedText et = new ExtractedText();
			et.partialStartOffset = -1;
			et.partialEndOffset = -1;
			et.selectionStart = getSelectionStart();
			et.selectionEnd = getSelectionEnd();

			et.startOffset = 0;
			// A styled copy is sent only when the request asks for styles; otherwise a plain
			// string is sent.
			et.text = (extractedRequest.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0
					? new SpannableString(editable) : editable.toString();
			et.flags = 0;
			// Tell the IME that this is a single-line field.
			if (isSingleLine()) {
				et.flags |= ExtractedText.FLAG_SINGLE_LINE;
			}

			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm == null) return;  // no input method available

			imm.updateExtractedText(this, extractedRequest.token, et);
		}
	}

	private void sendSelectionToIme() {
		// Selection reports are deferred during a batch; endBatchEdit sends them once the depth
		// returns to 0.
		if (batchEditDepth > 0) return;
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// A collapsed selection resyncs cursorOffset, the moving end used by Shift-arrow
		// extension.
		if (start == end) {
			cursorOffset = start;
		}
		int candStart = BaseInputConnection.getComposingSpanStart(editable);
		int candEnd = BaseInputConnection.getComposingSpanEnd(editable);
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.updateSelection(this, start, end, candStart, candEnd);
		}
		// All edits reach the screen through here: shownText is recopied from editable and the
		// layout rebuilt. Edits made during a batch stay invisible until endBatchEdit reaches
		// depth 0.
		setTextInternal(editable.toString(), start, end);
	}

	public void setTextInternal(String newText, int start, int end) {
		// Update the internal layout state.
		shownText.clear();
		shownText.append(newText);
		selStart = start;
		selEnd = end;
		rebuildLayout();

		// Keep the cursor in view.
		if ((!longPressSelecting && selStart == selEnd || !isInTouchMode()) && scrollAnimator != null) {
			scrollToCursor();
		}
		clampScroll();
		invalidate();
	}

	/**
	 * Shows or hides the cut-copy-paste bar.
	 *
	 * @param p_visible Whether the cut-copy-paste bar should be visible.
	 */
	public void setCutCopyPasteVisible(boolean p_visible) {
		if (cutCopyPasteBar != null) {
			// Show and hide the cut copy paste bar.
			if (p_visible) {
				cutCopyPasteBar.setCutCopyPasteListener(new CutCopyPasteCallback());
				// Make sure that the view is visible.
				if (cutCopyPasteBar.getVisibility() != VISIBLE) {
					cutCopyPasteBar.setAlpha(0f);
					cutCopyPasteBar.setVisibility(VISIBLE);
					// Fade the cut copy paste bar in.
					cutCopyPasteBar.animate().alpha(1f).setDuration(200).setListener(null);
				}
			} else {
				// Hide the cut copy paste bar with an animation.
				cutCopyPasteBar.setCutCopyPasteListener(null);
				if (cutCopyPasteBar.getVisibility() == VISIBLE) {
					cutCopyPasteBar.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							cutCopyPasteBar.setVisibility(GONE);
						}
					});
				}
			}
		}
	}

	/**
	 * Shows the soft keyboard.
	 */
	public void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Turns off the cursor's blinking animation.
	 */
	public void cancelCursorBlink() {
		removeCallbacks(cursorBlinkTask);
	}

	/**
	 * Stops the fling and scroll animations.
	 */
	public void stopAnimations() {
		flingAnimator.cancel();
		scrollAnimator.cancel();
	}

	/**
	 * Called when the user starts dragging one of the handles.
	 *
	 * @param p_eventX      The X position of the touch on screen.
	 * @param p_eventY      The Y position of the touch on screen.
	 * @param p_handle      The handle being dragged.
	 */
	@Override
	public void onPress(float p_eventX, float p_eventY, int p_handle) {
		//Stop animations.
		stopAnimations();

		getLocationOnScreen(screenLocation);
		// Converts the raw screen x into a position within the view.
		touchDownX = p_eventX - screenLocation[0];
		dragging = true;

		// What are we dragging?
		draggedHandle = p_handle;
		handleDragOffset = 0f;
		// Cancels the pending hide so the cursor handle does not vanish while held.
		if (p_handle == 2) {
			// Keep the cursor handle visible while it is dragged.
			removeCallbacks(hideHandlesTask);
		}
		if (p_handle == 0) {
			handleDragOffset = startHandle.getOffset();
		}
		if (p_handle == 1) {
			handleDragOffset = endHandle.getOffset();
		}

		invalidate();
	}

	/**
	 * Called when the user's finger got lifted from a dragged handle.
	 *
	 * @param p_eventX      The X position of the touch on screen.
	 * @param p_eventY      The Y position of the touch on screen.
	 * @param p_handle      The handle that was dragged.
	 */
	@Override
	public void onRelease(float p_eventX, float p_eventY, int p_handle) {
		dragging = false;
		selectionReversed = false;

		if (p_handle == 2) {
			// Hide the cursor handle after a delay.
			postDelayed(hideHandlesTask, hideHandlesDelay);
		}

		invalidate();
	}

	//Edits made during a batch only get reported once the batch has finished.
	@Override
	public void beginBatchEdit() {
		batchEditDepth++;
	}

	@Override
	public void onCancel(int p_handle) {
		dragging = false;
		selectionReversed = false;

		if (p_handle == 2) {
			// Hide the cursor handle after a delay.
			postDelayed(hideHandlesTask, hideHandlesDelay);
		}

		invalidate();
	}

	@Override
	public void onMove(float p_eventX, float p_eventY, int p_handle) {
		// Only pay attention to the X because this is only a single-line text view.
		getLocationOnScreen(screenLocation);
		touchDownX = p_eventX - screenLocation[0];

		updateSelectionFromDrag();
	}

	/**
	 * While long press selecting, a quick press of the back button collapses the selection instead of closing the keyboard.
	 *
	 * @param p_event The KeyEvent that was just fired.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent p_event) {
		if (p_event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the first ACTION_DOWN starts the timer, so key auto-repeat does not reset it.
			if (p_event.getAction() == KeyEvent.ACTION_DOWN && keyDownTime < 0) {
				keyDownTime = System.currentTimeMillis();
			}

			if (p_event.getAction() == KeyEvent.ACTION_UP) {
				// While selecting, the back release is always consumed. Only a release under 200
				// ms collapses the selection.
				if (longPressSelecting) {
					// Was the back button pressed only briefly?
					if ((System.currentTimeMillis() - keyDownTime) < 200) {
						keyDownTime = -1;
						collapseSelection();
					}
					// Reset the timer.
					keyDownTime = -1;
					return true;
				} else {
					keyDownTime = -1;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether the underlying text is single line or not.
	 *
	 * @return Always true for this view.
	 */
	@Override
	public boolean isSingleLine() {
		return true;
	}

	@Override
	public void endBatchEdit() {
		// Nested batches report nothing; only the outermost end notifies.
		if (--batchEditDepth == 0) {
			notifySelectionChanged();
		}
	}

	/**
	 * Scrolls so that the cursor stays away from the edges of the view.
	 */
	public void scrollToCursor() {
		// Keeps the cursor three paddings away from each edge. Example: with 10 px padding and the
		// cursor at x 12, it scrolls by -18.
		float cursorPos = layout.getPrimaryHorizontal(cursorOffset) + getPaddingLeft() - scrollX;
		float screenMargin = 3 * getPaddingLeft();
		float deltaScreenX;

		// Scroll left if necessary.
		if ((deltaScreenX = cursorPos - screenMargin) < 0) {
			animateScrollBy(deltaScreenX);
		}
		// Scroll right if necessary.
		else if ((deltaScreenX = cursorPos - (getWidth() - 3 * getPaddingRight())) > 0) {
			animateScrollBy(deltaScreenX);
		}
	}

	/// Keeps the scroll position within the text bounds.
	public void clampScroll() {
		// Example: a 500 px layout in a 300 px content area allows scrollX from 0 to 200. If the
		// layout is not wider than the content area, scrollX is pinned to 0.
		scrollX = Math.max(0, Math.min(layout.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()), scrollX));
	}

	/**
	 * Returns the editable text used by the input connection.
	 *
	 * @return The editable text.
	 */
	@Override
	public Editable getEditable() {
		return editable;
	}

	public int getSelectionEnd() {
		return Selection.getSelectionEnd(editable);
	}

	public int getSelectionStart() {
		return Selection.getSelectionStart(editable);
	}

	/**
	 * Returns the shown text, without a lone direction mark.
	 *
	 * @return The text of this view.
	 */
	public String getText() {
		String text = shownText.toString();
		// A lone direction mark is the placeholder rebuildLayout adds for empty text, so it reads
		// back as an empty string.
		if (text.equals("\u200f")) {
			text = "";
		} else if (text.equals("\u200e")) {
			text = "";
		} else {
			text = shownText.toString();
		}
		return text;
	}

	public int getTextColor() {
		return textPaint.getColor();
	}

	/**
	 * Returns the text size.
	 *
	 * @return The text size in pixels.
	 */
	public float getTextSize() {
		return textPaint.getTextSize();
	}

	/**
	 * Hides the cursor handle.
	 */
	public void hideHandles() {
		cursorHandlesShown = false;
		removeCallbacks(hideHandlesTask);
		invalidate();
	}

	public void collapseSelection() {
		longPressSelecting = false;
		// No selection, just the cursor: only redraw.
		if (getSelectionStart() != getSelectionEnd()) {
			Selection.setSelection(editable, getSelectionStart());
			cursorOffset = getSelectionStart();
			updateSelectionAndIme();
		} else {
			invalidate();
		}
		setCutCopyPasteVisible(false);
	}

	/**
	 * Called when a batch edit ends; collapses stale selections and notifies the IME.
	 */
	public void notifySelectionChanged() {
		// Collapse selections if necessary.
		if (getSelectionStart() != anchorStart || getSelectionEnd() != anchorEnd) {
			if (longPressSelecting) {
				collapseSelection();
			}
			if (cursorHandlesShown) {
				hideHandles();
			}
		}

		sendExtractedText();
		sendSelectionToIme();
	}

	/**
	 * Put selection to the clipboard.
	 */
	public void copySelection() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		String copiedText = editable.subSequence(start, end).toString();
		// The selection collapses to its start; an empty selection copies an empty string.
		Selection.setSelection(editable, start);
		cursorOffset = start;
		collapseSelection();
		updateSelectionAndIme();
		ClipboardUtils.setText(copiedText, getContext());
	}

	/**
	 * Cut selection from text and put to the clipboard.
	 */
	public void cutSelection() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		String copiedText = editable.subSequence(start, end).toString();
		// The cut text is taken before deleting it; an empty selection leaves the text unchanged.
		if (start != end) {
			editable.delete(start, end);
		}
		Selection.setSelection(editable, start);
		cursorOffset = start;
		collapseSelection();
		updateSelectionAndIme();
		ClipboardUtils.setText(copiedText, getContext());
	}

	public void positionCursorHandle(int offset) {
		getLocationInWindow(screenLocation);
		float rawX = layout.getPrimaryHorizontal(offset) + screenLocation[0] + getPaddingLeft() - scrollX;
		// The handle hangs from the line bottom, shifted by the vertical centering offset.
		float rawY = layout.getLineBottom(layout.getLineForOffset(offset)) + screenLocation[1] + textTopOffset;

		if (dragging) {
			rawX = Math.min(Math.max(rawX, screenLocation[0] + getPaddingLeft()), screenLocation[0] + getWidth() - getPaddingRight());
			// Scroll the text as the handle nears an edge of the view.
			float deltaScreenX = touchDownX - (3 * getPaddingLeft());
			if (deltaScreenX < 0) {
				// positionCursorHandle runs from onDraw and every scroll frame invalidates, so a
				// held handle near an edge keeps starting 50 ms steps. The isRunning check stops a
				// restart on every frame.
				if (!scrollAnimator.isRunning()) {
					animateScrollBy(deltaScreenX);
				}
			} else if ((deltaScreenX = touchDownX - (getWidth() - 3 * getPaddingRight())) > 0) {
				if (!scrollAnimator.isRunning()) {
					animateScrollBy(deltaScreenX);
				}
			}
		}
		// Show the handle if it is inside the view, otherwise only move it and hide it.
		if (isXVisible(rawX)) {
			// The cursor handle is centered on the caret; cursorHandleWidth is 0 until the first
			// tap sets it.
			cursorHandle.show((int) (rawX - cursorHandleWidth * 0.5f), (int) rawY, this);
		} else {
			cursorHandle.updatePosition((int) (rawX - cursorHandleWidth * 0.5f), (int) rawY);
			cursorHandle.fadeOutAndDismiss();
		}
	}

	public void positionSelectionHandles(boolean p_reversed, int start, int end) {
		getLocationInWindow(screenLocation);

		// Start cursor and handle position.
		float rawStartX = layout.getPrimaryHorizontal(start) + screenLocation[0] + getPaddingLeft() - scrollX;
		float rawStartY = layout.getLineBottom(layout.getLineForOffset(start)) + screenLocation[1] + textTopOffset;

		// End cursor and handle position.
		float rawEndX = layout.getPrimaryHorizontal(end) + screenLocation[0] + getPaddingLeft() - scrollX;
		float rawEndY = layout.getLineBottom(layout.getLineForOffset(end)) + screenLocation[1] + textTopOffset;

		// Swap the handles if we're reversing a selection.
		if (p_reversed) {
			startHandleX = rawEndX;
			startHandleY = rawEndY;
			endHandleX = rawStartX;
			endHandleY = rawStartY;

			// Reverse right-to-left text handles.
			if (layout.isRtlCharAt(end)) {
				startHandle.setDirection(1);
			} else {
				startHandle.setDirection(0);
			}
			if (!layout.isRtlCharAt(start)) {
				endHandle.setDirection(1);
			} else {
				endHandle.setDirection(0);
			}
		} else {
			startHandleX = rawStartX;
			startHandleY = rawStartY;
			endHandleX = rawEndX;
			endHandleY = rawEndY;

			// Reverse right-to-left text handles.
			if (layout.isRtlCharAt(start)) {
				startHandle.setDirection(1);
			} else {
				startHandle.setDirection(0);
			}
			if (!layout.isRtlCharAt(end)) {
				endHandle.setDirection(1);
			} else {
				endHandle.setDirection(0);
			}
		}

		if (dragging) {
			// Keep the handles on-screen.
			float deltaScreenX;
			if (draggedHandle == 0) {
				startHandleX = Math.min(Math.max(startHandleX, screenLocation[0] + getPaddingLeft()), screenLocation[0] + getWidth() - getPaddingRight());
				// Scroll the text as the handle nears an edge of the view.
				deltaScreenX = touchDownX + handleDragOffset - (3 * getPaddingLeft());
				if (deltaScreenX < 0) {
					if (!scrollAnimator.isRunning()) {
						animateScrollBy(deltaScreenX);
					}
				} else if ((deltaScreenX = touchDownX + handleDragOffset - (getWidth() - 3 * getPaddingRight())) > 0) {
					if (!scrollAnimator.isRunning()) {
						animateScrollBy(deltaScreenX);
					}
				}
			} else {
				// Scroll the text as the handle nears an edge of the view.
				endHandleX = Math.min(Math.max(endHandleX, screenLocation[0] + getPaddingLeft()), screenLocation[0] + getWidth() - getPaddingRight());
				deltaScreenX = touchDownX + handleDragOffset - (3 * getPaddingLeft());
				if (deltaScreenX < 0) {
					if (!scrollAnimator.isRunning()) {
						animateScrollBy(deltaScreenX);
					}
				} else if ((deltaScreenX = touchDownX + handleDragOffset - (getWidth() - 3 * getPaddingRight())) > 0) {
					if (!scrollAnimator.isRunning()) {
						animateScrollBy(deltaScreenX);
					}
				}
			}
		}

		// Position the start handle for the current selection.
		float adjustedStartHandleX = startHandleX;
		if (startHandle.getDirection() == 0) {
			adjustedStartHandleX -= startHandle.getWidth();
		}
		// Show the handle if it is inside the view, otherwise only move it and hide it.
		if (isXVisible(startHandleX)) {
			startHandle.show((int) adjustedStartHandleX, (int) startHandleY, this);
		} else {
			startHandle.updatePosition((int) adjustedStartHandleX, (int) startHandleY);
			startHandle.fadeOutAndDismiss();
		}

		// Position the end handle for the current selection.
		float adjustedEndHandleX = endHandleX;
		if (endHandle.getDirection() == 0) {
			adjustedEndHandleX -= endHandle.getWidth();
		}
		// Show the handle if it is inside the view, otherwise only move it and hide it.
		if (isXVisible(endHandleX)) {
			endHandle.show((int) adjustedEndHandleX, (int) endHandleY, this);
		} else {
			endHandle.updatePosition((int) adjustedEndHandleX, (int) endHandleY);
			endHandle.fadeOutAndDismiss();
		}
	}

	/**
	 * Returns the character index at the given horizontal position in the layout, limited to the text length.
	 */
	public int offsetForX(float x) {
		int offset = layout.getOffsetForHorizontal(0, x);
		if (offset > editable.length()) {
			offset = editable.length();
		}
		return offset;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Provides support for virtual keyboard text input.
	 *
	 * @param outAttrs The editor attributes to fill in.
	 * @return The input connection for this view.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		outAttrs.initialSelStart = getSelectionStart();
		outAttrs.initialSelEnd = getSelectionEnd();
		// The IME shows a Done action, which performEditorAction turns into finishEditing.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
		return new EditorInputConnection(this, true);
	}

	/**
	 * Removes the handles from the display and stops pending tasks.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Drops the reference to the parent's bar so it is not kept after detaching.
		if (cutCopyPasteBar != null) {
			cutCopyPasteBar = null;
		}
		removeCallbacks(cursorBlinkTask);
		removeCallbacks(hideHandlesTask);
		startHandle.fadeOutAndDismiss();
		endHandle.fadeOutAndDismiss();
		cursorHandle.fadeOutAndDismiss();
		super.onDetachedFromWindow();
	}

	/**
	 * Draws the text with its cursor or selection highlight and positions the handles.
	 *
	 * @param canvas The canvas to draw on.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// Clipping to the padded bounds keeps scrolled text out of the padding.
		canvas.clipRect(clipBounds);
		// Center the text vertically.
		textTopOffset = (getHeight() - layout.getHeight()) * 0.5f;
		canvas.translate(getPaddingLeft() - scrollX, textTopOffset);

		// Draw the text with the cursor if applicable.
		if (hasFocus() && selStart >= 0 && selStart == selEnd) {
			layout.getCursorPath(selStart, cursorPath, null);
			// The drag paint is used while the cursor handle is dragged because it does not blink,
			// so the caret stays visible under the finger.
			if (dragging && cursorHandlesShown) {
				layout.draw(canvas, cursorPath, dragCursorPaint, 0);
			} else {
				layout.draw(canvas, cursorPath, cursorPaint, 0);
			}
		}
		// Draw the text with the selection highlight if applicable.
		if (hasFocus() && selStart >= 0 && selEnd > selStart) {
			layout.getSelectionPath(selStart, selEnd, selectionPath);
			layout.draw(canvas, selectionPath, highlightPaint, 0);
		}

		// Draw the plain text when not focused.
		if (!hasFocus()) {
			layout.draw(canvas);
		}
		canvas.restore();

		// Position the handles.
		canvas.save();
		canvas.translate(getPaddingLeft() - scrollX, textTopOffset);
		if (hasFocus() && longPressSelecting) {
			positionSelectionHandles(selectionReversed, selStart, selEnd);
		} else {
			hideSelectionHandles();
		}
		if (hasFocus() && cursorHandlesShown && !longPressSelecting) {
			positionCursorHandle(selStart);
		} else {
			hideCursorHandle();
		}
		canvas.restore();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (gainFocus) {
			// Gaining focus always puts the cursor after the last character.
			Selection.setSelection(editable, editable.length());
			updateSelectionAndIme();
			// Put the cursor at the end.
			cursorOffset = editable.length();
			resetCursorBlink();
		} else {
			// Reset the done button hold status.
			if (doneKeyHeld && doneButtonListener != null) {
				doneButtonListener.setDoneButtonPressed(false);
			}
			doneKeyHeld = false;
			// Make sure that the cursor stops blinking.
			cancelCursorBlink();
			hideSoftKeyboard();
			collapseSelection();
			hideHandles();
		}
	}

	/**
	 * Handles hardware key presses.
	 *
	 * @param keyCode The key code fired.
	 * @param event   The actual KeyEvent.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int start = getSelectionStart();
		int end = getSelectionEnd();

		// Handle shortcut keys if present.
		if (handleKeyShortcut(keyCode, event)) {
			return true;
		}

		int c = event.getUnicodeChar();
		// getUnicodeChar is 0 for non-printing keys. These and Tab return false so the system can
		// handle them, such as moving focus.
		if (c == 0 || keyCode == KeyEvent.KEYCODE_TAB) {
			return false;
		} else {
			// A dead key inserts nothing now. It is combined with the next printable key.
			if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
				// This is a dead key; remember it for the next character.
				deadKeyPending = true;
				pendingDeadKeyCode = c;
			} else {
				if (deadKeyPending) {
					// The accent bits are masked out of the pending dead key before combining. If
					// getDeadChar finds no combination it returns 0, and the plain character is
					// typed without the accent.
					int combined = KeyCharacterMap.getDeadChar(pendingDeadKeyCode & KeyCharacterMap.COMBINING_ACCENT_MASK, c);
					deadKeyPending = false;
					if (combined != 0) {
						c = combined;
					}
				}

				//Replace the selection, if any, with the new text.
				if (start != end) {
					editable.delete(start, end);
				}
				// Character.toChars fills one slot for a BMP code point and two for a
				// supplementary one. Only the first char is taken in the one-slot case, because
				// the reused buffer may still hold a stale second char from an earlier code point.
				committedText = Character.toChars(c, composingChars, 0) == 1 ? String.valueOf(composingChars[0]) : String.valueOf(composingChars);
				editable.insert(start, committedText);
				//Update and collapse the selection.
				Selection.setSelection(editable, start + committedText.length());
				cursorOffset = start + committedText.length();
				collapseSelection();
				hideHandles();
				updateSelectionAndIme();
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Done fires on release only when the press began the hold. Enter with modifiers is
		// consumed but does nothing.
		if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
			if (doneKeyHeld) {
				if (doneButtonListener != null) doneButtonListener.setDoneButtonPressed(false);
				Haptics.tap();
				finishEditing();
			}
			doneKeyHeld = false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateTextBounds();
		rebuildLayout();
		clampScroll();
	}

	/**
	 * Passes touches to the gesture detector and redraws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		clampScroll();
		invalidate();
		return true;
	}

	/**
	 * Handle shortcut keystrokes.
	 *
	 * @param p_keyCode The KeyEvent.KEYCODE event to handle.
	 * @param p_event   Might contain a Ctrl or Shift modifier.
	 */
	public boolean handleKeyShortcut(int p_keyCode, KeyEvent p_event) {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		switch (p_keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (start != end) {
					editable.delete(start, end);
					Selection.setSelection(editable, start);
				} else if (start > 0) {
					// Deletes a whole code point, so a surrogate pair such as an emoji (2 chars)
					// goes in one press instead of leaving half a pair.
					int charLength = Character.charCount(Character.codePointBefore(editable, start));
					editable.delete(start - charLength, start);
					Selection.setSelection(editable, start - charLength);
				}
				// Collapse and redraw!
				cursorOffset = getSelectionStart();
				collapseSelection();
				hideHandles();
				updateSelectionAndIme();
				return true;
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only an unmodified Enter arms the Done action. The action itself fires in
				// onKeyUp.
				if (p_event.hasNoModifiers()) {
					if (!doneKeyHeld) {
						doneKeyHeld = true;
						if (doneButtonListener != null)
							doneButtonListener.setDoneButtonPressed(true);
					}
				}
				return true;
			case KeyEvent.KEYCODE_CUT:
				cutSelection();
				return true;
			case KeyEvent.KEYCODE_COPY:
				copySelection();
				return true;
			case KeyEvent.KEYCODE_PASTE:
				insertText(ClipboardUtils.getText(getContext()));
				return true;
			case KeyEvent.KEYCODE_INSERT:
				// Shift+Insert pastes, Ctrl+Insert copies and Shift+Delete cuts, as on desktop
				// keyboards.
				if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
					insertText(ClipboardUtils.getText(getContext()));
					return true;
				} else if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
					copySelection();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
					cutSelection();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_X:
				if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
					cutSelection();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_V:
				if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
					insertText(ClipboardUtils.getText(getContext()));
					return true;
				}
				break;
			case KeyEvent.KEYCODE_C:
				if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
					copySelection();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_A:
				if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
					selectAll();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// On a single line Up jumps to the start. When already there with no selection and
				// no modifiers, it falls through and returns false so focus can move away.
				if (p_event.hasNoModifiers() && (start != end || start > 0)) {
					Selection.setSelection(editable, 0);
					updateSelectionAndIme();
					resetCursorBlink();
					cursorOffset = 0;
					if (longPressSelecting) {
						collapseSelection();
					}
					return true;
				} else if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
					//Extend the selection to the start.
					Selection.setSelection(editable, 0, cursorOffset);
					updateSelectionAndIme();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// On a single line Down jumps to the end. When already there with no selection and
				// no modifiers, it falls through and returns false.
				if (p_event.hasNoModifiers() && (start != end || end < editable.length())) {
					Selection.setSelection(editable, editable.length());
					updateSelectionAndIme();
					resetCursorBlink();
					cursorOffset = editable.length();
					if (longPressSelecting) {
						collapseSelection();
					}
					return true;
				} else if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
					//Extend the selection to the end.
					Selection.setSelection(editable, cursorOffset, editable.length());
					updateSelectionAndIme();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (editable.length() > 0) {
					if (p_event.hasNoModifiers()) {
						if (start != end) {
							// Collapse the selection to its left edge.
							if (layout.getPrimaryHorizontal(start) < layout.getPrimaryHorizontal(end)) {
								Selection.setSelection(editable, start);
							} else {
								Selection.setSelection(editable, end);
							}
						} else {
							// Move the cursor one position to the left.
							Selection.setSelection(editable, layout.getOffsetToLeftOf(start));
							resetCursorBlink();
						}
						updateSelectionAndIme();
						cursorOffset = getSelectionStart();
						if (longPressSelecting) {
							collapseSelection();
						}
					}
					// hasModifiers matches the exact modifier set, so Shift+Ctrl matches neither
					// branch yet the key is still consumed.
					if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
						//Extend the selection to the left.
						int baseCursor = cursorOffset == start ? end : start;
						int firstCursor = layout.getOffsetToLeftOf(cursorOffset);
						cursorOffset = firstCursor;
						if (firstCursor < baseCursor) {
							Selection.setSelection(editable, firstCursor, baseCursor);
						} else {
							Selection.setSelection(editable, baseCursor, firstCursor);
						}
						updateSelectionAndIme();
					}
					if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
						// The visual left end of the line is the text start only for left-to-right
						// paragraphs.
						if (layout.getParagraphDirection(0) == Layout.DIR_LEFT_TO_RIGHT) {
							// Move the cursor to the start of the text.
							Selection.setSelection(editable, 0);
						} else {
							// Move the cursor to the end of the text.
							Selection.setSelection(editable, editable.length());
						}
						updateSelectionAndIme();
						cursorOffset = getSelectionStart();
						resetCursorBlink();
						if (longPressSelecting) {
							collapseSelection();
						}
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (editable.length() > 0) {
					if (p_event.hasNoModifiers()) {
						if (start != end) {
							// Collapse the selection to its right edge.
							if (layout.getPrimaryHorizontal(end) > layout.getPrimaryHorizontal(start)) {
								Selection.setSelection(editable, end);
							} else {
								Selection.setSelection(editable, start);
							}
						} else {
							// Move the cursor one position to the right.
							Selection.setSelection(editable, layout.getOffsetToRightOf(start));
							resetCursorBlink();
						}
						updateSelectionAndIme();
						cursorOffset = getSelectionEnd();
						if (longPressSelecting) {
							collapseSelection();
						}
					}
					if (p_event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
						//Extend the selection to the right.
						int baseCursor = cursorOffset == start ? end : start;
						int firstCursor = layout.getOffsetToRightOf(cursorOffset);
						cursorOffset = firstCursor;
						if (firstCursor < baseCursor) {
							Selection.setSelection(editable, firstCursor, baseCursor);
						} else {
							Selection.setSelection(editable, baseCursor, firstCursor);
						}
						updateSelectionAndIme();
					}
					if (p_event.hasModifiers(KeyEvent.META_CTRL_ON)) {
						if (layout.getParagraphDirection(0) == Layout.DIR_LEFT_TO_RIGHT) {
							// Move the cursor to the end of the text.
							Selection.setSelection(editable, editable.length());
						} else {
							// Move the cursor to the start of the text.
							Selection.setSelection(editable, 0);
						}
						updateSelectionAndIme();
						cursorOffset = getSelectionStart();
						resetCursorBlink();
						if (longPressSelecting) {
							collapseSelection();
						}
					}
				}
				return true;
		}
		return false;
	}

	/**
	 * Perform context menu actions.
	 *
	 * @param p_id The id of the menu action.
	 */
	@Override
	public void performContextMenuAction(int p_id) {
		switch (p_id) {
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
				insertText(ClipboardUtils.getText(getContext()));
				break;
		}
	}

	@Override
	public void performEditorAction(int actionCode) {
		if (actionCode == EditorInfo.IME_ACTION_DONE) {
			finishEditing();
		}
	}

	/**
	 * Hides the cursor handle.
	 */
	public void hideCursorHandle() {
		cursorHandle.fadeOutAndDismiss();
	}

	/**
	 * Turn off the input method if it is currently open.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * Hides both selection handles.
	 */
	public void hideSelectionHandles() {
		startHandle.fadeOutAndDismiss();
		endHandle.fadeOutAndDismiss();
	}

	public void setCutCopyPasteBar(CutCopyPasteBar p_cutCopyPasteBar) {
		this.cutCopyPasteBar = p_cutCopyPasteBar;
	}

	public void setCursorColor(int p_color) {
		// A color change keeps the current blink alpha so a hidden cursor does not reappear
		// mid-blink.
		int cursorAlpha = cursorPaint.getAlpha();
		cursorPaint.setColor(p_color);
		cursorPaint.setAlpha(cursorAlpha);

		// The drag cursor is never blinked, so it takes the color's own alpha.
		dragCursorPaint.setColor(p_color);

		startHandle.setIconColor(p_color);
		endHandle.setIconColor(p_color);
		cursorHandle.setIconColor(p_color);
	}

	public void setDoneButtonListener(DoneButtonListener l) {
		doneButtonListener = l;
	}

	@Override
	public void setExtractedText(ExtractedTextRequest request) {
		extractedRequest = request;
	}

	public void setFont(Typeface typeface) {
		textPaint.setTypeface(typeface);
		rebuildLayout();
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		updateTextBounds();

		// setPadding runs from init before the layout and scrollAnimator exist; the null check
		// keeps scrollToCursor from reading a missing layout.
		if (!longPressSelecting && selStart == selEnd && scrollAnimator != null) {
			scrollToCursor();
		}
		invalidate();
	}

	public void setText(String text) {
		// Clearing and appending keeps the same editable object that the input connection holds.
		editable.clear();
		editable.append(text);
		Selection.setSelection(editable, editable.length());
		cursorOffset = editable.length();
		setTextInternal(text, getSelectionStart(), getSelectionEnd());

		if (hasFocus()) {
			collapseSelection();
			hideHandles();
			// Restarting input makes the IME drop its cached text, since setTextInternal alone
			// reports nothing to it.
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.restartInput(this);
			}
		}
	}

	public void setTextColor(int p_color) {
		textPaint.setColor(p_color);
		highlightPaint.setColor(p_color);
		// setColor also replaces the alpha, so the highlight alpha is applied again.
		highlightPaint.setAlpha(selectionHighlightAlpha);
	}

	/**
	 * Sets the text size and updates the cursor thickness.
	 *
	 * @param p_textSize The new text size in pixels.
	 */
	public void setTextSize(float p_textSize) {
		textPaint.setTextSize(p_textSize);
		textStrokeWidth = p_textSize * 0.07F;

		cursorPaint.setStrokeWidth((int) Math.max(textStrokeWidth, 1.0F));
		dragCursorPaint.setStrokeWidth((int) Math.max(textStrokeWidth, 1.0F));
		// A new size changes glyph widths, so the layout is rebuilt.
		rebuildLayout();
	}

	/**
	 * Both bounds are in window coordinates. screenLocation must have been refreshed by
	 * getLocationInWindow just before this call.
	 */
	public boolean isXVisible(float p_x) {
		return p_x >= getPaddingLeft() + screenLocation[0] && p_x <= getWidth() - getPaddingRight() + screenLocation[0];
	}

	public void insertText(String text) {
		// An empty clipboard inserts nothing but still replaces any selection.
		if (text == null) {
			text = "";
		}
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start != end) {
			editable.delete(start, end);
		}
		editable.insert(start, text);
		Selection.setSelection(editable, start + text.length());
		cursorOffset = getSelectionStart();
		collapseSelection();
		updateSelectionAndIme();
	}

	/**
	 * Select the whole text and highlight it.
	 */
	public void selectAll() {
		Selection.setSelection(editable, 0, editable.length());
		// Recording the anchors keeps notifySelectionChanged from treating this selection as
		// foreign and collapsing it.
		anchorStart = 0;
		anchorEnd = editable.length();
		cursorOffset = editable.length();
		updateSelectionAndIme();
	}

	/**
	 * Moves the selection or the cursor to follow the dragged handle.
	 */
	public void updateSelectionFromDrag() {
		int l_offset;
		int l_which = draggedHandle;
		float l_cappedX = touchDownX + scrollX - getPaddingLeft();

		if (longPressSelecting) {
			int l_start = getSelectionStart();
			int l_end = getSelectionEnd();
			// Limits the dragged x to the visible part of the layout, from scrollX to scrollX plus
			// the content width, after adding the grab offset of the handle.
			l_cappedX = Math.min(Math.max(l_cappedX + handleDragOffset, scrollX), getWidth() + scrollX - getPaddingLeft() - getPaddingRight());
			l_offset = offsetForX(l_cappedX);
			// Work is done only when the character under the finger changes, not on every move
			// event.
			if (l_offset != dragOffset) {
				boolean l_reversed = selectionReversed;
				// Swap the handles when one is dragged past the other.
				if (l_which == 0) {
					if (l_reversed) {
						if (l_offset <= l_start) {
							selectionReversed = false;
							l_end = l_start;
						}
					} else if (l_offset > l_end) {
						selectionReversed = true;
						l_start = l_end;
					}
				} else if (!l_reversed) {
					if (l_offset < l_start) {
						selectionReversed = true;
						l_end = l_start;
					}
				} else if (l_offset >= l_end) {
					selectionReversed = false;
					l_start = l_end;
				}

				// The dragged offset becomes the selection start for the start handle when not
				// reversed, and for the end handle when reversed; otherwise it becomes the end.
				if (l_which == 0 ? !selectionReversed : selectionReversed) {
					Selection.setSelection(editable, l_offset, l_end);
					anchorStart = l_offset;
					anchorEnd = l_end;
				} else {
					Selection.setSelection(editable, l_start, l_offset);
					anchorStart = l_start;
					anchorEnd = l_offset;
				}
				updateSelectionAndIme();
				dragOffset = l_offset;
				cursorOffset = l_offset;
			}
		}

		// A cursor-handle drag moves a collapsed caret. dragOffset is updated even without a
		// change so the next comparison uses the latest offset.
		if (cursorHandlesShown) {
			l_offset = offsetForX(Math.min(Math.max(l_cappedX, scrollX), getWidth() + scrollX - getPaddingLeft() - getPaddingRight()));

			if (l_offset != dragOffset) {
				Selection.setSelection(editable, l_offset);
				anchorStart = l_offset;
				anchorEnd = l_offset;
				updateSelectionAndIme();
			}
			dragOffset = l_offset;
			cursorOffset = l_offset;
		}
	}

	/**
	 * Reports the current text and selection to the IME unless a batch edit is in progress.
	 */
	public void updateSelectionAndIme() {
		// Skipped inside a batch edit; endBatchEdit reports the final state once.
		if (batchEditDepth == 0) {
			sendExtractedText();
			sendSelectionToIme();
		}
	}

	//=========================================================================================
	class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		/// Accept an event as soon as it fires.
		@Override
		public boolean onDown(MotionEvent motionIn) {
			// A new touch halts any running fling or auto-scroll.
			stopAnimations();
			return true;
		}

		/// Start the fling animation unless a handle is being dragged.
		@Override
		public boolean onFling(MotionEvent p_motionStart, MotionEvent p_motionFinish, float p_velocityX, float p_velocityY) {
			if (!dragging) {
				// Magnitude and sign are kept apart so the animator's decay only shrinks the speed
				// and ends the fling at zero.
				flingVelocity = Math.abs(p_velocityX);
				flingDirection = Math.signum(p_velocityX);
				flingAnimator.start();
			}
			return true;
		}

		/// Start selecting text at the pressed position.
		@Override
		public void onLongPress(MotionEvent motionIn) {
			float position;

			if (!dragging) {
				// A long press starts an empty selection at the pressed character; the handles
				// then extend it.
				position = motionIn.getX() + scrollX - getPaddingLeft();
				int selection = offsetForX(position);
				dragOffset = selection;
				setCutCopyPasteVisible(true);
				// Start tracking the long hold gesture.
				longPressSelecting = true;
				hideHandles();
				anchorStart = anchorEnd = selection;
				if (hasFocus()) {
					showSoftKeyboard();
					Selection.setSelection(editable, selection);
					updateSelectionAndIme();
				} else {
					requestFocus();
					showSoftKeyboard();
					Selection.setSelection(editable, selection);
					updateSelectionAndIme();
				}
				cursorOffset = selection;
			}
		}

		/**
		 * Scrolls the text horizontally.
		 */
		@Override
		public boolean onScroll(MotionEvent p_motionStart, MotionEvent p_motionFinish, float p_distanceX, float p_distanceY) {
			if (!dragging) {
				// distanceX is the previous x minus the current x, so the text follows the finger.
				// The onTouchEvent caller clamps the result.
				scrollX += p_distanceX;
			}
			return true;
		}

		/**
		 * Shows the keyboard, focuses text and places the cursor.
		 *
		 * @param motionIn The tap event.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent motionIn) {
			if (!dragging) {
				// Translate the tap position into the layout's coordinates.
				float position = motionIn.getX() + scrollX - getPaddingLeft();
				int offset = offsetForX(position);
				if (hasFocus()) {
					showSoftKeyboard();
					Selection.setSelection(editable, offset);
					collapseSelection();
					updateSelectionAndIme();
				} else {
					requestFocus();
					showSoftKeyboard();
					Selection.setSelection(editable, offset);
					collapseSelection();
					updateSelectionAndIme();
				}
				cursorOffset = offset;

				// Show the cursor handle for a while if there is any text.
				if (editable.length() > 0) {
					dragOffset = offset;
					cursorHandlesShown = true;
					removeCallbacks(hideHandlesTask);
					postDelayed(hideHandlesTask, hideHandlesDelay);
					anchorStart = anchorEnd = offset;
					// The handle width is read here to center the handle over the caret.
					cursorHandleWidth = cursorHandle.width;
				}
				// Restart the cursor blinking.
				resetCursorBlink();
			}
			return true;
		}
	}

	public class CutCopyPasteCallback implements CutCopyPasteBar.ActionListener {
		@Override
		public void onSelectAll() {
			selectAll();
		}

		@Override
		public void onPaste() {
			insertText(ClipboardUtils.getText(getContext()));
		}

		@Override
		public void onCut() {
			cutSelection();
		}

		@Override
		public void onBack() {
			collapseSelection();
		}

		@Override
		public void onCopy() {
			copySelection();
		}
	}

	/**
	 * Rebuilds the text layout from the shown text.
	 */
	private void rebuildLayout() {
		// The width is measured before any direction mark is added. It is at least the content
		// width, so alignment works within the visible area and clampScroll's upper bound stays
		// non-negative.
		int minimumWidth = (int) Math.ceil(StaticLayout.getDesiredWidth(shownText, textPaint));
		int measuredTextWidth = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), minimumWidth);

		// An empty text gets a direction mark so the cursor is placed by the layout direction.
		if (shownText.length() == 0) {
			if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				shownText.append("\u200f");
			} else {
				shownText.append("\u200e");
			}
		}

		// Spacing multiplier 1 and addition 0 keep the font's own line height; includePad is off.
		layout = new StaticLayout(shownText, textPaint, measuredTextWidth, alignment, 1.0F, 0.0F, false);
		invalidate();
	}

	/**
	 * Ends editing and notifies the done button listener.
	 */
	private void finishEditing() {
		collapseSelection();
		hideHandles();
		hideSoftKeyboard();

		if (doneButtonListener != null) {
			doneButtonListener.onDoneClicked();
		}
	}

	/**
	 * Makes the cursor visible and restarts its blinking.
	 */
	public void resetCursorBlink() {
		removeCallbacks(cursorBlinkTask);
		// Full alpha on reset makes the caret show immediately after a keystroke or tap.
		cursorPaint.setAlpha(255);
		postDelayed(cursorBlinkTask, cursorBlinkDelay);
	}

	/**
	 * Animates the scroll position by the given amount.
	 */
	public void animateScrollBy(float p_deltaScreenX) {
		//Stop the active animation if necessary.
		if (scrollAnimator.isRunning()) {
			scrollAnimator.cancel();
		}
		// Starts from the current scrollX; the update listener clamps every frame.
		scrollAnimator.setFloatValues(scrollX, scrollX + p_deltaScreenX);
		scrollAnimator.start();
	}

	/**
	 * Updates the clipping bounds from the view size and padding.
	 */
	public void updateTextBounds() {
		// Kept in view coordinates; it must be updated whenever the size or padding changes.
		clipBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	/**
	 * Toggles the cursor's visibility and repeats while the view has focus.
	 */
	public class CursorBlinkTask implements Runnable {
		@Override
		public void run() {
			// Toggles between 0 and 255. Rescheduling stops once focus is lost.
			cursorPaint.setAlpha(cursorPaint.getAlpha() == 0 ? 255 : 0);
			invalidate();
			//Make sure the task gets repeated.
			if (hasFocus()) {
				postDelayed(cursorBlinkTask, cursorBlinkDelay);
			}
		}
	}

	/**
	 * Hides the cursor handle.
	 */
	public class HideHandlesTask implements Runnable {
		@Override
		public void run() {
			hideHandles();
		}
	}
}
