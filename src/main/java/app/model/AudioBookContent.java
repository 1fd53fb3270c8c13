/*
 * Gson model of a fetched response whose "sections" array becomes a list of Chapter objects.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AudioBookContent {

    @SerializedName("sections")
    @Expose
    private List<Chapter> sections;

    public List<Chapter> getSections() {
        return sections;
    }

}
