/*
 * Models one section of an audiobook response. Gson fills title, heading level, chapter id and
 * number from their JSON keys and nests an AudioFile under audio_file. As a Parcelable, it writes
 * and reads these five fields in one fixed order, with the audio file as a nested parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Chapter implements Parcelable {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("heading_level")
    @Expose
    private String headingLevel;
    @SerializedName("audio_file")
    @Expose
    private AudioFile audioFile;
    @SerializedName("chapter_id")
    @Expose
    private String chapterId;
    @SerializedName("chapter_number")
    @Expose
    private String chapterNumber;

    /**
     * The read order must mirror writeToParcel. AudioFile's class loader lets the parcel rebuild
     * the nested object, which comes back null if null was written.
     */
    public Chapter(Parcel in) {
        this.title = in.readString();
        this.headingLevel = in.readString();
        this.audioFile = in.readParcelable(AudioFile.class.getClassLoader());
        this.chapterId = in.readString();
        this.chapterNumber = in.readString();
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getTitle() {
        return title;
    }


    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(headingLevel);
        // Writes the audio file's class name and contents, which readParcelable uses to rebuild
        // it.
        dest.writeParcelable(audioFile, flags);
        dest.writeString(chapterId);
        dest.writeString(chapterNumber);
    }
}
