/*
 * Holds one chapter's audio file as Gson parses it from the remote_path, path and length keys, and
 * carries it between Android components as a Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AudioFile implements Parcelable {

    @SerializedName("remote_path")
    @Expose
    private String remotePath;
    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("length")
    @Expose
    private String length;

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one order without
     * the other shifts every value into the wrong field.
     */
    public AudioFile(Parcel in) {
        this.remotePath = in.readString();
        this.path = in.readString();
        this.length = in.readString();
    }

    public String getPath() {
        return path;
    }


    public String getRemotePath() {
        return remotePath;
    }


    /**
     * Used by Parcel to rebuild single instances and typed arrays.
     */
    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remotePath);
        dest.writeString(path);
        dest.writeString(length);
    }
}
