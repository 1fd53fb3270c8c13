/*
 * A Room entity for one chapter row that can also be passed in a Parcel. The Parcel constructor
 * reads the column fields in exactly the order writeToParcel writes them, then calls fillDerived.
 * fillDerived copies column values into the ignored alias fields. Those copies are taken at that
 * moment, so changing a column field later leaves its alias stale until fillDerived runs again.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;

/**
 * One audiobook chapter, a row of tAudioBooks (read and written by AudioBookDaoImpl). The ignored
 * fields are filled from the columns by fillDerived wherever a row is read.
 */
@Entity(tableName = "tAudioBooks")
public class AudioBook implements Parcelable {
    /**
     * Zero on a new object; Room's autoGenerate treats 0 as unset, so SQLite assigns the key on
     * insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "audiobookPrimaryKey")
    public int primaryKey;

    @ColumnInfo(name = "audiobookID")
    public String audioBookId;

    @ColumnInfo(name = "s_chaptitle")
    public String chapterTitle;

    @ColumnInfo(name = "s_remotepath")
    public String remotePath;

    @ColumnInfo(name = "s_audiopath")
    public String audioPath;

    @ColumnInfo(name = "s_currentposition")
    public int currentPosition;

    @ColumnInfo(name = "s_totalduration")
    public int totalDuration;

    /**
     * Stored in a TEXT column of tAudioBooks, so the list must be converted to and from text to be
     * stored.
     */
    @ColumnInfo(name = "s_bookmarkposition")
    public ArrayList<Integer> bookmarkPosition;

    @ColumnInfo(name = "s_totalSubscription")
    public long totalSubscription;

    @ColumnInfo(name = "s_chapid")
    public String chapterId;

    /**
     * The chapter's file name on disk: the last path segment of audioPath.
     */
    @Ignore
    public String fileName;

    /**
     * A copy of currentPosition, as total is of totalDuration, taken when fillDerived runs.
     */
    @Ignore
    public int progress;

    @Ignore
    public int total;

    /**
     * Where playback resumes, in ms.
     */
    @Ignore
    public int fullLength;

    /**
     * The primary key, which updatePosition takes.
     */
    @Ignore
    public int chapterID;

    public AudioBook() {
    }

    /**
     * Leaves primaryKey at 0 and does not call fillDerived, so every ignored field stays null or 0
     * until fillDerived is called.
     */
    public AudioBook(String audioBookId, String chapterTitle, String remotePath, String audioPath, int currentPosition,
                     int totalDuration, ArrayList<Integer> bookmarkPosition, long totalSubscription, String chapterId) {
        this.audioBookId = audioBookId;
        this.chapterTitle = chapterTitle;
        this.remotePath = remotePath;
        this.audioPath = audioPath;
        this.currentPosition = currentPosition;
        this.totalDuration = totalDuration;
        this.bookmarkPosition = bookmarkPosition;
        this.totalSubscription = totalSubscription;
        this.chapterId = chapterId;
    }

    protected AudioBook(Parcel in) {
        // Must match writeToParcel field for field; a field added to one method but not the other
        // shifts every later read.
        primaryKey = in.readInt();
        audioBookId = in.readString();
        chapterTitle = in.readString();
        remotePath = in.readString();
        audioPath = in.readString();
        currentPosition = in.readInt();
        totalDuration = in.readInt();
        // A null list written by writeList comes back as null, not as an empty list.
        bookmarkPosition = in.readArrayList(Integer.class.getClassLoader());
        totalSubscription = in.readLong();
        chapterId = in.readString();
        // The ignored fields are never parcelled, so they are rebuilt here from the columns just
        // read.
        fillDerived();
    }

    public void fillDerived() {
        // Example: audioPath "/files/audio/Title/ch1.mp3" gives fileName "ch1.mp3"; a null path
        // gives a null fileName.
        fileName = audioPath == null ? null : Uri.parse(audioPath).getLastPathSegment();
        progress = currentPosition;
        total = totalDuration;
        fullLength = currentPosition;
        // Copies the key as it is now, so a chapter filled before its insert keeps chapterID 0.
        chapterID = primaryKey;
    }

    public String getChapterName() {
        return chapterTitle;
    }

    public String getAudioPath() {
        return audioPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(primaryKey);
        dest.writeString(audioBookId);
        dest.writeString(chapterTitle);
        dest.writeString(remotePath);
        dest.writeString(audioPath);
        dest.writeInt(currentPosition);
        dest.writeInt(totalDuration);
        dest.writeList(bookmarkPosition);
        dest.writeLong(totalSubscription);
        dest.writeString(chapterId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioBook> CREATOR = new Creator<AudioBook>() {
        @Override
        public AudioBook createFromParcel(Parcel in) {
            return new AudioBook(in);
        }

        @Override
        public AudioBook[] newArray(int size) {
            return new AudioBook[size];
        }
    };
}
