/*
 * Holds a user's profile as Gson maps it from one JSON object: identity fields, page-read counters
 * for today, the month and lifetime, a badge, this week's stats, and lists of reviews, book
 * progress, weekly and health reports. Gson builds each list's elements as the model class named
 * in the field's generic type. Every field has a getter and a setter. lastRefresh has no
 * annotation, so it stays null unless the JSON has a key spelled lastRefresh or setLastRefresh is
 * called.
 */
package models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class ProfileResponse {
    /**
     * Counters stay 0 when their keys are missing from the JSON, because Gson keeps the defaults
     * of fields it finds no key for.
     */
    @SerializedName("today_page_reads")
    private int todayPageReads;

    @SerializedName("reviews")
    private List<ReviewsItem> reviews;

    @SerializedName("lifetime_page_reads")
    private int lifetimePageReads;

    @SerializedName("book_progress")
    private List<BookProgressItem> bookProgress;

    @SerializedName("photo")
    private String photo;

    @SerializedName("weekly_report")
    private List<WeeklyReportItem> weeklyReport;

    @SerializedName("health_report")
    private List<HealthReportItem> healthReport;

    @SerializedName("badge")
    private Badge badge;

    @SerializedName("id")
    private int id;

    @SerializedName("fullname")
    private String fullname;

    @SerializedName("email")
    private String email;

    @SerializedName("username")
    private String username;

    @SerializedName("month_page_reads")
    private int monthPageReads;

    @SerializedName("this_week")
    private ThisWeek thisWeek;

    /**
     * Unannotated, so Gson would read it only from a key named exactly lastRefresh, using Gson's
     * default date parsing.
     */
    private Date lastRefresh;

    public ProfileResponse() {
    }

    /**
     * Takes a raw List, so the compiler does not check element types. The caller must pass
     * BookProgressItem elements, or reads through getBookProgress fail with ClassCastException.
     */
    public void setBookProgress(List bookProgress) {
        this.bookProgress = bookProgress;
    }

    public void setLifetimePageReads(int lifetimePageReads) {
        this.lifetimePageReads = lifetimePageReads;
    }

    /**
     * Raw List as well: the elements must be ReviewsItem for getReviews to be read safely.
     */
    public void setReviews(List reviews) {
        this.reviews = reviews;
    }

    public void setTodayPageReads(int todayPageReads) {
        this.todayPageReads = todayPageReads;
    }

    public List<HealthReportItem> getHealthReport() {
        return healthReport;
    }

    public int getId() {
        return id;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public int getLifetimePageReads() {
        return lifetimePageReads;
    }

    public int getMonthPageReads() {
        return monthPageReads;
    }

    public String getPhoto() {
        return photo;
    }

    public List<ReviewsItem> getReviews() {
        return reviews;
    }

    public ThisWeek getThisWeek() {
        return thisWeek;
    }

    public int getTodayPageReads() {
        return todayPageReads;
    }

    public String getUsername() {
        return username;
    }

    public List<WeeklyReportItem> getWeeklyReport() {
        return weeklyReport;
    }


    /**
     * Calls toString on each nested object and list in turn, so the output contains every review,
     * progress, report item, the badge and this week's stats.
     */
    @Override
    public String toString() {
        return "ProfileResponse{" +
                "todayPageReads=" + todayPageReads +
                ", reviews=" + reviews +
                ", lifetimePageReads=" + lifetimePageReads +
                ", bookProgress=" + bookProgress +
                ", photo='" + photo + '\'' +
                ", weeklyReport=" + weeklyReport +
                ", healthReport=" + healthReport +
                ", badge=" + badge +
                ", id=" + id +
                ", fullname='" + fullname + '\'' +
                ", email='" + email + '\'' +
                ", username='" + username + '\'' +
                ", monthPageReads=" + monthPageReads +
                ", thisWeek=" + thisWeek +
                ", lastRefresh=" + lastRefresh +
                '}';
    }

    public Badge getBadge() {
        return badge;
    }

    public List<BookProgressItem> getBookProgress() {
        return bookProgress;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * Raw List: the elements must be WeeklyReportItem to match getWeeklyReport.
     */
    public void setWeeklyReport(List weeklyReport) {
        this.weeklyReport = weeklyReport;
    }

    public void setBadge(Badge badge) {
        this.badge = badge;
    }

    /**
     * Raw List: the elements must be HealthReportItem to match getHealthReport.
     */
    public void setHealthReport(List healthReport) {
        this.healthReport = healthReport;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setMonthPageReads(int monthPageReads) {
        this.monthPageReads = monthPageReads;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastRefresh(Date lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public void setThisWeek(ThisWeek thisWeek) {
        this.thisWeek = thisWeek;
    }
}
