/* Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil): there is
   no Google account here, so getToken fails unless a test set a token for the account itself. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        String name = account == null ? null : account.name;
        String token;
        synchronized (tokens) {
            token = tokens.get(name);
        }
        if (token == null) {
            throw new GoogleAuthException("No Google account on this device: " + name);
        }
        return token;
    }

    /** Test hook: makes getToken return token for the account with this name. */
    public static void setToken(String accountName, String token) {
        synchronized (tokens) {
            tokens.put(accountName, token);
        }
    }

    /** Test hook: forgets all tokens. */
    public static void reset() {
        synchronized (tokens) {
            tokens.clear();
        }
    }
}
