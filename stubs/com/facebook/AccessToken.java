/* Stand-in for the Facebook SDK access token (com.facebook.AccessToken): there is no
   Facebook account here, so a refresh fails unless a test set a current token itself. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = getCurrentAccessToken();
                if (callback == null) {
                    return;
                }
                if (token == null) {
                    callback.OnTokenRefreshFailed(
                            new FacebookException("No current access token to refresh"));
                } else {
                    // The current token comes back unchanged, whereas the SDK obtains a refreshed
                    // token from Facebook.
                    callback.OnTokenRefreshed(token);
                }
            }
        });
    }
}
