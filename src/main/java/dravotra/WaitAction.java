package dravotra;

/**
 * The screen changed while the pointer was still: replay waits for it. The recorder sets no
 * capture, so the wait is a plain Wait.
 */
@SuppressWarnings("serial")
public class WaitAction extends Action {
	/**
	 * No constructor or setter assigns it, so a new WaitAction has no capture.
	 */
	private String capture = null;

	public String getCapture() {
		return capture;
	}
}
