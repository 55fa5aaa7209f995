/*
 * Stand-in for Google sign-in (play-services-auth): a sign-in service, not rebuilt here
 * (../shared/NOTES.md). It signs in the account that the system property "locate.account" names
 * on this machine (an email; the Google id is derived from it) and refuses when none is set.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignIn {
    private static GoogleSignInAccount signedInAccount;

    public static synchronized GoogleSignInAccount signIn(Context context) {
        String email = System.getProperty("locate.account", "");
        if (email.isEmpty()) {
            throw new IllegalStateException("이 기기에 로그인할 Google 계정이 없습니다");
        }
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        signedInAccount = new GoogleSignInAccount(id, email);
        return signedInAccount;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static synchronized void signOut(Context context) {
        signedInAccount = null;
    }

    public static class GoogleSignInAccount {
        private final String id;
        private final String email;

        GoogleSignInAccount(String id, String email) {
            this.id = id;
            this.email = email;
        }

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }
}
