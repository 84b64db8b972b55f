/* Part of the MPAndroidChart stand-in (see charts/Chart.java): the slices of a pie chart. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    /** A pie's highlight holds the slice's index as x. */
    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        return getDataSetByIndex(0).getEntryForIndex((int) highlight.getX());
    }
}
