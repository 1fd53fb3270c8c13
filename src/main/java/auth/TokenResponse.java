/*
 * Carries the token string that Gson reads from the JSON field named token.
 */
package auth;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
