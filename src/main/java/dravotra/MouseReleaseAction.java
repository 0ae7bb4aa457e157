package dravotra;

/**
 * A mouse button release: 0 left, 1 middle, 2 right.
 */
@SuppressWarnings("serial")
public class MouseReleaseAction extends Action {
	/**
	 * Uses the numbering in the class comment, the same one a press uses.
	 */
	private int mouseButton;

	public MouseReleaseAction(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getMouseButton() {
		return mouseButton;
	}
}
