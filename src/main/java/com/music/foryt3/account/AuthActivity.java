/*
 * Runs the sign-in across two launches of the same activity. Without intent data it sends the
 * browser to the consent URL. With data, whether on create or as a new intent, it passes the
 * redirect to handleRedirect. That method exchanges the code for a token on a worker thread, reads
 * the user-info endpoint with the access token, and posts either onSignedIn or cancel back to the
 * UI thread. The shared flag redirectReceived lets onRestart treat a return without a redirect as
 * a back-out, and both outcomes broadcast and then finish.
 */
package com.music.foryt3.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import unnamed.AppPreferences;
import unnamed.HttpUtil;
import unnamed.OAuthConfig;

/**
 * Google sign-in. Opens the consent page in the browser; the browser comes back to this activity
 * with the redirect URI (intent filter in the manifest), carrying the code. The code is exchanged
 * for tokens, the account email is read, everything is stored, and login.success is broadcast.
 * A missing code, a failed exchange, or coming back from the browser without a redirect broadcasts
 * cancel.signin.account instead.
 */
public class AuthActivity extends Activity {

    /**
     * Set as soon as a redirect arrives, before any network work, so onRestart does not cancel an
     * exchange still in progress.
     */
    private boolean redirectReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            handleRedirect(getIntent().getData());
        } else {
            // Asks for an authorization code, which the redirect brings back as the code query
            // parameter.
            Uri authUri = Uri.parse(OAuthConfig.authUrl).buildUpon()
                    .appendQueryParameter("client_id", OAuthConfig.clientId)
                    .appendQueryParameter("redirect_uri", OAuthConfig.redirectUri)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "https://www.googleapis.com/auth/youtube.force-ssl email")
                    .build();
            startActivity(new Intent(Intent.ACTION_VIEW, authUri));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            handleRedirect(intent.getData());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the browser without a redirect: the user backed out.
        if (!redirectReceived) {
            cancel();
        }
    }

    private void handleRedirect(Uri data) {
        redirectReceived = true;
        final String code = data.getQueryParameter("code");
        // A missing or empty code, for example after consent is refused, ends as cancel.
        if (TextUtils.isEmpty(code)) {
            cancel();
            return;
        }
        // Network calls run off the UI thread; results go back through runOnUiThread because
        // onSignedIn and cancel act on the activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                    params.add(new BasicNameValuePair("code", code));
                    params.add(new BasicNameValuePair("client_id", OAuthConfig.clientId));
                    params.add(new BasicNameValuePair("redirect_uri", OAuthConfig.redirectUri));
                    // A reply that is not JSON throws here, and one without access_token throws at
                    // the getString below; both end in cancel.
                    final JSONObject token = new JSONObject(HttpUtil.post(OAuthConfig.tokenUrl, params));

                    HttpURLConnection connection = (HttpURLConnection) new URL(OAuthConfig.userInfoUrl).openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + token.getString("access_token"));
                    // The \A delimiter makes next() return the whole body; a reply without an
                    // email field gives an empty string.
                    final String email = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8")
                            .useDelimiter("\\A").next()).optString("email", "");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSignedIn(token, email);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancel();
                        }
                    });
                }
            }
        }).start();
    }

    private void onSignedIn(JSONObject token, String email) {
        // The whole token JSON is kept in its own preferences file, apart from the separate fields
        // written to AppPreferences.
        getSharedPreferences("AuthStatePreference", MODE_PRIVATE).edit()
                .putString("AUTH_STATE", token.toString())
                .apply();
        AppPreferences prefs = new AppPreferences(this);
        // optString gives an empty string when the reply lacks a field, for example when no
        // refresh_token is returned.
        prefs.setAccessToken(token.optString("access_token"));
        prefs.setRefreshToken(token.optString("refresh_token"));
        prefs.setAccountEmail(email);
        prefs.setLoggedIn(true);
        sendBroadcast(new Intent("action.music.ytfor.login.success"));
        finish();
    }

    private void cancel() {
        sendBroadcast(new Intent("action.music.ytfor.cancel.signin.account"));
        finish();
    }
}
