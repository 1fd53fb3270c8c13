// Stand-in for MPAndroidChart (not served here): common part of the chart's axes, legend and description.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setTextColor(int color) {
    }
}
