package utils;

import android.graphics.Paint;
import android.graphics.Rect;

//Finds text sizes that fit a given space
public class TextFit {
    private static final float MEASURE_SIZE = 100f;   //Text is measured at this size, and scaled from there

    //Returns the largest text size in pixels at which the single line text fits maxWidth x maxHeight
    public static float fitTextSize(String text, Paint paint, float maxWidth, float maxHeight) {
        //Measure with a copy, so the caller's paint stays as it was
        Paint measurePaint = new Paint(paint);
        measurePaint.setTextSize(MEASURE_SIZE);
        Paint.FontMetrics metrics = measurePaint.getFontMetrics();
        float width = measurePaint.measureText(text);
        float height = metrics.descent - metrics.ascent;

        return MEASURE_SIZE * Math.min(maxWidth / width, maxHeight / height);
    }

    //Fits the text into a square
    public static float fitTextSize(String text, Paint paint, float box) {
        return fitTextSize(text, paint, box, box);
    }

    //Returns the text size in pixels at which the glyphs of the text are height pixels tall
    public static float textSizeForHeight(String text, Paint paint, float height) {
        Paint measurePaint = new Paint(paint);
        measurePaint.setTextSize(MEASURE_SIZE);
        Rect bounds = new Rect();
        measurePaint.getTextBounds(text, 0, text.length(), bounds);

        return MEASURE_SIZE * height / bounds.height();
    }
}
