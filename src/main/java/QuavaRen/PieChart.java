/*
 * Renders a pie or donut chart of non-negative values onto an Android Canvas, optionally tilted
 * into a 3D disc with a visible outer side wall and inner hole wall. setValues converts
 * BigDecimals to doubles, validates them, sums them and turns each into a sweep angle in degrees,
 * while the other setters clamp their input and mark the bitmap cache stale. draw rebuilds all
 * geometry on each call into shared RectF, Path and Matrix fields, painting the hole wall, then
 * the outer wall, then the top face squashed by cos(tilt), and finally erasing everything outside
 * the disc silhouette. createCache renders once into a bitmap that draw reuses while the size
 * matches and nothing is highlighted, and findSliceAt repeats the same geometry to map a touch
 * point to a slice index. colors needs an entry for every value, and setValues must succeed before
 * anything is painted.
 */
package QuavaRen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.math.BigDecimal;

public class PieChart {
    /**
     * Multiplies degrees into radians: Path arcs take degrees, but the boundary points are placed
     * with Math.cos and Math.sin, which take radians.
     */
    static float DEG_TO_RAD = (float)(Math.PI / 180);

    /**
     * Square edge length in pixels, set only by createCache; findSliceAt reads it, so touch
     * coordinates must be in the cached bitmap's space.
     */
    Bitmap cacheBitmap;
    int size;

    /**
     * values holds the slice values and colors holds one ARGB color per value, read by index in
     * every drawing loop.
     */
    double[] values;
    int[] colors;

    /**
     * True only after setValues accepted all-finite, non-negative values with a positive total;
     * the full drawing path returns without painting while it is false.
     */
    boolean valid = false;
    double total;
    /**
     * sweepAngles holds each slice's share of 360 degrees, and fullSliceIndex is the slice that
     * alone covers the whole circle, or -1; when set, drawing uses full circles instead of arcs.
     */
    float[] sweepAngles;
    int fullSliceIndex;

    RectF ovalRect = new RectF();
    RectF holeRect = new RectF();
    RectF shadowRect = new RectF();
    RectF shadowHoleRect = new RectF();

    /**
     * Center and radii computed by the last full draw for its paintSize, reused by the later
     * drawing stages of the same call.
     */
    float centerX;
    float centerY;
    float radius;
    float holeRadius;

    /**
     * Degrees clockwise from the positive x axis, since canvas y grows downward; -90 starts the
     * first slice at the top.
     */
    float startAngle = -90;
    /**
     * Hole radius as a fraction of the outer radius; 0 draws a solid pie with wedges meeting at
     * the center.
     */
    float holeRatio = 0.3f;

    Paint slicePaint;
    Paint strokePaint;

    /**
     * erasePaint uses DST_OUT, so wherever it paints, the pixels already there are removed; only
     * its alpha matters, which is why opaque black is used.
     */
    Paint erasePaint;
    Paint highlightPaint;
    Paint secondHighlightPaint;

    Path path = new Path();
    Path tmpPath = new Path();

    /**
     * Wall thickness relative to the radius: the wall height is heightRatio * radius *
     * sin(tiltAngle).
     */
    float heightRatio;
    /**
     * Tilt in radians, 0 being flat and seen from above; the top face is scaled vertically by
     * cos(tiltAngle).
     */
    float tiltAngle = 0.0f;
    /**
     * frontMatrix squashes shapes about the top face's center, and backMatrix squashes them about
     * the center of the face shifted down by the wall height.
     */
    Matrix frontMatrix = new Matrix();
    Matrix backMatrix = new Matrix();
    /**
     * Wall colors are face colors scaled by this factor so the sides read darker than the top.
     */
    float shadeFactor = 0.8f;

    /**
     * Cleared by every setter that changes geometry, colors or values; cacheMatrix stays identity,
     * so the bitmap is drawn at the canvas origin.
     */
    private boolean cacheValid = false;
    Matrix cacheMatrix = new Matrix();

    /**
     * -1 means no highlight; any value of 0 or more makes draw skip the cache.
     */
    int highlightIndex = -1;
    int secondHighlightIndex = -1;

    /**
     * highlight and secondHighlight are colors used to paint a slice's path a second time over its
     * fill; heightRatio starts at 1, so the wall height equals radius * sin(tilt).
     */
    public PieChart(int highlight, int secondHighlight) {
        slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slicePaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);

        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setStyle(Paint.Style.FILL);
        erasePaint.setColor(Color.BLACK);
        erasePaint.setXfermode (new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(highlight);
        secondHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondHighlightPaint.setColor(secondHighlight);

        heightRatio = 1.0f;
    }

    /**
     * Any one negative, NaN or infinite value rejects the whole set; zeros are accepted, which
     * allows empty slices and an all-zero set that setValues rejects later through the total.
     */
    private boolean areValuesValid() {
        for (double value : values) {
            if (value < 0) {
                return false;
            }

            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each sweep is value / total * 360, so values {1, 3} give 90 and 270 degrees. A slice
     * reaching 360 degrees, as in {0, 5, 0}, is recorded, and the loop stops, leaving later
     * entries at the array's default of 0.
     */
    private void computeAngles() {
        sweepAngles = new float[values.length];
        fullSliceIndex = -1;

        for (int i = 0; i < values.length; i++) {
            sweepAngles[i] = (float)(values[i] / total * 360);
            if(sweepAngles[i] >= 360) {
                fullSliceIndex = i;
                break;
            }
        }
    }

    /**
     * A null element makes doubleValue throw a NullPointerException, and a BigDecimal too large
     * for a double becomes infinite, which areValuesValid then rejects.
     */
    private void convertValues(BigDecimal[] set) {
        values = new double[set.length];

        for(int i = 0;i < set.length;i++) {
            values[i] = set[i].doubleValue();
        }
    }

    /**
     * Plain double sum; all-zero values give 0, which setValues treats as invalid.
     */
    private void computeTotal() {
        total = 0;

        for (double value : values) {
            total += value;
        }
    }

    /**
     * cacheValid is cleared before drawing, so draw takes the full rendering path instead of
     * drawing the old bitmap into the new one. Any highlight active at this moment is baked into
     * the bitmap. If values are invalid, draw paints nothing, yet the transparent bitmap is still
     * marked valid.
     */
    public void createCache(int sizeRequest) {
        size = sizeRequest;
        cacheValid = false;
        cacheBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cacheBitmap);

        draw(canvas, size);

        cacheValid = true;
    }

    /**
     * Scales each RGB channel and discards alpha, because Color.rgb returns an opaque color. For
     * example, red 160 with a factor of 0.8 becomes (int) 128.0 = 128.
     */
    public int shadeColor(int color, float shadeFactor) {
        int r = (int)(Color.red(color) * shadeFactor);
        int g = (int)(Color.green(color) * shadeFactor);
        int b = (int)(Color.blue(color) * shadeFactor);

        return Color.rgb(r, g, b);
    }

    /**
     * With both indices at -1, the next draw at the cached size can reuse the bitmap again.
     */
    public void clearHighlight() {
        highlightIndex = -1;
        secondHighlightIndex = -1;
    }

    public int findSliceAt(float x, float y) {
        // At a tilt of 90 degrees or more, no top face would be visible to hit.
        if(tiltAngle >= 90.0f) {
            return -1;
        }
        // Edge pixels count as outside, and the bounds use the size from createCache, not the last
        // paintSize.
        if(x <= 0 || x >= size || y <= 0 || y >= size) {
            return -1; // Not in area
        }

        // Uses the same 0.88 diameter and upward shift of half the wall height as draw, so the hit
        // shapes match what was painted at this size.
        float diameter = size * 0.88f;
        float outerRadius = diameter * 0.5f;
        float innerRadius = outerRadius * holeRatio;
        float heightOffset = (float) (heightRatio * outerRadius * Math.sin(tiltAngle));
        float offset = (size - diameter) * 0.5f;
        float innerOffset = (size - diameter) * 0.5f;

        ovalRect.set(offset, innerOffset - heightOffset * 0.5f, size - offset, size - innerOffset - heightOffset * 0.5f);

        float centerXTmp = ovalRect.centerX();
        float centerYTmp = ovalRect.centerY();
        // Undoes the vertical squash by stretching the distance from the center by 1 / cos(tilt).
        // At a tilt of pi/3, where cos is 0.5, a point 20 px below the center maps to 40 px below
        // it on the unsquashed circle.
        y = (float)(centerYTmp + (y - centerYTmp) / Math.cos(tiltAngle));

        float relX = x - centerXTmp;
        float relY = y - centerYTmp;
        float distanceSquared = relX * relX + relY * relY;

        // Points in the hole or on or past the rim miss the pie; both boundaries are excluded.
        if(distanceSquared <= innerRadius * innerRadius || distanceSquared >= outerRadius * outerRadius) {
            return -1; // Not in pie
        }

        // Converts atan2 to degrees relative to startAngle. Java's % keeps the sign of the
        // dividend, so negative results are shifted up by 360. With startAngle -90, a point
        // straight above the center gives -90 - (-90) = 0 (the first slice), and a point to the
        // right gives 90.
        double angle = (Math.atan2(relY, relX) * 180 / Math.PI - startAngle) % 360.0;
        if(angle < 0.0) {
            angle += 360.0;
        }

        float currentAngle = 0;
        // Returns the first slice whose cumulative end lies beyond the angle. With sweeps {90,
        // 270}, an angle of 90 fails 90 and passes 360, returning 1. sweepAngles must already
        // exist from setValues.
        for(int i = 0;i < sweepAngles.length;i++) {
            currentAngle += sweepAngles[i];

            if(angle < currentAngle) {
                return i;
            }
        }

        // Reached only when float rounding leaves the summed sweeps just short of the angle.
        return -1;
    }

    /**
     * Painter's order: hole wall, outer wall and top face, then erasing above the top face and
     * below the bottom rim; each later stage covers or trims the earlier ones.
     */
    public void draw(Canvas canvas, int paintSize) {
        // The cached bitmap is only reused when it was drawn at the same size and no slice is
        // highlighted.
        if(!cacheValid || paintSize != size || secondHighlightIndex >= 0 || highlightIndex >= 0) { // Don't use cache if pie highlight/s
            if(!valid) {
                return;
            }

            // The 0.88 factor leaves a margin for the wall. With a paintSize of 500, the diameter
            // is 440, the radius 220 and the offset 30.
            float diameter = paintSize * 0.88f;
            this.radius = diameter * 0.5f;
            // With heightRatio 1, a radius of 220 and a tilt of pi/6, heightOffset is 110, and the
            // top face is raised 55 px so that face and wall stay centered.
            float heightOffset = (float)(heightRatio * this.radius * Math.sin(tiltAngle));
            holeRadius = this.radius * holeRatio;

            float offset = (paintSize - diameter) * 0.5f;

            ovalRect.set(offset, offset - heightOffset * 0.5f, paintSize - offset, paintSize - offset - heightOffset * 0.5f);
            // The horizontal clip is applied outside save/restore, so it stays on the caller's
            // canvas after draw returns.
            canvas.clipRect(ovalRect.left, 0, ovalRect.right, paintSize);

            centerX = ovalRect.centerX();
            centerY = ovalRect.centerY();

            // Only the far half of the hole's inner wall, at 180 to 360 degrees (the upper half on
            // screen), can be seen; the near half is hidden behind the top face.
            if(holeRadius > 0) {
                holeRect.set(centerX - holeRadius, centerY - holeRadius, centerX + holeRadius, centerY + holeRadius);

                if(heightOffset > 0 && tiltAngle > 0) {
                    float currentAngle = startAngle;

                    // The hole outline moved down by the wall height forms the lower edge of the
                    // inner wall.
                    shadowHoleRect.set(holeRect.left, holeRect.top + heightOffset, holeRect.right, holeRect.bottom + heightOffset);

                    frontMatrix.reset();
                    frontMatrix.postScale(1f, (float) Math.cos(tiltAngle), ovalRect.centerX(), ovalRect.centerY());

                    backMatrix.reset();
                    backMatrix.postScale(1f, (float) Math.cos(tiltAngle), shadowHoleRect.centerX(), shadowHoleRect.centerY());

                    if(fullSliceIndex >= 0) {
                        // Strokes the hole rim, then fills a closed band: the upper arc of the
                        // lower hole ellipse from 180 to 360 degrees, up by the wall height, back
                        // along the upper hole ellipse, then down again.
                        strokePaint.setColor(colors[fullSliceIndex]);
                        path.rewind();
                        tmpPath.rewind();
                        tmpPath.addOval(holeRect, Path.Direction.CW);
                        path.addPath(tmpPath, frontMatrix);
                        canvas.drawPath(path, strokePaint);

                        slicePaint.setColor(shadeColor(colors[fullSliceIndex], shadeFactor));
                        path.rewind();
                        tmpPath.rewind();
                        tmpPath.arcTo(shadowHoleRect, 180, 180);
                        path.addPath(tmpPath, backMatrix);
                        path.rLineTo(0, -heightOffset);
                        tmpPath.rewind();
                        tmpPath.arcTo(holeRect, 360, -180);
                        path.addPath(tmpPath, frontMatrix);
                        path.rLineTo(0, heightOffset);
                        path.close();
                        canvas.drawPath(path, slicePaint);
                    }
                    else {
                        // First pass strokes each slice's arc of the hole rim in its face color;
                        // the second pass draws shaded vertical lines down from each slice's start
                        // point on the rim.
                        for(int i = 0;i < sweepAngles.length;i++) {
                            float currentSweep = sweepAngles[i];

                            strokePaint.setColor(colors[i]);
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.arcTo(holeRect, currentAngle, currentSweep);
                            path.addPath(tmpPath, frontMatrix);
                            canvas.drawPath(path, strokePaint);

                            currentAngle += currentSweep;
                        }

                        currentAngle = startAngle;
                        for(int i = 0;i < sweepAngles.length;i++) {
                            float currentSweep = sweepAngles[i];

                            strokePaint.setColor(shadeColor(colors[i], shadeFactor));
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.moveTo(centerX + (float) Math.cos(DEG_TO_RAD * currentAngle) * holeRadius, centerY + (float) Math.sin(DEG_TO_RAD * currentAngle) * holeRadius);
                            path.addPath(tmpPath, frontMatrix);
                            path.rLineTo(0, heightOffset);

                            canvas.drawPath(path, strokePaint);

                            currentAngle += currentSweep;
                        }

                        currentAngle = startAngle;
                        for(int i = 0;i < sweepAngles.length;i++) {
                            // startAngle may be negative and running sums can pass 360, so the
                            // angle is normalized into [0, 360) before the half tests.
                            while(currentAngle < 0) {
                                currentAngle += 360.0f;
                            }

                            while(currentAngle >= 360.0f) {
                                currentAngle -= 360.0f;
                            }

                            float currentSweep = sweepAngles[i];

                            // A slice starting in the far half fills the wall from its start up to
                            // 360 degrees at most. Starting at 300 with a sweep of 100, it covers
                            // 300 to 360.
                            if(currentAngle >= 180) {
                                slicePaint.setColor(shadeColor(colors[i], shadeFactor));
                                path.rewind();
                                tmpPath.rewind();
                                tmpPath.arcTo(shadowHoleRect, currentAngle, Math.min(currentSweep, 360f - currentAngle));
                                path.addPath(tmpPath, backMatrix);
                                path.rLineTo(0, -heightOffset);
                                tmpPath.rewind();
                                tmpPath.arcTo(holeRect, Math.min(currentAngle + currentSweep, 360f), -Math.min(currentSweep, 360f - currentAngle));
                                path.addPath(tmpPath, frontMatrix);
                                path.rLineTo(0, heightOffset);
                                path.close();
                                canvas.drawPath(path, slicePaint);
                            }

                            // Covers the part of a slice that reaches the far half from below 180,
                            // or that wraps around to it again. Starting at 120 with a sweep of
                            // 100 gives a leftAngle of 40, which fills 180 to 220; the fill is
                            // clamped to 180 degrees.
                            if((currentAngle >= 180 && currentAngle + currentSweep > 180f + 360f) || (currentAngle < 180 &&  currentAngle + currentSweep > 180f)) {
                                float leftAngle;
                                if(currentAngle >= 180) {
                                    leftAngle = currentAngle + currentSweep - 180f - 360f;
                                }
                                else {
                                    leftAngle = currentAngle + currentSweep - 180f;
                                }
                                slicePaint.setColor(shadeColor(colors[i], shadeFactor));
                                path.rewind();
                                tmpPath.rewind();
                                tmpPath.arcTo(shadowHoleRect, 180, Math.min(leftAngle, 180f));
                                path.addPath(tmpPath, backMatrix);
                                path.rLineTo(0, -heightOffset);
                                tmpPath.rewind();
                                tmpPath.arcTo(holeRect, 180f + Math.min(leftAngle, 180f), -Math.min(leftAngle, 180f));
                                path.addPath(tmpPath, frontMatrix);
                                path.rLineTo(0, heightOffset);
                                path.close();
                                canvas.drawPath(path, slicePaint);
                            }

                            currentAngle += currentSweep;
                        }
                    }

                    // Clears everything painted so far inside the lower hole ellipse, such as the
                    // boundary lines drawn across it.
                    path.rewind();
                    tmpPath.rewind();
                    tmpPath.addOval(shadowHoleRect, Path.Direction.CW);
                    path.addPath(tmpPath, backMatrix);
                    canvas.drawPath(path, erasePaint);
                }
            }

            // Only the near half of the outer wall, at 0 to 180 degrees (the lower half on
            // screen), is visible.
            if(heightOffset > 0 && tiltAngle > 0) {
                float currentAngle = startAngle;

                // The top rim shifted down by the wall height forms the bottom rim of the side
                // wall.
                shadowRect.set(ovalRect.left, ovalRect.top + heightOffset, ovalRect.right, ovalRect.bottom + heightOffset);

                frontMatrix.reset();
                frontMatrix.postScale(1f, (float) Math.cos(tiltAngle), ovalRect.centerX(), ovalRect.centerY());

                backMatrix.reset();
                backMatrix.postScale(1f, (float) Math.cos(tiltAngle), shadowRect.centerX(), shadowRect.centerY());

                if(fullSliceIndex >= 0) {
                    strokePaint.setColor(colors[fullSliceIndex]);
                    path.rewind();
                    tmpPath.rewind();
                    tmpPath.arcTo(ovalRect, 0, 180);
                    path.addPath(tmpPath, frontMatrix);
                    canvas.drawPath(path, strokePaint);

                    slicePaint.setColor(shadeColor(colors[fullSliceIndex], shadeFactor));
                    path.rewind();
                    tmpPath.rewind();
                    tmpPath.arcTo(shadowRect, 0, 180);
                    path.addPath(tmpPath, backMatrix);
                    path.rLineTo(0, -heightOffset);
                    tmpPath.rewind();
                    tmpPath.arcTo(ovalRect, 180, -180);
                    path.addPath(tmpPath, frontMatrix);
                    path.rLineTo(0, heightOffset);
                    path.close();
                    canvas.drawPath(path, slicePaint);
                }
                else {
                    // Strokes the top rim only where a slice lies within 0 to 180 degrees. After
                    // the sum passes 360, the wrapped part is drawn from 0; starting at 300 with a
                    // sweep of 100, that is 0 to 40.
                    for(int i = 0;i < sweepAngles.length;i++) {
                        while(currentAngle < 0) {
                            currentAngle += 360.0f;
                        }

                        while(currentAngle >= 360.0f) {
                            currentAngle -= 360.0f;
                        }

                        float currentSweep = sweepAngles[i];

                        if(currentAngle < 180) {
                            strokePaint.setColor(colors[i]);
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.arcTo(ovalRect, currentAngle, Math.min(currentSweep, 180f - currentAngle));
                            path.addPath(tmpPath, frontMatrix);
                            canvas.drawPath(path, strokePaint);
                        }

                        currentAngle += currentSweep;

                        if(currentAngle > 360) {
                            strokePaint.setColor(colors[i]);
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.arcTo(ovalRect, 0, Math.min(currentAngle - 360, 180f));
                            path.addPath(tmpPath, frontMatrix);
                            canvas.drawPath(path, strokePaint);
                        }
                    }

                    // The local copy shadows the field and lets the following loops restart from
                    // the same start angle.
                    float startAngle = currentAngle = this.startAngle;
                    for(int i = 0;i < sweepAngles.length;i++) {
                        while(currentAngle < 0) {
                            currentAngle += 360.0f;
                        }

                        while(currentAngle >= 360.0f) {
                            currentAngle -= 360.0f;
                        }

                        float currentSweep = sweepAngles[i];

                        // Vertical boundary lines are drawn only for slices starting in the
                        // visible near half, running from the top rim down by the wall height.
                        if(currentAngle >= 0 && currentAngle <= 180) {
                            strokePaint.setColor(shadeColor(colors[i], shadeFactor));
                            float startCos = (float) Math.cos(DEG_TO_RAD * currentAngle);
                            float startSin = (float) Math.sin(DEG_TO_RAD * currentAngle);

                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.moveTo(centerX + startCos * radius, centerY + startSin * radius);
                            path.addPath(tmpPath, frontMatrix);
                            path.rLineTo(0, heightOffset);
                            canvas.drawPath(path, strokePaint);
                        }

                        currentAngle += currentSweep;
                    }

                    currentAngle = startAngle;
                    for(int i = 0;i < sweepAngles.length;i++) {
                        while(currentAngle < 0) {
                            currentAngle += 360.0f;
                        }

                        while(currentAngle >= 360.0f) {
                            currentAngle -= 360.0f;
                        }

                        float currentSweep = sweepAngles[i];

                        // Fills each slice's wall band between the bottom rim and the top rim,
                        // clamped to end at 180 degrees.
                        if(currentAngle < 180) {
                            slicePaint.setColor(shadeColor(colors[i], shadeFactor));
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.arcTo(shadowRect, currentAngle, Math.min(currentSweep, 180f - currentAngle));
                            path.addPath(tmpPath, backMatrix);
                            path.rLineTo(0, -heightOffset);
                            tmpPath.rewind();
                            tmpPath.arcTo(ovalRect, Math.min(currentAngle + currentSweep, 180f), -Math.min(currentSweep, 180f - currentAngle));
                            path.addPath(tmpPath, frontMatrix);
                            path.rLineTo(0, heightOffset);
                            path.close();
                            canvas.drawPath(path, slicePaint);
                        }

                        currentAngle += currentSweep;

                        // Handles the part of a slice that wraps past 360 into the next turn's
                        // front half, clamped to 180 degrees.
                        if(currentAngle > 360) {
                            currentAngle -= 360f;

                            slicePaint.setColor(shadeColor(colors[i], shadeFactor));
                            path.rewind();
                            tmpPath.rewind();
                            tmpPath.arcTo(shadowRect, 0, Math.min(currentAngle, 180f));
                            path.addPath(tmpPath, backMatrix);
                            path.rLineTo(0, -heightOffset);
                            tmpPath.rewind();
                            tmpPath.arcTo(ovalRect, Math.min(currentAngle, 180f), -Math.min(currentAngle, 180f));
                            path.addPath(tmpPath, frontMatrix);
                            path.rLineTo(0, heightOffset);
                            path.close();
                            canvas.drawPath(path, slicePaint);
                        }
                    }
                }
            }

            float currentAngle = startAngle;

            canvas.save();
            // The vertical scale by cos(tilt) about the center turns the circle into the top
            // ellipse; save/restore keeps it away from the erase paths below.
            canvas.scale(1f, (float) Math.cos(tiltAngle), centerX, centerY);

            // The outer circle runs clockwise and the hole runs counter-clockwise, so the default
            // winding fill leaves the hole unpainted.
            if(fullSliceIndex >= 0) {
                slicePaint.setColor(colors[fullSliceIndex]);
                path.rewind();
                path.addCircle(centerX, centerY, radius, Path.Direction.CW);

                if(holeRadius > 0) {
                    path.addCircle(centerX, centerY, holeRadius, Path.Direction.CCW);
                }

                canvas.drawPath(path, slicePaint);

                // Highlights repaint the same path with the overlay color on top of the fill.
                if(fullSliceIndex == highlightIndex) {
                    canvas.drawPath(path, highlightPaint);
                }

                if(fullSliceIndex == secondHighlightIndex) {
                    canvas.drawPath(path, secondHighlightPaint);
                }
            }
            else {
                // Draws radial lines along each slice's start edge in the slice color, underneath
                // the fills that follow.
                for(int i = 0;i < sweepAngles.length;i++) {
                    strokePaint.setColor(colors[i]);

                    float currentSweep = sweepAngles[i];

                    float cos = (float)Math.cos(DEG_TO_RAD * currentAngle);
                    float sin = (float)Math.sin(DEG_TO_RAD * currentAngle);

                    canvas.drawLine(centerX + cos * holeRadius, centerY + sin * holeRadius, centerX + cos * radius, centerY + sin * radius, strokePaint);

                    currentAngle += currentSweep;
                }

                currentAngle = startAngle;
                // Each wedge starts on the hole rim (or at the center), follows the outer arc,
                // then returns along the hole arc backwards (or back to the center); arcTo joins
                // the current point to each arc with a straight line.
                for(int i = 0;i < sweepAngles.length;i++) {
                    slicePaint.setColor(colors[i]);

                    float currentSweep = sweepAngles[i];

                    path.rewind();
                    if(holeRadius > 0) {
                        float cos = (float)Math.cos(DEG_TO_RAD * currentAngle);
                        float sin = (float)Math.sin(DEG_TO_RAD * currentAngle);
                        path.moveTo(centerX + holeRadius * cos, centerY + holeRadius * sin);
                    }
                    else {
                        path.moveTo(centerX, centerY);
                    }
                    path.arcTo(ovalRect, currentAngle, currentSweep);
                    currentAngle += currentSweep;
                    if(holeRadius > 0) {
                        path.arcTo(holeRect, currentAngle, -currentSweep);
                    }
                    else {
                        path.lineTo(centerX, centerY);
                    }

                    canvas.drawPath(path, slicePaint);

                    if(i == highlightIndex) {
                        canvas.drawPath(path, highlightPaint);
                    }

                    if(i == secondHighlightIndex) {
                        canvas.drawPath(path, secondHighlightPaint);
                    }
                }
            }

            canvas.restore();

            // Recomputed here because the wall stages are skipped at zero tilt; there,
            // heightOffset is 0 and shadowRect equals ovalRect.
            shadowRect.set(ovalRect.left, ovalRect.top + heightOffset, ovalRect.right, ovalRect.bottom + heightOffset);

            frontMatrix.reset();
            frontMatrix.postScale(1f, (float) Math.cos(tiltAngle), ovalRect.centerX(), ovalRect.centerY());

            backMatrix.reset();
            backMatrix.postScale(1f, (float) Math.cos(tiltAngle), shadowRect.centerX(), shadowRect.centerY());

            // Erases the region below the lower half of the bottom rim: the arc from 0 to 180
            // degrees, then down and right by twice the radius and closed.
            path.rewind();
            tmpPath.rewind();
            tmpPath.arcTo(shadowRect, 0, 180);
            path.addPath(tmpPath, backMatrix);
            path.rLineTo(0, radius * 2);
            path.rLineTo(radius * 2, 0);
            path.close();
            canvas.drawPath(path, erasePaint);

            // Erases the region above the upper half of the top face; together with the side clip,
            // this trims the drawing to the disc's silhouette.
            path.rewind();
            tmpPath.rewind();
            tmpPath.arcTo(ovalRect, 0, -180);
            path.addPath(tmpPath, frontMatrix);
            path.rLineTo(0, -radius * 2);
            path.rLineTo(radius * 2, 0);
            path.close();
            canvas.drawPath(path, erasePaint);
        }
        else {
            // The bitmap is drawn at the origin without scaling, so it only matches when paintSize
            // equals the cached size.
            canvas.drawBitmap(cacheBitmap, cacheMatrix, null);
        }
    }

    /**
     * The tilt is given in radians and clamped to [0, pi/2].
     */
    public void setTiltAngle(float tiltAngle) {
        cacheValid = false;
        this.tiltAngle = Math.min((float)(Math.PI / 2), Math.max(0.0f, tiltAngle));
    }

    /**
     * The array is stored by reference, so later changes to it appear at the next full draw; it
     * needs at least as many entries as there are values.
     */
    public void setColors(int[] colors) {
        cacheValid = false;
        this.colors = colors;
    }

    /**
     * Clamped to [0, 0.95], so a ring always keeps some width.
     */
    public void setHoleRatio(float holeRatio) {
        cacheValid = false;
        this.holeRatio = Math.min(0.95f, Math.max(0.0f, holeRatio));
    }

    /**
     * Does not touch cacheValid: draw already bypasses the cache for any index of 0 or more, even
     * one that matches no slice.
     */
    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    /**
     * Clamped to [0, 1]; 0 removes the walls even when tilted.
     */
    public void setHeightRatio(float heightRatio) {
        cacheValid = false;
        this.heightRatio = Math.min(1.0f, Math.max(0.0f, heightRatio));
    }

    public void setSecondHighlightIndex(int secondHighlightIndex) {
        this.secondHighlightIndex = secondHighlightIndex;
    }

    /**
     * Clamped to [-90, 270] degrees.
     */
    public void setStartAngle(float startAngle) {
        cacheValid = false;
        this.startAngle = Math.min(270.0f, Math.max(-90.0f, startAngle));
    }

    /**
     * A null or empty array is ignored, keeping the previous values and validity. A rejected set
     * leaves the old sweepAngles in place. An all-zero set yields NaN sweeps, since 0 / 0 is NaN,
     * but valid becomes false, so nothing is drawn.
     */
    public void setValues(BigDecimal[] values) {
        if(values != null && values.length > 0) {
            cacheValid = false;
            convertValues(values);
            valid = areValuesValid();
            if(valid) {
                computeTotal();
                valid = total > 0;
                computeAngles();
            }
        }
    }
}
