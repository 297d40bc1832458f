package unnamed;

import android.content.Context;

public class ApiKeyProvider {

	/** The YouTube Data API key from the settings fetched at launch (GoMainActivity). */
	public static String getApiKey(Context context) {
		return new AppPreferences(context).getYoutubeApiKey();
	}
}
