/*
 * Holds one book's reading progress as Gson maps it from the JSON keys named in each annotation.
 * No setters exist, so only deserialization fills it, and only the image, percentage and title are
 * exposed.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class BookProgressItem {

    @SerializedName("img")
    private String img;

    @SerializedName("author")
    private String author;

    /**
     * Stored as a double, so a fractional JSON number keeps its decimals.
     */
    @SerializedName("percentage")
    private double percentage;

    @SerializedName("isbn")
    private String isbn;

    @SerializedName("format")
    private String format;

    @SerializedName("publisher")
    private String publisher;

    /**
     * Fills from the snake_case key book_id by reflection, so renaming the field is harmless but
     * changing the annotation value breaks the mapping; a missing key leaves 0.
     */
    @SerializedName("book_id")
    private int bookId;

    @SerializedName("completed")
    private int completed;

    @SerializedName("total_pages")
    private int totalPages;

    @SerializedName("title")
    private String title;

    @SerializedName("permalink")
    private String permalink;

    public BookProgressItem() {
    }

    public String getImg() {
        return img;
    }

    public double getPercentage() {
        return percentage;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Labels each value with its JSON key name and quotes every value, numbers included.
     */
    @Override
    public String toString() {
        return "BookProgressItem{" +
                "img = '" + img + '\'' +
                ",author = '" + author + '\'' +
                ",percentage = '" + percentage + '\'' +
                ",isbn = '" + isbn + '\'' +
                ",format = '" + format + '\'' +
                ",publisher = '" + publisher + '\'' +
                ",book_id = '" + bookId + '\'' +
                ",completed = '" + completed + '\'' +
                ",total_pages = '" + totalPages + '\'' +
                ",title = '" + title + '\'' +
                ",permalink = '" + permalink + '\'' +
                "}";
    }
}
