// Stand-in for Firebase Auth's user type; the stand-in FirebaseAuth never hands one out.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    public abstract boolean isAnonymous();

    public abstract String getEmail();
}
