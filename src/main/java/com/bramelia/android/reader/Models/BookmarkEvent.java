/*
 * Record of one bookmark change for a book and user, stamped with the device time when built; the
 * no-argument constructor and getter/setter pairs let Firestore map it to and from a document, and
 * the annotated server time field is filled in by Firestore on write.
 */
package com.bramelia.android.reader.Models;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

class BookmarkEvent {
    private String app;
    private String book_id;
    private Timestamp event_timestamp;
    /**
     * Left null here so Firestore replaces it with the server's time when the document is written;
     * a value set beforehand is written as it is.
     */
    @ServerTimestamp
    private Timestamp server_timestatmp;
    private String user_id;
    private Bookmark bookmark;

    /**
     * Needed by Firestore's object mapping, which creates the instance first and then fills it
     * through the setters.
     */
    public BookmarkEvent() {
    }

    public String getApp() {
        return app;
    }

    public String getBook_id() {
        return book_id;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public Timestamp getEvent_timestamp() {
        return event_timestamp;
    }

    public Timestamp getServer_timestatmp() {
        return server_timestatmp;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public void setBookmark(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    public void setEvent_timestamp(Timestamp event_timestamp) {
        this.event_timestamp = event_timestamp;
    }

    public void setServer_timestatmp(Timestamp server_timestatmp) {
        this.server_timestatmp = server_timestatmp;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public String toString() {
        return "BookmarkEvent{" +
                "app='" + app + '\'' +
                ", book_id='" + book_id + '\'' +
                ", event_timestamp=" + event_timestamp +
                ", server_timestatmp=" + server_timestatmp +
                ", user_id='" + user_id + '\'' +
                ", bookmark=" + bookmark +
                '}';
    }

    /**
     * Package-private; event_timestamp takes the device clock at construction, not the moment the
     * event is uploaded.
     */
    BookmarkEvent(String app, String book_id, String user_id, Bookmark bookmark) {
        this.app = app;
        this.book_id = book_id;
        this.event_timestamp = new Timestamp(new Date());
        this.user_id = user_id;
        this.bookmark = bookmark;
    }
}
