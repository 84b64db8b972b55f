/* Part of the MPAndroidChart stand-in (see charts/Chart.java): the bar sets of a bar chart. */
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
