package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt here): the sign-in intent is the
 * device's account chooser, and the result carries the chosen account's email.
 */
public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    public static final class GoogleSignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }

        /**
         * Does nothing, unlike Google sign-in, which clears the signed-in account.
         */
        public void signOut(GoogleApiClient client) {
        }
    }
}
