/* Stand-in for the LINE SDK (com.linecorp.linesdk.api.LineApiClientBuilder): there is no LINE
   login here, so refresh fails unless a test set a token itself with setAccessToken. */
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;

public class LineApiClientBuilder {

    private static volatile String accessToken;

    public LineApiClientBuilder(Context context, String channelId) {
    }

    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public LineApiResponse<LineAccessToken> refreshAccessToken() {
                String token = accessToken;
                if (token == null) {
                    return LineApiResponse.createAsError(new LineApiError("no LINE login"));
                }
                return LineApiResponse.createAsSuccess(new LineAccessToken(token));
            }
        };
    }

    /** Test hook: the token a refresh returns; null makes refresh fail again. */
    public static void setAccessToken(String token) {
        accessToken = token;
    }
}
