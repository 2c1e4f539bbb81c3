/*
 * Base for provider sign-ins. login stores the listener and then calls the subclass's startSignIn.
 * The subclass later reports the provider's answer through notifySuccess, notifyFailure or
 * notifyCancel, which forward it to that stored listener together with this instance's provider.
 * The listener field is the only shared state, so a second login call redirects any pending answer
 * to the new listener.
 */
package passport.session.thirdparty;

/**
 * One provider's sign-in. login starts it; the provider's answer reaches the listener given
 * to the latest login call.
 */
public abstract class ThirdPartyLogin {

    public enum Provider {
        FACEBOOK,
        GOOGLE,
        LINE
    }

    public final Provider provider;
    /**
     * Replaced on every login call and public, so whichever listener it holds last receives the
     * answer; null until the first login.
     */
    public ThirdPartyListener listener;

    protected ThirdPartyLogin(Provider provider) {
        this.provider = provider;
    }

    public final void login(ThirdPartyListener listener) {
        // Set before startSignIn, so an answer delivered synchronously from inside startSignIn
        // already finds its listener.
        this.listener = listener;
        startSignIn();
    }

    /** Opens the provider's sign-in screen. */
    protected abstract void startSignIn();

    protected final void notifySuccess(String userId, String accessToken) {
        // With no listener the outcome is dropped rather than throwing; the same guard is in all
        // three notify methods.
        if (listener != null) {
            listener.onSuccess(provider, new ThirdPartyToken(userId, accessToken));
        }
    }

    protected final void notifyFailure(String message) {
        if (listener != null) {
            listener.onFailure(provider, message);
        }
    }

    protected final void notifyCancel(String message) {
        if (listener != null) {
            listener.onCancel(provider, message);
        }
    }
}
