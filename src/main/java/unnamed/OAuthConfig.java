/*
 * Holds the static OAuth settings: client id, redirect URI, and the token, authorization and
 * user-info endpoints, each endpoint passed through ApiEndpoints.url; TokenRefresher sends
 * clientId.
 */
package unnamed;

public class OAuthConfig {
    public static String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    public static String redirectUri = "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2callback";
    public static String tokenUrl = ApiEndpoints.url("https://www.googleapis.com/oauth2/v4/token");
    public static String authUrl = ApiEndpoints.url("https://accounts.google.com/o/oauth2/v2/auth");
    public static String userInfoUrl = ApiEndpoints.url("https://www.googleapis.com/oauth2/v3/userinfo");
}
