/*
 * Holds the user id and access token a provider sign-in returns; notifySuccess builds one for each
 * successful sign-in.
 */
package passport.session.thirdparty;

/**
 * What a provider's sign-in hands back: the provider's user id and its access token.
 */
public class ThirdPartyToken {
    public String userId;
    public String accessToken;

    public ThirdPartyToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }
}
