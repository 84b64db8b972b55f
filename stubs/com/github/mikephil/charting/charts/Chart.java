/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves:
 * the members the app calls, as a plain renderer. A chart is a View that draws the data given to
 * setData on its canvas, with axis labels, legend and description, and, where touch is enabled,
 * the marker view at the value nearest to the touch.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private MarkerView marker;
    private boolean touchEnabled = true;
    private Highlight highlight;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Marks the values (the first one here) the marker shows; null or empty clears the mark. */
    public void highlightValues(Highlight[] highs) {
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            highlight = getHighlightByTouchPoint(event.getX(), event.getY());
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        drawData(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(10));
        if (legend.isEnabled()) {
            float x = dp(4);
            float y = getHeight() - dp(4);
            for (int i = 0; i < data.getDataSets().size(); i++) {
                DataSet<?> set = data.getDataSetByIndex(i);
                paint.setColor(set.getColor(0));
                canvas.drawRect(x, y - dp(8), x + dp(8), y, paint);
                paint.setColor(legend.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.getLabel(), x + dp(12), y, paint);
                x += dp(24) + paint.measureText(set.getLabel());
            }
        }
        if (description.isEnabled() && !description.getText().isEmpty()) {
            paint.setTextSize(dp(8));
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(4), getHeight() - dp(4), paint);
        }
        Entry entry = highlight == null ? null : data.getEntryForHighlight(highlight);
        if (marker != null && entry != null) {
            marker.refreshContent(entry, highlight);
            float[] position = getMarkerPosition(entry, highlight);
            marker.draw(canvas, position[0], position[1]);
        }
    }

    /** Height at the bottom that the legend takes. */
    protected float legendHeight() {
        return legend.isEnabled() ? dp(16) : 0;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected abstract void drawData(Canvas canvas);

    /** The value nearest to a touch at (x, y), or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** The point, in pixels, where the marker of a highlighted entry goes. */
    protected abstract float[] getMarkerPosition(Entry entry, Highlight highlight);
}
