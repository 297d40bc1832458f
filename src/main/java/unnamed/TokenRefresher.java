/*
 * Exchanges an OAuth refresh token for a new token response. It posts the token,
 * OAuthConfig.clientId and the refresh_token grant type as a form to the given endpoint, reads the
 * whole body and parses it as JSON. Returns the parsed object, or null when the request or parsing
 * fails. The response fields are static, so every instance shares them.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenRefresher {

 List<NameValuePair> params = new ArrayList<>();
    DefaultHttpClient httpClient;
    HttpPost httpPost;

    // Shared across calls; a failed read or parse gives null, not an earlier call's result
    static InputStream responseStream = null;
    static JSONObject responseJson = null;
    static String responseText = "";



    public JSONObject refreshAccessToken(String tokenEndpoint, String refreshToken){
        // Prepare the name value pairs
        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(tokenEndpoint);
            params.add(new BasicNameValuePair("refresh_token", refreshToken));
            params.add(new BasicNameValuePair("client_id", OAuthConfig.clientId));
            params.add(new BasicNameValuePair("grant_type", "refresh_token"));
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();

        } catch (Exception e) {
            e.printStackTrace();
            // A request failure returns null at once, before any body is read.
            responseJson = null;
            return responseJson;
        }


        try {
            // The body is decoded as ISO-8859-1 and rebuilt line by line with a newline after each
            // line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            responseStream.close();
            responseText = sb.toString();

        } catch (Exception e) {
            responseText = "";
        }

        try {
            // Any body that parses as JSON is returned, whatever the HTTP status, so the caller
            // must check its fields.
            responseJson = new JSONObject(responseText);
        } catch (JSONException e) {
            responseJson = null;
        }

        return responseJson;
    }

}
