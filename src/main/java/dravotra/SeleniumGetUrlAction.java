package dravotra;

/**
 * A link in a web page that got the focus, by its URL.
 */
@SuppressWarnings("serial")
public class SeleniumGetUrlAction extends Action {
	/**
	 * Consecutive URLs that differ only in letter case yield a single GetUrl line.
	 */
	private String url;

	public SeleniumGetUrlAction(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
