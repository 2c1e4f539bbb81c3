// Stand-in for the LINE SDK's response codes.
package com.linecorp.linesdk;

/**
 * Only three codes here; the LINE SDK's enum also has NETWORK_ERROR, SERVER_ERROR and
 * AUTHENTICATION_AGENT_ERROR.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
