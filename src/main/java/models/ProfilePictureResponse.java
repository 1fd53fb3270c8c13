/*
 * Carries the reply to a profile photo request as Gson maps it: photo, status, error and user id.
 * All four fields have getters and setters, so code can also build or patch a reply by hand.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class ProfilePictureResponse {
    @SerializedName("photo")
    private String photo;

    @SerializedName("status")
    private String status;

    @SerializedName("error")
    private String error;

    /**
     * If the JSON lacks user_id, this stays 0, since Gson uses the no-argument constructor and
     * leaves fields for absent keys at their defaults.
     */
    @SerializedName("user_id")
    private int userId;

    public ProfilePictureResponse() {
    }

    public String getError() {
        return error;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto() {
        return photo;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ProfilePictureResponse{" +
                "photo='" + photo + '\'' +
                ", status='" + status + '\'' +
                ", error='" + error + '\'' +
                ", userId=" + userId +
                '}';
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getUserId() {
        return userId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
