/*
 * Holds one dated entry of a health report, mapped by Gson from the date, flips and progress keys.
 * The date stays the raw JSON string, and flips has no getter.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class HealthReportItem {

    @SerializedName("date")
    private String date;

    @SerializedName("flips")
    private int flips;

    @SerializedName("progress")
    private int progress;

    public HealthReportItem() {
    }

    public String getDate() {
        return date;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "HealthReportItem{" +
                "date = '" + date + '\'' +
                ",flips = '" + flips + '\'' +
                ",progress = '" + progress + '\'' +
                "}";
    }
}
