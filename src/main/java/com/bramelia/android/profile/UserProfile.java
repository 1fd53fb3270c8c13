package com.bramelia.android.profile;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class UserProfile {

    /**
     * Labels the chart's x axis with the week numbers: the bar at x = i gets weeks.get(i).
     */
    public static class LabelFormatter extends ValueFormatter {
        private final List<String> weeks;

        public LabelFormatter(List<String> weeks) {
            this.weeks = weeks;
        }

        @Override
        public String getFormattedValue(float value) {
            int index = Math.round(value);
            return index >= 0 && index < weeks.size() ? weeks.get(index) : "";
        }
    }
}
