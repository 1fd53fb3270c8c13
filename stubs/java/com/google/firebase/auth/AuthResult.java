// Stand-in for firebase-auth (not served here): result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
}
