/*
 * Holds this week's reading stats as Gson maps them: time spent and pages read as whole numbers,
 * and minutes per page as a double.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class ThisWeek {
    @SerializedName("time_spent")
    private int timeSpent;

    @SerializedName("pages_read")
    private int pagesRead;

    /**
     * A double, so a fractional rate from JSON keeps its decimals; a missing key leaves 0.0.
     */
    @SerializedName("minutes_per_page")
    private double minutesPerPage;

    public ThisWeek() {
    }

    public double getMinutesPerPage() {
        return minutesPerPage;
    }

    public int getPagesRead() {
        return pagesRead;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    @Override
    public String toString() {
        return "ThisWeek{" +
                "timeSpent=" + timeSpent +
                ", pagesRead=" + pagesRead +
                ", minutesPerPage=" + minutesPerPage +
                '}';
    }
}
