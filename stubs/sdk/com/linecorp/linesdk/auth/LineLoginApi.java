// Stand-in for the LINE SDK's LineLoginApi: builds the intent of the provider's sign-in screen
// and reads the user id and access token from the result that screen returns.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;

public final class LineLoginApi {
    public static final String ACTION_SIGN_IN = "com.linecorp.linesdk.stub.SIGN_IN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";

    /**
     * The context is ignored and an implicit intent with a stub action is built, unlike the LINE
     * SDK, which builds an explicit intent for its own sign-in activity.
     */
    public static Intent getLoginIntent(Context context, String channelId) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    /** No data: CANCEL; an error text: INTERNAL_ERROR; else SUCCESS with id and token. */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, "login cancelled");
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        String userId = data.getStringExtra(EXTRA_USER_ID);
        String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (error != null || userId == null || token == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null,
                    error != null ? error : "no access token in the login result");
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS, userId, token, null);
    }
}
