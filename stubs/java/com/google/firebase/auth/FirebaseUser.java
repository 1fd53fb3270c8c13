// Stand-in for firebase-auth (not served here): the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
}
