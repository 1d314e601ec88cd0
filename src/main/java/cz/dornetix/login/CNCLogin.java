package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;

/**
 * Static facade over SessionManager for login state, tokens and user data.
 */
public class CNCLogin {

    public interface Listener {
        /**
         * User object has been updated.
         * @param user User object
         * @param action Action which leads to the update
         * @see UserAction
         */
        void onUserUpdated(CNCUser user, UserAction action);
    }

    /**
     * Login action type. Used in listener for various cases of user update.
     */
    public enum UserAction {
        /**
         * No action
         */
        None,
        /**
         * User login
         */
        Login,
        /**
         * User logout
         */
        Logout,
        /**
         * E-mail validation update
         */
        Validated
    }

    /**
     * Initializes the SDK within the application context.
     * @param application Application context
     */
    public static void initApp(Application application) {
        // Passes null and no forced priority; the overload below lets the caller choose priority.
        SessionManager.initialize(application, null, false);
    }

    /**
     * Initializes the SDK within the application context.
     * @param application Application context
     * @param forcePriority Use a foreground login Activity.
     */
    public static synchronized void initApp(Application application, boolean forcePriority) {
        SessionManager.initialize(application, null, forcePriority);
    }


    /**
     * Get an auth token for API usage.
     *
     * @return current auth token
     */
    public static String getAuthToken() {
        // Needs SessionManager initialised through initApp first.
        return SessionManager.getInstance().getAccessToken();
    }

    /**
     * Returns a timestamp when the current auth token will expire.
     *
     * @return timestamp when the current auth token will expire.
     */
    public static long getAuthTokenExpirationTime() {
        return SessionManager.getInstance().getTokenExpiry();
    }

    public static String getPackageId() {
        return SessionManager.targetPackage;
    }

    public static String getServiceId() {
        return SessionManager.serviceId;
    }


    /**
     * Get the user object. This is not a CNCLogin object, this is a model with the user data.
     *
     * @return User object, <code>null</code> if not logged in.
     */
    public static CNCUser getUser() {
        return SessionManager.getInstance().getUser();
    }

    /**
     * Get the user's e-mail. Only valid in logged in state.
     *
     * @return User email for logged in user, <code>null</code> otherwise.
     */
    public static String getUserEmail() {
        CNCUser user = getUser();
        return (user != null ? user.getEmail() : null);
    }

    /**
     * Get the user's id.
     *
     * @return User id for logged in user, <code>null</code> otherwise.
     */
    public static String getUserId() {
        CNCUser user = getUser();
        return (user != null ? user.getId() : null);
    }

    /**
     * Get the user name. This might not be available for all users.
     *
     * @return User name if available, <code>null</code> otherwise.
     */
    public static String getUserName() {
        CNCUser user = getUser();
        return (user != null ? user.getName() : null);
    }

    /**
     * The isLoggedIn method.
     *
     * @return true if the user is logged in
     */
    public static boolean isLoggedIn() {
        // Logged-in state depends only on whether a user object exists, not on token expiry.
        return SessionManager.getInstance().getUser() != null;
    }

    /**
     * The login method.
     *
     * @param context Activity from which the method is called
     */
    public static void login(Activity context) {
        SessionManager.login(context);
    }

    /**
     * The logout method.
     *
     * @param context Activity context from which the method is called
     */
    public static void logout(Activity context) {
        SessionManager.logout(context);
    }

    /**
     * Register a listener to user login updates.
     * @param listener listener for user login updates
     */
    public static void setListener(Listener listener) {
        SessionManager.getInstance().setListener(listener);
    }

    /**
     * Returns a version of SDK
     * @return version string
     */
    public static String getVersion() {
        // Hardcoded SDK version string.
        return "2.0.1";
    }
}
