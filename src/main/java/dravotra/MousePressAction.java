package dravotra;

/**
 * A mouse button press: 0 left, 1 middle, 2 right.
 */
@SuppressWarnings("serial")
public class MousePressAction extends Action {
	/**
	 * Uses the numbering in the class comment, the same one a release uses.
	 */
	private int mouseButton;

	public MousePressAction(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getMouseButton() {
		return mouseButton;
	}
}
