package dravotra;

/**
 * Implemented by classes that receive the script text made from a recording.
 */
public interface ResponseInterface {
	/**
	 * The whole script comes in one call, as a single String.
	 */
	public void recordedScript(String script);
}
