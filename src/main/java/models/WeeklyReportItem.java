/*
 * Holds one week's progress, mapped by Gson from the week_no and progress keys, with getters for
 * both and a toString that prints them.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class WeeklyReportItem {

    @SerializedName("week_no")
    private int weekNo;

    @SerializedName("progress")
    private int progress;

    public WeeklyReportItem() {
    }

    public int getProgress() {
        return progress;
    }

    public int getWeekNo() {
        return weekNo;
    }

    @Override
    public String toString() {
        return "WeeklyReportItem{" +
                "weekNo=" + weekNo +
                ", progress=" + progress +
                '}';
    }
}
