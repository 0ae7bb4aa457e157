package jautomate;

import org.openqa.selenium.WebDriver;

/**
 * Holds the browser that the recorder shares with scripts.
 */
public class ScriptRunner {
	/**
	 * Static, so one browser is shared per JVM. It stays null until a caller sets it.
	 */
	private static WebDriver webDriver = null;

	public static WebDriver getWebDriver() {
		return webDriver;
	}

	public static void setWebDriver(WebDriver webDriver) {
		ScriptRunner.webDriver = webDriver;
	}
}
