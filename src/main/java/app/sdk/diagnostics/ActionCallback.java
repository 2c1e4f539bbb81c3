/*
 * Two-outcome callback: implementers get onSuccess or onFailure, with no payload.
 */
package app.sdk.diagnostics;

public interface ActionCallback {

    void onSuccess();

    void onFailure();
}
