// Stand-in for MPAndroidChart (not served here): a bar chart view that draws the bars of its data,
// in each data set's colour with heights scaled to the largest value, over the x axis' labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

public class BarChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private BarData data;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Ignored here; in MPAndroidChart it widens the x range by half a bar on each side so the edge
     * bars are not cut off.
     */
    public void setFitBars(boolean enabled) {
    }

    /**
     * Ignored, so no description is drawn, while MPAndroidChart draws the description's text in a
     * corner of the chart.
     */
    public void setDescription(Description description) {
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    /**
     * Redraws at once; in MPAndroidChart this only recomputes ranges and the caller still has to
     * invalidate.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Bars stand one x unit apart, from the smallest x to the largest; each x gets its label below. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                minX = Math.min(minX, set.getEntryForIndex(i).getX());
                maxX = Math.max(maxX, set.getEntryForIndex(i).getX());
                maxY = Math.max(maxY, set.getEntryForIndex(i).getY());
            }
        }
        if (minX > maxX) return;
        float slot = getWidth() / (maxX - minX + 1);
        float base = getHeight() - paint.getFontSpacing();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                float centre = (set.getEntryForIndex(i).getX() - minX + 0.5f) * slot;
                float top = maxY > 0 ? base - base * set.getEntryForIndex(i).getY() / maxY : base;
                canvas.drawRect(centre - data.getBarWidth() * slot / 2, top, centre + data.getBarWidth() * slot / 2, base, paint);
            }
        }
        paint.setColor(xAxis.getTextColor());
        for (float x = minX; x <= maxX; x++) {
            String label = xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getAxisLabel(x, xAxis) : String.valueOf(x);
            canvas.drawText(label, (x - minX + 0.5f) * slot, getHeight() - paint.descent(), paint);
        }
    }
}
