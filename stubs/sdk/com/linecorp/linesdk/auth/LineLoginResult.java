// Stand-in for the LINE SDK's login result: response code, user id, access token, error text.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;

/**
 * The LINE SDK's result gives these through getLineProfile, getLineCredential and getErrorData
 * instead of plain strings.
 */
public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final String userId;
    private final String accessToken;
    private final String errorMessage;

    public LineLoginResult(LineApiResponseCode responseCode, String userId, String accessToken, String errorMessage) {
        this.responseCode = responseCode;
        this.userId = userId;
        this.accessToken = accessToken;
        this.errorMessage = errorMessage;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
