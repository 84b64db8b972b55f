/* Part of the MPAndroidChart stand-in (see charts/Chart.java): turns a value into label text. */
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
