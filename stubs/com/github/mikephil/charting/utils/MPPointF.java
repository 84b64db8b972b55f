/* Part of the MPAndroidChart stand-in (see charts/Chart.java): a point, the marker's offset. */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
