/*
 * Marker type with no methods; LoginManager casts a registered listener to
 * PlatformFacade.LoginSession.
 */
package passport.session;

public interface LoginStateListener {
    
}
