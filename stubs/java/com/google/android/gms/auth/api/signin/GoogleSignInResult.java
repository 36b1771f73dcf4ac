package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's result: it succeeds when an account with an email came back.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(String email) {
        this.account = email == null ? null : new GoogleSignInAccount(email);
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
