/*
 * Shows a settings row with an icon beside a title and a smaller developer line, and reports taps
 * to its listener. measureItem builds both text layouts and the icon bounds for the given slot
 * size and width, and onDrawItem draws from them, so the layouts exist only after a measure; the
 * text and font setters request a new layout for that reason.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import utils.Haptics;

import zaltara.piechartmaker.DrawableIds;

public class SettingsGoogleLink extends SettingsItem {
	String developerText;
	int smallTextColor;
	Drawable icon;
	TextPaint developerPaint;
	StaticLayout developerLayout;
	float smallTextSize;
	float linkPadding;
	float textStart, sideMargin;

	@Override
	protected void onDrawItem(Canvas c) {
		icon.draw(c);
		c.save();
		c.translate(isRtl ? startPadding : textStart, topPadding);
		primaryLayout.draw(c);
		c.translate(0, primaryLayout.getHeight() + labelGap);
		developerLayout.draw(c);
		c.restore();
	}

	@Override
	protected int measureItem(int size, int width) {
		measuredHeight = size;
		smallTextSize = baseTextSize * 0.9f;
		developerPaint.setTextSize(smallTextSize);
		linkPadding = startPadding * 0.2f;
		sideMargin = startPadding + endPadding;
		textStart = startPadding + size;
		int textWidth = (int) (width - sideMargin - size);
		setLayouts(textWidth);
		int contentHeight = (int) (topPadding + primaryLayout.getHeight() + labelGap + developerLayout.getHeight() + bottomPadding);
		int left = (int) (isRtl ? (width - measuredHeight) + startPadding * 0.25f : startPadding * 0.25f);
		icon.setBounds(
				left,
				(int)((contentHeight - measuredHeight + linkPadding * 2.0f) * 0.5f),
				(int)(left + measuredHeight - linkPadding * 2.0f),
				(int)((measuredHeight + contentHeight - linkPadding * 2.0f) * 0.5f)
				);
		return contentHeight;
	}

	@Override
	protected void onReset() {

	}
	
	public SettingsGoogleLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemType = 0;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, DrawableIds.googleLinkAttrs, 0, 0);
		try {
			developerText = a.getString(0);
			smallTextColor = a.getInt(1, Color.GRAY);
			icon = a.getDrawable(2);
		} finally {
			a.recycle();
		}
		if(developerText == null) developerText = "";
		developerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		developerPaint.setColor(smallTextColor);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Haptics.tap();
		if(listener != null) listener.onItemClicked(index, viewId);
	}

	@Override
	public void setDeveloperText(String s) {
		developerText = s;
		requestLayout();
	}

	@Override
	public void setFont(Typeface face) {
		primaryPaint.setTypeface(face);
		developerPaint.setTypeface(face);
		requestLayout();
	}

	/**
	 * The leading left-to-right or right-to-left mark makes each paragraph follow the view's
	 * layout direction, whatever the first strong character of the text.
	 */
	public void setLayouts(int wrapWidth) {
		isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		layoutText = (isRtl ? "\u200F" : "\u200E") + primaryText;
		primaryLayout = new StaticLayout(layoutText, 0, layoutText.length(), primaryPaint, wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		layoutText = (isRtl ? "\u200F" : "\u200E") + developerText;
		developerLayout = new StaticLayout(layoutText, 0, layoutText.length(), developerPaint, wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}

	@Override
	public void setSmallTextColor(int newColor) {
		smallTextColor = newColor;
		developerPaint.setColor(newColor);
		invalidate();
	}
	
}
