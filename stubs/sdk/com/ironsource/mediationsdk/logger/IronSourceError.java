// Stand-in for the ad network's mediation SDK: the error it hands to failure callbacks.
package com.ironsource.mediationsdk.logger;

/**
 * Holds only a code, unlike the ad SDK's IronSourceError, which also carries an error message.
 */
public class IronSourceError {
    private final int errorCode;

    public IronSourceError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
