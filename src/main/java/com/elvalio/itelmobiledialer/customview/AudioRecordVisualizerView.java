/*
 * Draws a red, symmetric decaying wave centred horizontally, whose height follows the value passed
 * to setFactor. The sample curve is built once at construction. Each setFactor call stores the
 * negated value and invalidates the view. onDraw then scales the samples by that value, mirrors
 * them around the centre and joins them into one path across the vertical middle of the view. A
 * factor of zero draws a flat line instead.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class AudioRecordVisualizerView extends View {
    Paint paint;
    ArrayList<Double> samples = new ArrayList();
    /**
     * Stored negated by setFactor because the canvas y axis points down; zero selects the
     * flat-line drawing.
     */
    int factor = 0;

    public AudioRecordVisualizerView(Context context) {
        super(context);
        initWaveform();
    }

    public AudioRecordVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWaveform();
    }

    public AudioRecordVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWaveform();
    }

    // Precomputes a damped cosine curve used as the waveform shape
    private void initWaveform() {
        // Samples d from 0 up to just below 6 in steps of 0.025, roughly 240 values; the first is
        // exactly 1, so the peak sits at the centre with height equal to the factor.
        double d = 0.0d;
        while (true) {
            if (d >= 6.0d) {
                break;
            }
            this.samples.add(Double.valueOf(Math.exp(-d) * Math.cos(12.566370614359172d * d)));
            d += 0.025d;
        }
        this.paint = new Paint();
        this.paint.setColor(Color.RED);
        this.paint.setStrokeWidth(3.0f);
        this.paint.setStyle(Paint.Style.STROKE);
    }

    public void setFactor(int factor) {
        this.factor = -factor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.factor == 0) {
            Path line = new Path();
            line.lineTo(getMeasuredWidth() - 1, 0.0f);
            canvas.translate(0.0f, ((float) getMeasuredHeight()) / 2.0f);
            canvas.drawPath(line, this.paint);
            return;
        }
        ArrayList<Point> points = new ArrayList();
        // Worked example: a width of 1080 and 240 samples put the mirrored half at x 300 to 539
        // and the curve itself at 540 to 779, one pixel per sample.
        double xpos = 0.0d + ((double) (getMeasuredWidth() / 2));
        double xpos2 = xpos - (this.samples.size() * 1);
        // Mirrored half first, then the curve itself
        for (int i = this.samples.size() - 1; i >= 0; i--) {
            Double d = this.samples.get(i);
            points.add(new Point(xpos2, ((double) this.factor) * d.doubleValue()));
            xpos2 += 1.0d;
        }
        for (int i = 0; i < this.samples.size(); i++) {
            Double d = this.samples.get(i);
            points.add(new Point(xpos2, d.doubleValue() * ((double) this.factor)));
            xpos2 += 1.0d;
        }
        Path path = new Path();
        // The path starts at the left edge on the centreline. Each segment uses its own start
        // point as control, so consecutive integer-truncated points are joined by straight pieces.
        path.quadTo(0.0f, 0.0f, (float) ((int) points.get(0).x), (float) ((int) points.get(0).y));
        for (int count = 0; count < points.size() - 1; count++) {
            path.quadTo((float) ((int) points.get(count).x), (float) ((int) points.get(count).y), (float) ((int) points.get(count + 1).x), (float) ((int) points.get(count + 1).y));
        }
        // Extends the wave horizontally from its last point to the right edge.
        path.quadTo((float) ((int) points.get(points.size() - 1).x), (float) ((int) points.get(points.size() - 1).y), (float) (getMeasuredWidth() - 1), (float) ((int) points.get(points.size() - 1).y));
        canvas.translate(0.0f, ((float) getMeasuredHeight()) / 2.0f);
        canvas.drawPath(path, this.paint);
    }

    final class Point {
        double x;
        double y;

        Point(double mx, double my) {
            this.x = mx;
            this.y = my;
        }
    }
}
