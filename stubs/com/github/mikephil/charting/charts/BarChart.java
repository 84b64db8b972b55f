/* Part of the MPAndroidChart stand-in (see Chart.java): a bar for each entry, stacked by its values. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class BarChart extends BarLineChartBase<BarData> {

    /** Width of a bar in x units. */
    private static final float BAR_WIDTH = 0.85f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] getDataRange() {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE, 0, 0};
        for (BarDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                range[0] = Math.min(range[0], entry.getX() - 0.5f);
                range[1] = Math.max(range[1], entry.getX() + 0.5f);
                range[2] = Math.min(range[2], entry.getY());
                range[3] = Math.max(range[3], entry.getY());
            }
        }
        return range[0] > range[1] ? new float[]{0, 1, 0, 1} : range;
    }

    @Override
    protected void drawValues(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                float left = px(entry.getX() - BAR_WIDTH / 2);
                float right = px(entry.getX() + BAR_WIDTH / 2);
                float bottom = 0;
                // One running sum takes every stack value, negatives included, where
                // MPAndroidChart stacks negative values below zero apart from the positive ones.
                for (int k = 0; k < entry.getYVals().length; k++) {
                    float top = bottom + entry.getYVals()[k];
                    paint.setColor(set.getColor(k));
                    canvas.drawRect(left, py(top), right, py(bottom), paint);
                    bottom = top;
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(dp(set.getValueTextSize()));
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(set.getValueFormatter().getFormattedValue(entry.getY()),
                            px(entry.getX()), py(entry.getY()) - dp(2), paint);
                }
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // A touch picks a bar only within its half width, and the first matching data set wins;
        // MPAndroidChart picks the nearest entry instead.
        for (int i = 0; i < data.getDataSets().size(); i++) {
            BarDataSet set = data.getDataSets().get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                if (Math.abs(px(entry.getX()) - x) <= (px(BAR_WIDTH) - px(0)) / 2) {
                    return new Highlight(entry.getX(), entry.getY(), i);
                }
            }
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Entry entry, Highlight highlight) {
        return new float[]{px(entry.getX()), py(entry.getY())};
    }
}
