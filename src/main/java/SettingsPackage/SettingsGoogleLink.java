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

	@Override
	protected void onDrawContent(Canvas c) {
		icon.draw(c);
		c.save();
		c.translate(isRtl ? padding : textStart, textTop);
		labelLayout.draw(c);
		c.translate(0, labelLayout.getHeight() + gap);
		developerLayout.draw(c);
		c.restore();
	}

	@Override
	protected int measureContent(int size, int width) {
		contentWidth = size;
		smallTextSize = textSize * 0.9f;
		developerPaint.setTextSize(smallTextSize);
		linkPadding = padding * 0.2f;
		int textWidth = (int) (width - sideMargin - size);
		setLayouts(textWidth);
		int magnitude = (int) (textTop + labelLayout.getHeight() + gap + developerLayout.getHeight() + bottomMargin);
		int left = (int) (isRtl ? (width - magnitude) + padding * 0.25f : padding * 0.25f);
		icon.setBounds(
				left,
				(int)((magnitude - contentWidth + linkPadding * 2.0f) * 0.5f),
				(int)(left + magnitude - linkPadding * 2.0f),
				(int)((contentWidth + magnitude - linkPadding * 2.0f) * 0.5f)
				);
		return magnitude;
	}

	@Override
	protected void onContentReset() {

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
		Haptics.perform();
		if(itemListener != null) itemListener.onItemClicked(viewId, itemId);
	}

	@Override
	public void setDeveloperText(String s) {
		developerText = s;
		requestLayout();
	}

	@Override
	public void setFont(Typeface face) {
		labelPaint.setTypeface(face);
		developerPaint.setTypeface(face);
		requestLayout();
	}

	public void setLayouts(int wrapWidth) {
		isRtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		directedText = (isRtl ? "\u200F" : "\u200E") + label;
		labelLayout = new StaticLayout(directedText, 0, directedText.length(), labelPaint, wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		directedText = (isRtl ? "\u200F" : "\u200E") + developerText;
		developerLayout = new StaticLayout(directedText, 0, directedText.length(), developerPaint, wrapWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}

	@Override
	public void setSmallTextColor(int newColor) {
		smallTextColor = newColor;
		developerPaint.setColor(newColor);
		invalidate();
	}
	
}
