package unnamed;

public class ApiEndpoints {

	/** Settings JSON: GET baseUrl + package name. */
	public static final String baseUrl = url("http://localhost/settings/");
	/** Stream resolver: POST content=<value> answers {"hd","sd"}. */
	public static final String PRIMARY_URL = url("http://localhost/resolve");
	public static final String FALLBACK_URL = url("http://localhost/resolve/fallback");

	/**
	 * realUrl unchanged when the system property foryt3.server is unset; otherwise realUrl with
	 * its scheme and host (and port) replaced by that root, e.g. "http://127.0.0.1:8123/".
	 */
	public static String url(String realUrl) {
		String root = System.getProperty("foryt3.server");
		if (root == null || root.isEmpty()) {
			return realUrl;
		}
		int hostStart = realUrl.indexOf("://") + 3;
		int pathStart = realUrl.indexOf('/', hostStart);
		return pathStart < 0 ? root : root + realUrl.substring(pathStart + 1);
	}
}
