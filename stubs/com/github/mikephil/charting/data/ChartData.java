/* Part of the MPAndroidChart stand-in (see charts/Chart.java): the data sets a chart shows. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public abstract class ChartData<T> {

    private final List<T> dataSets;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public DataSet<?> getDataSetByIndex(int index) {
        return (DataSet<?>) dataSets.get(index);
    }

    public void setDrawValues(boolean enabled) {
        for (int i = 0; i < dataSets.size(); i++) getDataSetByIndex(i).setDrawValues(enabled);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (int i = 0; i < dataSets.size(); i++) getDataSetByIndex(i).setValueFormatter(formatter);
    }

    /**
     * Only an entry whose x and y both equal the highlight's is found, else null; MPAndroidChart
     * takes the entry nearest x.
     */
    public Entry getEntryForHighlight(Highlight highlight) {
        DataSet<?> set = getDataSetByIndex(highlight.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            if (entry.getX() == highlight.getX() && entry.getY() == highlight.getY()) return entry;
        }
        return null;
    }
}
