/*
 * Turns GoogleSignIn results into AuthListener calls. signIn handles the result within the same
 * call: a returned account becomes a User made of its id and email and goes to onSignInSuccess. An
 * IllegalStateException from the sign-in call goes to onSignInFailed with its message. With a null
 * listener, either result is only logged.
 */
package com.zalvirio.locate.auth;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zalvirio.locate.model.User;

/**
 * Signs the user in with Google and hands the signed-in User, or the failure, to the listener.
 */
public class GoogleAuthManager {
    private static final String TAG = "GoogleAuthManager";

    public interface AuthListener {
        void onSignInSuccess(User user);
        void onSignInFailed(String error);
    }

    private final Context context;
    private final AuthListener listener;

    public GoogleAuthManager(Context context, AuthListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void signIn() {
        try {
            GoogleSignIn.GoogleSignInAccount account = GoogleSignIn.signIn(context);
            Log.d(TAG, "Signed in: " + account.getEmail());
            if (listener != null) listener.onSignInSuccess(new User(account.getId(), account.getEmail()));
        } catch (IllegalStateException e) {
            Log.w(TAG, "Sign-in refused: " + e.getMessage());
            if (listener != null) listener.onSignInFailed(e.getMessage());
        }
    }

    /**
     * Signing out does not notify the listener.
     */
    public void signOut() {
        GoogleSignIn.signOut(context);
        Log.d(TAG, "Signed out");
    }
}
