/* Part of the MPAndroidChart stand-in (see charts/Chart.java): the data sets' colours and labels below the chart. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
