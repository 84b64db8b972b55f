/* Part of the MPAndroidChart stand-in (see Chart.java): a slice for each entry around a centre text. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {

    private boolean drawSliceText = true;
    private CharSequence centerText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    private float radius() {
        return Math.max(0, Math.min(getWidth(), getHeight() - legendHeight()) / 2f - dp(8));
    }

    private float centerY() {
        return (getHeight() - legendHeight()) / 2f;
    }

    private float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        return total;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = (PieDataSet) data.getDataSetByIndex(0);
        float total = total(set);
        float cx = getWidth() / 2f;
        float cy = centerY();
        float r = radius();
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(set.getValueTextSize()));
        float angle = 270;
        for (int i = 0; total > 0 && i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = entry.getValue() / total * 360;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            float tx = cx + (float) Math.cos(middle) * r * 0.75f;
            float ty = cy + (float) Math.sin(middle) * r * 0.75f;
            paint.setColor(Color.WHITE);
            if (sweep > 0 && drawSliceText) canvas.drawText(entry.getLabel(), tx, ty, paint);
            if (sweep > 0 && set.isDrawValuesEnabled()) {
                canvas.drawText(set.getValueFormatter().getFormattedValue(entry.getValue()), tx, ty + dp(12), paint);
            }
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        // Only the white hole at half the radius is drawn here; MPAndroidChart also draws a
        // translucent ring out to 55% of the radius around its hole.
        canvas.drawCircle(cx, cy, r / 2, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(dp(12));
        String[] lines = centerText.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], cx, cy + (i - (lines.length - 1) / 2f) * dp(14) + dp(4), paint);
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = (PieDataSet) data.getDataSetByIndex(0);
        float dx = x - getWidth() / 2f;
        float dy = y - centerY();
        float total = total(set);
        if (total <= 0 || Math.hypot(dx, dy) > radius()) return null;
        // degrees clockwise from the top, where the first slice starts
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        float start = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360;
            if (angle < start + sweep) return new Highlight(i, set.getEntryForIndex(i).getValue(), 0);
            start += sweep;
        }
        return null;
    }

    @Override
    protected float[] getMarkerPosition(Entry entry, Highlight highlight) {
        PieDataSet set = (PieDataSet) data.getDataSetByIndex(0);
        float total = total(set);
        float start = 0;
        for (int i = 0; i < (int) highlight.getX(); i++) start += set.getEntryForIndex(i).getValue() / total * 360;
        double middle = Math.toRadians(270 + start + entry.getY() / total * 180);
        return new float[]{getWidth() / 2f + (float) Math.cos(middle) * radius() * 0.75f,
                centerY() + (float) Math.sin(middle) * radius() * 0.75f};
    }
}
