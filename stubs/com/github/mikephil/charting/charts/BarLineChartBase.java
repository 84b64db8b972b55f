/*
 * Part of the MPAndroidChart stand-in (see Chart.java): a chart with an x axis and two y axes,
 * which share one scale here. It draws the grid and the axis labels; subclasses draw the data
 * through px and py, which map values to pixels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = false;
    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This renderer never zooms. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This renderer never zooms. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** The extent of the data: {xMin, xMax, yMin, yMax}. */
    protected abstract float[] getDataRange();

    protected abstract void drawValues(Canvas canvas);

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float[] range = getDataRange();
        xMin = xAxis.getAxisMinimum(range[0]);
        xMax = Math.max(xAxis.getAxisMaximum(range[1]), xMin + 1);
        // The right axis's own minimum and maximum are never read, where MPAndroidChart scales
        // each y axis on its own.
        yMin = axisLeft.getAxisMinimum(Math.min(0, range[2]));
        yMax = axisLeft.getAxisMaximum(range[3] + (range[3] - yMin) * 0.1f);
        if (yMax <= yMin) yMax = yMin + 1;

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(10));
        List<Float> yLabels = labels(yMin, yMax);
        float labelWidth = 0;
        for (float y : yLabels) {
            labelWidth = Math.max(labelWidth, paint.measureText(axisLeft.getValueFormatter().getFormattedValue(y)));
        }
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        // Every position other than BOTTOM draws the labels above the content, where
        // MPAndroidChart puts BOTH_SIDED labels on both edges and INSIDE ones within it.
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float pad = dp(8);
        content.set(pad + (leftLabels ? labelWidth + pad : 0),
                pad + (xLabels && !xBottom ? dp(14) : 0),
                getWidth() - pad - (rightLabels ? labelWidth + pad : 0),
                getHeight() - pad - legendHeight() - (xLabels && xBottom ? dp(14) : 0));

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStrokeWidth(1);
        for (float y : yLabels) {
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, py(y), content.right, py(y), paint);
            }
            if (leftLabels) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(y), content.left - pad / 2, py(y) + dp(4), paint);
            }
            if (rightLabels) {
                paint.setColor(axisRight.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getFormattedValue(y), content.right + pad / 2, py(y) + dp(4), paint);
            }
        }
        for (float x : labels(xMin, xMax)) {
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
            }
            if (xLabels) {
                paint.setColor(xAxis.getTextColor());
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(x), px(x),
                        xBottom ? content.bottom + dp(12) : content.top - dp(4), paint);
            }
        }
        paint.setColor(Color.GRAY);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        canvas.save();
        canvas.clipRect(content.left - dp(8), content.top - dp(16), content.right + dp(8), content.bottom);
        drawValues(canvas);
        canvas.restore();
    }

    /** About six labels at round steps (1, 2 or 5 times a power of ten) between min and max. */
    private static List<Float> labels(float min, float max) {
        double raw = (max - min) / 6;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double step = magnitude * (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10);
        List<Float> labels = new ArrayList<>();
        for (double value = Math.ceil(min / step) * step; value <= max + step * 1e-6; value += step) {
            labels.add((float) value);
        }
        return labels;
    }
}
