package unnamed;

import android.app.Activity;

public class AppSetup {

	// Called first at launch; nothing the app uses needs setting up here.
	public static void apply(Activity activity) {
	}
}
