/*
 * Sends HTTP GET and form-encoded POST requests through HttpURLConnection and returns the response
 * body as UTF-8 text. Each request opens a fresh connection, hands its input stream to the shared
 * reader, and disconnects in a finally block whether reading succeeds or throws. GET catches I/O
 * errors, prints them and returns an empty string. POST lets them reach the caller, including the
 * exception getInputStream throws for an error status.
 */
package unnamed;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpUtil {

	/** GET; the body as text, or "" when the request fails. */
	public static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				return read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** POST of the pairs, form-encoded; the body as text. */
	public static String post(String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			// The separator goes before every pair except the first, so one pair gives "a=1" and
			// two give "a=1&b=2".
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 only at end of stream, so the loop copies every chunk, however the
		// server splits the body.
		while ((count = in.read(buffer)) != -1) {
			body.write(buffer, 0, count);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
