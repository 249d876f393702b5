/* Stand-in for the LINE SDK (com.linecorp.linesdk.api.LineApiClient): only token refresh. */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;

public interface LineApiClient {

    LineApiResponse<LineAccessToken> refreshAccessToken();
}
