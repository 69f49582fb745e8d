/*
 * Draws a colour picker setting: a title row with a swatch of the chosen colour, and below it a
 * vertical value slider beside a hue and saturation wheel. The current colour lives in hsv.
 * Touches, key presses and setValueColor change it, the update methods rebuild valueColor from it
 * and report each change to colorListener, and onDraw derives the thumb, the cross and its paints
 * from it. onMeasure and onSizeChanged must run before drawing, because onDraw needs the
 * titleLayout and rectangles they fill. The wheel and gradient bitmaps are static fields of
 * SettingsColor, built once and shared by every instance.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import utils.DensityUtils;

import zaltara.piechartmaker.DrawableIds;
import zaltara.piechartmaker.R;

public class SettingsButtonColor extends View {
	// focusMode 0 selects the value slider, 1 selects the colour wheel
	int focusMode, textColor, valueColor, viewHeight, viewId, viewWidth;
	/**
	 * sliderValue is the thumb's offset in pixels from the top of sliderRect, so hsv[2] is
	 * sliderValue divided by the slider height; thumbX and thumbY start as NaN so onDraw can place
	 * the wheel cross from hsv once the wheel has a size.
	 */
	float	barLeft,
			barWidth,
			baseHeight,
			borderFactor,
			crossSize,
			lastTouchY,
			padding,
			ringStrokeWidth,
			sliderHeight,
			sliderValue,
			textSize,
			thumbX = Float.NaN,
			thumbY = Float.NaN,
			unitSize,
			wheelRadius;
	/**
	 * grayHsv and zeroHsv are reused by onDraw on every frame; only grayHsv[2] is ever written, so
	 * zeroHsv stays black.
	 */
	float[] grayHsv = {0.0f, 0.0f, 0.0f};
	/**
	 * Current colour as hue in degrees, then saturation and value, each of the last two from 0 to
	 * 1.
	 */
	float[] hsv = new float[3];
	float[] zeroHsv = {0.0f, 0.0f, 0.0f};
	/**
	 * The drag flags are set by a press below the title row and cleared on up or cancel;
	 * isKeyPressed means Shift is held; isTouching marks a press that began in the title row.
	 */
	boolean draggingSlider, draggingWheel, isKeyPressed, isTouching;
	Paint
			borderPaint,
			crossPaint,
			grayPaint,
			outlinePaint,
			selectPaint,
			valueFillPaint,
			valuePaint;
	Paint focusPaint;
	Paint shadePaint;
	TextPaint titlePaint;
	Path clipPath;
	RectF focusRect, innerRect, sliderRect, thumbRect, wheelOutlineRect, wheelRect;
	String titleText;
	StaticLayout titleLayout;
	
	/**
	 * Returns the angle of the point around the centre in degrees from 0 to 360, measured from the
	 * positive x axis; because screen y grows downward, angles grow clockwise on screen. Math.min
	 * keeps the acos argument at most 1 despite rounding, and a point on the centre gives 0.
	 * Example: dx 0 and dy -10 give acos(0) = 90, and dy < 0 turns that into 270.
	 */
	private float angleOf(float x, float y, float cx, float cy) {
		float dx, dy, mag, angle;
		dx = x - cx;
		dy = y - cy;
		mag = distance(dx, dy);
		if(mag == 0) return 0.0f;
		angle = (float) (Math.acos(Math.min(dx, mag) / mag) * 180 / Math.PI);
		if(dy < 0) angle = 360.0f - angle;
		return angle;
	}
	
	/**
	 * Distance from the centre as a fraction of r, so 1 is the wheel's rim; updateFromWheel uses
	 * it as saturation.
	 */
	private float normalizedDistance(float x, float y, float cx, float cy, float r) {
		return distance(x - cx, y - cy) / r;
	}
	
	private float distance(float dx, float dy) {
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * True only inside the title row, the band above baseHeight; presses there go to the standard
	 * click handling.
	 */
	private boolean isInsideView(android.view.MotionEvent e) {
		return e.getX() > 0 && e.getX() < viewWidth && e.getY() > 0 & e.getY() < baseHeight;
	}
	
	/**
	 * The hit circle is padding wider than the wheel, so a press just past the rim still grabs it
	 * and updateFromWheel pulls the cross back onto the rim.
	 */
	private boolean isInsideWheel(android.view.MotionEvent e) {
		if(Math.pow(e.getX() - wheelRect.centerX(), 2) + Math.pow(e.getY() - wheelRect.centerY(), 2) < (wheelRadius + padding) * (wheelRadius + padding)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Tests against the slider thumb grown by padding on every side, so only a press on or near
	 * the thumb starts a slider drag.
	 */
	private boolean isNearSlider(android.view.MotionEvent e) {
		if(e.getX() > thumbRect.left - padding && e.getX() < thumbRect.right + padding && e.getY() > thumbRect.top - padding && e.getY() < thumbRect.bottom + padding) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Receives onValueChanging with colorKey, viewId and the new colour after every wheel or
	 * slider change; may be null.
	 */
	public SettingsItem.ItemListener colorListener;
	int colorKey;
	
	/**
	 * Decodes the wheel image only while the shared bitmap is still null, so later views reuse it.
	 */
	public void loadWheelBitmap() {
		if(SettingsColor.colorWheelBitmap == null) SettingsColor.colorWheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.colour_wheel);
	}
	
	/**
	 * Reads title and text colour from the item attributes and the starting colour from the button
	 * colour attributes, falling back to black and transparent. A missing title becomes an empty
	 * string so buildTitleLayout can measure it. The id is read once here, so a later setId is not
	 * reflected in listener calls.
	 */
	public SettingsButtonColor(Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.itemAttrs, 0, 0);
		try {
			titleText = a.getString(1);
			textColor = a.getInt(0, Color.BLACK);
		} finally {
			a.recycle();
		}
		a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.buttonColorAttrs, 0, 0);
		valueColor = a.getInt(0, Color.TRANSPARENT);
		a.recycle();
		if(titleText == null) titleText = "";
		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(textColor);
		viewId = getId();
		// Seeds hsv from the attribute colour; the paints below derive from it.
		Color.colorToHSV(valueColor, hsv);
		sliderRect = new RectF();
		innerRect = new RectF();
		thumbRect = new RectF();
		grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		grayPaint.setColor(Color.GRAY);
		grayPaint.setStyle(Paint.Style.FILL);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.GRAY);
		valueFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valueFillPaint.setColor(Color.HSVToColor(new float[]{0.0f, 0.0f, hsv[2]}));
		valueFillPaint.setStyle(Paint.Style.FILL);
		focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		focusPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.transparentfocus, null));
		selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.transparentselect, null));
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(valueColor);
		valuePaint.setStyle(Paint.Style.FILL);
		focusRect = new RectF();
		buildGradientBitmap();
		loadWheelBitmap();
		wheelRect = new RectF();
		wheelOutlineRect = new RectF();
		clipPath = new Path();
		shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadePaint.setStyle(Paint.Style.FILL);
		// Black overlay whose alpha grows as value drops, darkening the wheel to match the slider:
		// value 0.5 gives alpha round(127.5) = 128.
		shadePaint.setColor(Color.HSVToColor(Math.round((1.0f - hsv[2]) * 255), new float[]{0.0f, 0.0f, 0.0f}));
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(Color.GRAY);
		setClickable(true);
		setFocusable(true);
		getResources().getColor(R.color.standardBackground);
		crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeWidth(DensityUtils.dpToPx(1.4f));
		crossPaint.setColor(Color.BLACK);
		crossSize = getResources().getDimension(R.dimen.cross_size);
	}
	
	/**
	 * Turns the cross position into hue from its angle and saturation from its distance over
	 * wheelRadius, keeping the current value. A point beyond the rim is clamped to saturation 1
	 * and the cross is moved back onto the rim along the same angle: with radius 100, a touch 150
	 * pixels out lands 100 pixels out.
	 */
	public void updateFromWheel() {
		float newAngle = angleOf(thumbX, thumbY, wheelRect.centerX(), wheelRect.centerY());
		float newSat = normalizedDistance(thumbX, thumbY, wheelRect.centerX(), wheelRect.centerY(), wheelRadius);
		if(newSat > 1.0f) {
			newSat = 1.0f;
			thumbX = (float) (wheelRect.centerX() + wheelRadius * newSat * Math.cos(newAngle * Math.PI / 180.0d));
			thumbY = (float) (wheelRect.centerY() + wheelRadius * newSat * Math.sin(newAngle * Math.PI / 180.0d));
		}
		hsv[0] = newAngle;
		hsv[1] = newSat;
		valueColor = Color.HSVToColor(new float[]{newAngle, newSat, hsv[2]});
		if(colorListener != null) colorListener.onValueChanging(colorKey, viewId, valueColor);
		invalidate();
	}
	
	/**
	 * The focus highlight lies below the title row, starting a little above it at 0.9 of
	 * baseHeight; mode 0 covers the slider column, the 19 percent of the width at the start side,
	 * and mode 1 the wheel side, mirrored in right-to-left layouts.
	 */
	public void updateFocusRect() {
		switch(focusMode) {
		case 0:
			if(getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
				focusRect.set(0, baseHeight * 0.9f, viewWidth * 0.19f, viewHeight);
			} else {
				focusRect.set(viewWidth * 0.81f, baseHeight * 0.9f, viewWidth, viewHeight);
			}
			break;
		case 1:
			if(getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
				focusRect.set(viewWidth * 0.19f, baseHeight * 0.9f, viewWidth, viewHeight);
			} else {
				focusRect.set(0, baseHeight * 0.9f, viewWidth * 0.81f, viewHeight);
			}
			break;
		}
	}
	
	public void buildTitleLayout() {
		// The wrap width is the title's full single-line width, so the text breaks only at
		// explicit newlines.
		int wrapWidth = (int) Math.ceil(android.text.StaticLayout.getDesiredWidth(titleText, titlePaint));
		titleLayout = new StaticLayout(titleText, 0, titleText.length(), titlePaint, wrapWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}
	
	/**
	 * Builds a 1 by 100 greyscale strip in which row i has value i/100, dark at the top; onDraw
	 * stretches it over sliderRect, matching value growing from top to bottom.
	 */
	public void buildGradientBitmap() {
		if(SettingsColor.valueGradientBitmap == null) {
			SettingsColor.valueGradientBitmap = Bitmap.createBitmap(1, 100, Bitmap.Config.ARGB_8888);
			for(int i = 0; i < 100; ++i) {
				SettingsColor.valueGradientBitmap.setPixel(0, i,
				                          Color.HSVToColor(new float[]{0.0f, 0.0f, i / 100.0f})
						                         );
			}
		}
	}
	
	/**
	 * Clamps sliderValue to the slider height and turns it into value; with height 600, a
	 * sliderValue of 650 becomes 600 and value 1. At value 0 saturation is set to 0 and the cross
	 * is moved to the wheel centre.
	 */
	public void updateFromSlider() {
		if(sliderValue < 0) sliderValue = 0;
		if(sliderValue > sliderRect.height()) sliderValue = sliderRect.height();
		hsv[2] = sliderValue / sliderRect.height();
		if(hsv[2] == 0.0f) {
			hsv[1] = 0;
			thumbX = wheelRect.centerX();
			thumbY = wheelRect.centerY();
		}
		valueColor = Color.HSVToColor(hsv);
		if(colorListener != null) colorListener.onValueChanging(colorKey, viewId, valueColor);
		invalidate();
	}
	
	/**
	 * Places the thumb so its centre sits sliderValue below sliderRect.top: the slider starts half
	 * of sliderHeight below baseHeight, and the thumb spans sliderHeight from baseHeight +
	 * sliderValue. The thumb is a quarter of sliderHeight wider than the slider on each side, and
	 * innerRect is inset by ringStrokeWidth to leave a grey ring.
	 */
	public void updateSliderRects() {
		sliderValue = sliderRect.height() * hsv[2];
		thumbRect.set(
				sliderRect.left - sliderHeight * 0.25f,
				baseHeight + sliderValue,
				sliderRect.right + sliderHeight * 0.25f,
				baseHeight + sliderValue + sliderHeight
				);
		innerRect.set(thumbRect.left + ringStrokeWidth,
		              thumbRect.top + ringStrokeWidth,
		              thumbRect.right - ringStrokeWidth,
		              thumbRect.bottom - ringStrokeWidth);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		// The paints are refreshed from hsv on each frame, so any change to hsv shows on the next
		// draw.
		super.onDraw(c);
		updateFocusRect();
		grayHsv[2] = hsv[2];
		valueFillPaint.setColor(Color.HSVToColor(grayHsv));
		shadePaint.setColor(Color.HSVToColor(Math.round((1.0f - hsv[2]) * 255), zeroHsv));

		valuePaint.setColor(valueColor);
		// The swatch sits at the end side and the title at the start side, both centred vertically
		// in the title row.
		if(getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
			c.drawRect(viewWidth - padding - barWidth, baseHeight * 0.25f, viewWidth - padding, baseHeight * 0.75f, valuePaint);
			c.drawRect(viewWidth - padding - barWidth, baseHeight * 0.25f, viewWidth - padding, baseHeight * 0.75f, outlinePaint);
			c.save();
			c.translate(
					barLeft,
					(baseHeight - titleLayout.getHeight()) * 0.5f
					);
		} else {
			c.drawRect(barLeft, baseHeight * 0.25f, barLeft + barWidth, baseHeight * 0.75f, valuePaint);
			c.drawRect(barLeft, baseHeight * 0.25f, barLeft + barWidth, baseHeight * 0.75f, outlinePaint);
			c.save();
			c.translate(
					viewWidth - padding - titleLayout.getWidth(),
					(baseHeight - titleLayout.getHeight()) * 0.5f
					);
		}
		
		titleLayout.draw(c);
		c.restore();
		if(hasFocus()) {
			c.drawRect(focusRect, focusPaint);
			if(isKeyPressed) c.drawRect(focusRect, selectPaint);
		}
		// Rebuilds sliderValue and the thumb from hsv[2] before the slider is drawn.
		updateSliderRects();
		
		c.drawBitmap(SettingsColor.colorWheelBitmap, null, wheelRect, null);
		// The shade oval is one pixel larger than the wheel on each side so the wheel's edge is
		// darkened too.
		c.drawOval(wheelOutlineRect, shadePaint);
		c.save();
		// Clipping to the pill-shaped path rounds the ends of the stretched gradient.
		c.clipPath(clipPath);
		c.drawBitmap(SettingsColor.valueGradientBitmap, null, sliderRect, null);
		c.restore();
		c.drawRoundRect(sliderRect, sliderRect.width() * 0.5f, sliderRect.width() * 0.5f, borderPaint);
		c.drawOval(thumbRect, grayPaint);
		c.drawOval(innerRect, valueFillPaint);
		// NaN means the cross has not been placed for the current colour; it goes at the hue's
		// angle, saturation times the radius from the centre, the inverse of updateFromWheel.
		if(Float.isNaN(thumbX) || Float.isNaN(thumbY)) {
			thumbX = (float)(wheelRect.centerX() + wheelRadius * hsv[1] * Math.cos(hsv[0] * Math.PI / 180));
			thumbY = (float)(wheelRect.centerY() + wheelRadius * hsv[1] * Math.sin(hsv[0] * Math.PI / 180));
		}
		c.drawLine(thumbX - crossSize, thumbY, thumbX + crossSize, thumbY, crossPaint);
		c.drawLine(thumbX, thumbY - crossSize, thumbX, thumbY + crossSize, crossPaint);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if(gainFocus) {
			if(getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
				if(direction == View.FOCUS_DOWN || direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) {
					setFocusMode(0);
				} else {
					setFocusMode(1);
				}
			} else {
				if(direction == View.FOCUS_DOWN || direction == View.FOCUS_LEFT || direction == View.FOCUS_FORWARD) {
					setFocusMode(0);
				} else {
					setFocusMode(1);
				}
			}
		} else {
			isKeyPressed = false;
		}
	}
	
	/**
	 * Pixel step for Shift plus arrow moves; each repeated key-down adds 1 up to 10 and any key-up
	 * resets it, so holding a key moves by 1, 2, 3 and then at most 10 pixels.
	 */
	int keyStep = 1;
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch(keyCode) {
		case android.view.KeyEvent.KEYCODE_SHIFT_LEFT:
		case android.view.KeyEvent.KEYCODE_SHIFT_RIGHT:
			isKeyPressed = true;
			invalidate();
			break;
		case android.view.KeyEvent.KEYCODE_TAB:
			if(event.hasNoModifiers() && focusMode == 0) {
				setFocusMode(1);
				// playSoundEffect plays nothing while sound effects are disabled, so they are
				// switched on just around the call and left off after it.
				setSoundEffectsEnabled(true);
				playSoundEffect(android.view.SoundEffectConstants.getContantForFocusDirection(View.FOCUS_FORWARD));
				setSoundEffectsEnabled(false);
				return true;
			} else if(event.hasModifiers(android.view.KeyEvent.META_SHIFT_ON) && focusMode == 1) {
				setFocusMode(0);
				setSoundEffectsEnabled(true);
				playSoundEffect(android.view.SoundEffectConstants.getContantForFocusDirection(View.FOCUS_BACKWARD));
				setSoundEffectsEnabled(false);
				return true;
			}
			break;
		case android.view.KeyEvent.KEYCODE_DPAD_UP:
			if(event.hasModifiers(android.view.KeyEvent.META_SHIFT_ON)) {
				switch(focusMode) {
				case 0:
					// Up lowers sliderValue, which darkens the colour because value grows
					// downward.
					sliderValue -= keyStep;
					keyStep = Math.min(keyStep + 1, 10);
					updateFromSlider();
					return true;
				case 1:
					// Wheel moves go through updateFromWheel, which clamps the cross to the rim.
					thumbY -= keyStep;
					keyStep = Math.min(keyStep + 1, 10);
					updateFromWheel();
					return true;
				}
			}
			break;
		case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
			if(event.hasModifiers(android.view.KeyEvent.META_SHIFT_ON)) {
				switch(focusMode) {
				case 0:
					sliderValue += keyStep;
					keyStep = Math.min(keyStep + 1, 10);
					updateFromSlider();
					return true;
				case 1:
					thumbY += keyStep;
					keyStep = Math.min(keyStep + 1, 10);
					updateFromWheel();
					return true;
				}
			}
			break;
		case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
			if(focusMode == 1 && event.hasModifiers(android.view.KeyEvent.META_SHIFT_ON)) {
				thumbX -= keyStep;
				keyStep = Math.min(keyStep + 1, 10);
				updateFromWheel();
				return true;
			}
			if(event.hasNoModifiers()) {
				if(focusMode == 1 && getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
					setFocusMode(0);
					setSoundEffectsEnabled(true);
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
					setSoundEffectsEnabled(false);
					return true;
				}
				if(focusMode == 0 && getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
					setFocusMode(1);
					setSoundEffectsEnabled(true);
					playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
					setSoundEffectsEnabled(false);
					return true;
				}
				// At the outer edge the key is left to super so focus can move to a neighbouring
				// view.
				if(focusMode == 0 && getLayoutDirection() == LAYOUT_DIRECTION_LTR) break;
				if(focusMode == 1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL) break;
				return true;
			}
			break;
		case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
			if(focusMode == 1 && event.hasModifiers(android.view.KeyEvent.META_SHIFT_ON)) {
				thumbX += keyStep;
				keyStep = Math.min(keyStep + 1, 10);
				updateFromWheel();
				return true;
			}
			if(event.hasNoModifiers()) {
				if(focusMode == 0 && getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
					setFocusMode(1);
					setSoundEffectsEnabled(true);
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
					setSoundEffectsEnabled(false);
					return true;
				}
				if(focusMode == 1 && getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
					setFocusMode(0);
					setSoundEffectsEnabled(true);
					playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
					setSoundEffectsEnabled(false);
					return true;
				}
				if(focusMode == 1 && getLayoutDirection() == LAYOUT_DIRECTION_LTR) break;
				if(focusMode == 0 && getLayoutDirection() == LAYOUT_DIRECTION_RTL) break;
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		switch(keyCode) {
		case android.view.KeyEvent.KEYCODE_SHIFT_LEFT:
		case android.view.KeyEvent.KEYCODE_SHIFT_RIGHT:
			isKeyPressed = false;
			invalidate();
			break;
		}
		// Any key-up, not only an arrow, resets the acceleration.
		keyStep = 1;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		int wsize = MeasureSpec.getSize(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int hsize = MeasureSpec.getSize(heightMeasureSpec);
		unitSize = wsize / 5.0f;
		baseHeight = unitSize * 0.875f;
		int currentH = (int) (baseHeight * 5.5f);
		int finalWidth = wsize;
		int finalHeight = currentH;
		viewWidth = wsize;
		// The width always takes the full size; the height depends on its mode
		switch(hmode) {
		case MeasureSpec.AT_MOST:
			viewHeight = Math.min(currentH, hsize);
			finalHeight = viewHeight;
			break;
		case MeasureSpec.UNSPECIFIED:
			viewHeight = currentH;
			finalHeight = currentH;
			break;
		case MeasureSpec.EXACTLY:
			viewHeight = hsize;
			finalHeight = viewHeight;
			break;
		}
		setMeasuredDimension(finalWidth, finalHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		textSize = unitSize / 3.0f;
		titlePaint.setTextSize(textSize);
		int width = viewWidth;
		int height = viewHeight;
		float base = baseHeight;
		barLeft = 0.05f * viewWidth;
		padding = 0.05f * viewWidth;
		barWidth = 0.8f * baseHeight;
		// The ring around the thumb is at least one pixel wide.
		ringStrokeWidth = Math.max(1.0f, borderFactor * unitSize);
		// sliderHeight doubles as the thumb's height.
		float sliderWidth = sliderHeight = 0.6f * base;
		if(getLayoutDirection() == LAYOUT_DIRECTION_LTR) {
			sliderRect.set(
					(width - height + 0.9f * base - sliderWidth * 0.5f) * 0.5f,
					base + sliderWidth * 0.5f,
					(width - height + 0.9f * base + sliderWidth * 0.5f) * 0.5f,
					height - padding - sliderWidth * 0.5f
					);
			wheelRect.set(width - height + base, base, width - padding, height - padding);
		} else {
			sliderRect.set(
					(width + height - 0.9f * base - sliderWidth * 0.5f) * 0.5f,
					base + sliderWidth * 0.5f,
					(width + height - 0.9f * base + sliderWidth * 0.5f) * 0.5f,
					height - padding - sliderWidth * 0.5f
					);
			wheelRect.set(padding, base, height - base, height - padding);
		}
		wheelOutlineRect.set(
				wheelRect.left - 1.0f,
				wheelRect.top - 1.0f,
				wheelRect.right + 1.0f,
				wheelRect.bottom + 1.0f
				);
		wheelRadius = wheelRect.width() * 0.5f;
		clipPath.reset();
		clipPath.addRoundRect(sliderRect, sliderRect.width() * 0.5f, sliderRect.width() * 0.5f, Path.Direction.CW);
		// Resynchronises the pixel offset with hsv[2] for the new slider height.
		sliderValue = sliderRect.height() * hsv[2];
		// The swatch outline stroke is capped at one pixel.
		outlinePaint.setStrokeWidth(Math.min(1.0f, baseHeight * 0.01f));
		buildTitleLayout();
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if(isInsideView(event) && event.getAction() == MotionEvent.ACTION_DOWN) {
			isTouching = true;
			return super.onTouchEvent(event);
		} else if(isTouching) {
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				isTouching = false;
			}
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				if(!isInsideView(event)) {
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			return super.onTouchEvent(event);
		} else {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(isInsideWheel(event)) {
					draggingWheel = true;
					thumbX = event.getX();
					thumbY = event.getY();
					updateFromWheel();
				}
				if(isNearSlider(event)) {
					draggingSlider = true;
					lastTouchY = event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(draggingWheel) {
					thumbX = event.getX();
					thumbY = event.getY();
					updateFromWheel();
				}
				if(draggingSlider) {
					// Slider drags are relative: the thumb moves by the finger's vertical change,
					// so grabbing it off-centre does not make it jump.
					sliderValue = sliderValue + event.getY() - lastTouchY;
					lastTouchY = event.getY();
					updateFromSlider();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				draggingWheel = false;
				draggingSlider = false;
				break;
			}
		}
		return true;
	}
	
	public void setFocusMode(int newMode) {
		focusMode = newMode;
		invalidate();
	}
	
	/**
	 * The title layout is rebuilt because its width depends on the typeface.
	 */
	public void setFont(Typeface face) {
		titlePaint.setTypeface(face);
		buildTitleLayout();
		invalidate();
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		titlePaint.setColor(textColor);
		invalidate();
	}
	
	public void setTitleText(String s) {
		this.titleText = s;
		buildTitleLayout();
		invalidate();
	}
	
	/**
	 * An unchanged colour is ignored. The cross is reset to NaN so onDraw places it from the new
	 * hue and saturation; unlike drags, this does not call colorListener.
	 */
	public void setValueColor(int newColor) {
		if(newColor != valueColor) {
			valueColor = newColor;
			Color.colorToHSV(valueColor, hsv);
			valueFillPaint.setColor(Color.HSVToColor(new float[]{0.0f, 0.0f, hsv[2]}));
			shadePaint.setColor(Color.HSVToColor(Math.round((1.0f - hsv[2]) * 255), new float[]{0.0f, 0.0f, 0.0f}));
			valuePaint.setColor(valueColor);
			thumbX = Float.NaN;
			thumbY = Float.NaN;
			invalidate();
		}
	}
	
}
