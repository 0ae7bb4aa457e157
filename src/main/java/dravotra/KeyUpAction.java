package dravotra;

/**
 * A key up with its key code.
 */
@SuppressWarnings("serial")
public class KeyUpAction extends Action {
	/**
	 * Set once here; there is no setter, so a recorded key never changes.
	 */
	private int keycode;

	public KeyUpAction(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
