package app.ads;

import passport.session.ResultCallback;

/**
 * Stop callback.
 */
public class ServiceStopCallback implements ResultCallback<Void> {

    /** Service**/
    public final KeepAliveService service;

    /**
     * @param service service to stop on result
     */
    public ServiceStopCallback(KeepAliveService service) {
        this.service = service;
    }

    @Override
    public void onResult(int resultCode, String resultDesc, Void extraData) {
        // Any result code, success or failure, stops the service.
        service.stopSelf();
    }
}
