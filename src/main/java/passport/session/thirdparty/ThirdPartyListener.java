/*
 * Receives the one outcome of a provider sign-in, tagged with its provider so that one listener
 * can serve several ThirdPartyLogin instances.
 */
package passport.session.thirdparty;

/**
 * Outcome of one provider sign-in started by ThirdPartyLogin.login.
 */
public interface ThirdPartyListener {
    void onSuccess(ThirdPartyLogin.Provider provider, ThirdPartyToken token);

    void onFailure(ThirdPartyLogin.Provider provider, String message);

    void onCancel(ThirdPartyLogin.Provider provider, String message);
}
