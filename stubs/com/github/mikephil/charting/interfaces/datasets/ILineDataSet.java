/* Part of the MPAndroidChart stand-in (see charts/Chart.java): the type LineData holds. */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
