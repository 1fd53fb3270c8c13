/*
 * Holds one book's catalog data and local file locations, built either from values passed in
 * directly or from a server JSON object. The JSON constructor needs "book_id" and "title". Every
 * other field falls back to a default when its key is missing or has the wrong type: "" or false,
 * "N" for share, and null for libId. It also derives where the book file and cover live under the
 * external data directory. Two items are equal when their book ids match ignoring case. The type
 * checks such as isAudio and isPdf compare the stored epubType string.
 */
package com.bramelia.android.booklist.Models;

import android.content.Context;
import android.util.Log;

import app.util.FileUtils;
import app.util.PreferenceUtils;

import com.bramelia.android.login.Models.Account;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BooklistItem implements Serializable {
    private final String bookId;
    private final String title;
    private String epubType;
    private String language;
    private String author;
    private String publisher;
    private String isbn;
    private String synopsis;
    private String coverImg;
    private String categoryId;
    private String borrowedFrom;
    private String borrowedTo;
    private String beaconId;
    private String libId;
    private String previewData;
    private String pocketData;
    private String share;
    private boolean isSubscription;
    private boolean isPocket;
    private boolean isPreview;
    private boolean owned;
    /**
     * Absolute paths set once by a constructor; the JSON constructor leaves them null if building
     * the path throws.
     */
    private String bookFilePath;
    private String coverFilePath;
    private String s3Cover;



    /**
     * Copies every argument as given without defaults; libId has no parameter here, so it stays
     * null.
     */
    public BooklistItem(String bookId, String title, String author, String publisher, String isbn,
                        String synopsis, String coverImg, String s3Cover,
                        String categoryId, String beaconId, String borrowedFrom, String borrowedTo,
                        String epubType, String language, String share, String bookFilePath, String coverFilePath,
                        boolean isSubscription, boolean owned,
                        String previewData, boolean isPreview, String pocketData, boolean isPocket) {
        this.bookId = bookId;
        this.title = title;
        this.author = author;
        this.publisher = publisher;
        this.isbn = isbn;
        this.synopsis = synopsis;
        this.coverImg = coverImg;
        setS3Cover(s3Cover);
        this.categoryId = categoryId;
        this.beaconId = beaconId;
        this.borrowedFrom = borrowedFrom;
        this.borrowedTo = borrowedTo;
        setEpubType(epubType);
        setLanguage(language);
        this.share = share;
        this.bookFilePath = bookFilePath;
        this.coverFilePath = coverFilePath;
        this.isSubscription = isSubscription;
        this.owned = owned;
        this.previewData = previewData;
        this.isPreview = isPreview;
        this.pocketData = pocketData;
        this.isPocket = isPocket;
    }

    public void setS3Cover(String s3Cover) {
        this.s3Cover = s3Cover;
    }

    public String getBorrowedTo() {
        return borrowedTo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Wraps whatever path the constructor stored; the file need not exist yet.
     */
    public File getCoverFile() {
        return new File(coverFilePath);
    }

    public String getS3Cover() {
        return s3Cover;
    }

    @Override
    public boolean equals(Object object) {
        // Matching ignores case, so ids "AB12" and "ab12" are equal; any other type falls back to
        // Object's identity check.
        if (object instanceof BooklistItem)
            return ((BooklistItem) object).getBookId().equalsIgnoreCase(getBookId());
        else
            return super.equals(object);
    }

    /**
     * Items equal by book ID, ignoring case, hash alike, so sets and map keys find them.
     */
    @Override
    public int hashCode() {
        // Locale.ROOT keeps the lowercasing the same on every device locale, matching
        // equalsIgnoreCase's locale-free comparison.
        return getBookId().toLowerCase(Locale.ROOT).hashCode();
    }

    public String getEpubType() {    return epubType;}

    public File getBookFile() {
        return new File(bookFilePath);
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isPocket() { return isPocket; }

    public boolean isPreview() { return isPreview; }

    public String getIsbn() {    return isbn;      }

    public String getLibId() {
        return libId;
    }

    public String getPocketData() {    return pocketData;  }

    public String getPreviewData() {    return previewData; }

    public String getPublisher() {    return publisher;  }

    public String getSynopsis() {    return synopsis;}

    public String getTitle() {
        return title;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    /**
     * A null type counts as audio, and "audio" is written back, so getEpubType returns "audio"
     * afterwards.
     */
    public boolean isAudio() {
        String mEpubType = getEpubType();
        if (mEpubType == null) {
            setEpubType("audio");
            return true;
        } else
            return mEpubType.equalsIgnoreCase("audio");
    }

    public String toString() {
        return getTitle();
    }

    public boolean isDigimag() {
        // Case-insensitive, so "DIGIMAG" and "digimag" both count.
        return getEpubType().equalsIgnoreCase("digimag");
    }

    public boolean isSiteLoad() {
        // Case-sensitive, unlike the epub type checks: "SiteLoad" does not match.
        return getCategoryId().equals("siteload");
    }

    public boolean isPdf() {
        return getEpubType().equalsIgnoreCase("pdf");
    }

    public boolean isShared() {
        // "Y" or "y" means shared; the JSON constructor stores "N" when the key is absent, which
        // reads as not shared.
        return share.equalsIgnoreCase("Y");
    }

    public String readBookKey(Context context, Account account) {
        // Passes the book id and the username joined directly to the book id, e.g. user "alice"
        // and book "B7" give "aliceB7".
        return PreferenceUtils.getString(context, getBookId(), account.username + getBookId());
    }

    public void setEpubType(String epubType) {
        this.epubType = epubType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Only book_id and title are read outside a try, so a missing one throws JSONException out of
     * the constructor and no item is made.
     */
    public BooklistItem(Context context, Account account, JSONObject book) throws JSONException {
        bookId = book.getString("book_id");
        title = book.getString("title");

        // Each optional key gets its own try, so one absent or mistyped key only resets that field
        // and the rest still load.
        try {
            author = book.getString("a_name");
        } catch (Exception e) {
            author = "";
        }

        try {
            publisher = book.getString("p_name");
        } catch (Exception e) {
            publisher = "";
        }

        try {
            isbn = book.getString("isbn");
        } catch (Exception e) {
            isbn = "";
        }

        try {
            synopsis = book.getString("synopsis");
        } catch (Exception e) {
            synopsis = "";
        }

        try {
            coverImg = book.getString("cover_img");
        } catch (Exception e) {
            coverImg = "";
        }

        try {
            isSubscription = book.getBoolean("is_subscription");
        } catch (Exception e) {
            isSubscription = false;
        }

        try {
            owned = book.getBoolean("is_owned");
        } catch (Exception e) {
            owned = false;
        }

        try {
            setS3Cover(book.getString("s3_cover"));
        } catch (Exception e) {
           setS3Cover("");
        }

        try {
            categoryId = book.getString("category_id");
        } catch (Exception e) {
            categoryId = "";
        }

        try {
            beaconId = book.getString("beacon_id");
        } catch (Exception e) {
            beaconId = "";
        }

        try {
            borrowedFrom = book.getString("borrowed_from");
        } catch (Exception e) {
            borrowedFrom = "";
        }

        try {
            borrowedTo = book.getString("borrowed_to");
        } catch (Exception e) {
            borrowedTo = "";
        }

        try {
            setEpubType(book.getString("epub_type"));
        } catch (Exception e) {
            setEpubType("");
        }

        try {
            setLanguage(book.getString("language"));
        } catch (Exception e) {
            setLanguage("");
        }

        try {
            // "N" default makes isShared false for books without a share flag.
            share = book.getString("share");
        } catch (Exception e) {
            share = "N";
        }

        try {
            // Unlike the others, no fallback is set, so libId remains null when "lib_id" is
            // missing.
            libId = book.getString("lib_id");
        } catch (Exception e) {
        }

        try {
            // Path is <external data dir>/md5(username)/md5(bookId), so each account has its own
            // folder with a hashed file name; on failure it logs and the path stays null.
            bookFilePath =
                    new File(FileUtils.getExternalDataDir(context).getAbsolutePath() + File.separator + FileUtils.md5(account.username)
                            , FileUtils.md5(getBookId())).getAbsolutePath();
        } catch (Exception e) {
            Log.d("BooklistItem (bookfile)", e.getLocalizedMessage());
        }

        try {
            // Cover path uses the raw book id directly under the external data dir, outside the
            // per-user folder, so accounts share a cover location.
            coverFilePath =
                    new File(FileUtils.getExternalDataDir(context)
                            , getBookId()).getAbsolutePath();
        } catch (Exception e) {
            Log.d("BooklistItem(cover)", e.getLocalizedMessage());
        }

        try {
            isPreview = book.getBoolean("is_preview");
        } catch (Exception e) {
            isPreview = false;
        }

        try {
            previewData = book.getString("preview_data");
        } catch (Exception e) {
            previewData = "";
        }

        try {
            isPocket = book.getBoolean("is_pocket");
        } catch (Exception e) {
            isPocket = false;
        }

        try {
            pocketData = book.getString("pocket_data");
        } catch (Exception e) {
            pocketData = "";
        }

    }
}
