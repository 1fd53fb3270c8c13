/*
 * Holds a username, token and display name, set only by the constructor, with no accessors.
 */
package com.bramelia.android.login.Models;

public class AuthSession {
    private String username;
    private String token;
    private String displayName;

    public AuthSession(final String username, String token, String displayName) {
        this.token = token;
        this.username = username;
        this.displayName = displayName;
    }
}
