/*
 * Refreshes the LINE login's access token through the LINE SDK, using one shared instance created
 * on first use. Each refresh builds a new API client from the app's line_channel_id string
 * resource and returns either the new token string or null.
 */
package com.fenranix.auth.signIn;

import android.content.Context;

import com.fenranix.auth.utils.WecanUtil;
import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;

public class SdkLineSignIn {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static SdkLineSignIn instance;

    /**
     * synchronized so that two threads racing on the first call cannot create two instances.
     */
    public static synchronized SdkLineSignIn getInstance() {
        if (instance == null) {
            instance = new SdkLineSignIn();
        }
        return instance;
    }

    /**
     * Refreshes the LINE access token; blocks, so it runs off the main thread. Null when it fails.
     */
    public String refreshAccessToken(Context context) {
        // A new client is built on every call, and the channel id is looked up by resource name,
        // so the app must define a line_channel_id string.
        LineApiClient client = new LineApiClientBuilder(context, WecanUtil.getStringFromXml(context, "line_channel_id")).build();
        LineApiResponse<LineAccessToken> response = client.refreshAccessToken();
        if (!response.isSuccess()) {
            return null;
        }
        return response.getResponseData().getTokenString();
    }
}
