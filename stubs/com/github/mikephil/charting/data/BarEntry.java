/* Part of the MPAndroidChart stand-in (see charts/Chart.java): a stacked bar; y is the stack's sum. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        yVals = vals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) sum += val;
        return sum;
    }
}
