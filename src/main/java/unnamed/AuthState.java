package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored sign-in state: the token endpoint's JSON answer that AuthActivity keeps under
 * "AUTH_STATE" in the "AuthStatePreference" file.
 */
public class AuthState {

    private final JSONObject json;

    private AuthState(JSONObject json) {
        this.json = json;
    }

    public static AuthState fromJson(String json) throws JSONException {
        return new AuthState(new JSONObject(json));
    }

    /**
     * True when the stored answer holds an access token.
     */
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(json.optString("access_token"));
    }
}
