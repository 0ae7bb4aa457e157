package dravotra;

/**
 * A key down with its key code.
 */
@SuppressWarnings("serial")
public class KeyDownAction extends Action {
	/**
	 * Set once here; there is no setter, so a recorded key never changes.
	 */
	private int keycode;

	public KeyDownAction(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
