package unnamed;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberFormatter {

	private static final Pattern ISO_DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

	/** ISO-8601 "PT#H#M#S" to seconds, e.g. "PT4M13S" gives 253; 0 when it does not match. */
	public static int parseDuration(String duration) {
		Matcher m = ISO_DURATION.matcher(duration);
		if (!m.matches()) {
			return 0;
		}
		int seconds = 0;
		for (int i = 1; i <= 3; i++) {
			seconds = seconds * 60 + (m.group(i) == null ? 0 : Integer.parseInt(m.group(i)));
		}
		return seconds;
	}

	/** Seconds as "m:ss", or "h:mm:ss" from one hour. */
	public static String formatDuration(int seconds) {
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Milliseconds as "mm:ss" (player time). */
	public static String formatTime(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** A count with digit grouping, e.g. 1234567 gives "1,234,567". */
	public static String format(long count) {
		return NumberFormat.getNumberInstance(Locale.US).format(count);
	}

	/** "yyyy-MM-dd…" as "dd/MM/yyyy"; the text unchanged when it does not parse. */
	public static String formatDate(String date) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
			return date;
		}
	}
}
