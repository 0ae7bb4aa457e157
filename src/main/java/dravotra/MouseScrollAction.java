package dravotra;

/**
 * One step of the mouse wheel, down or up.
 */
@SuppressWarnings("serial")
public class MouseScrollAction extends Action {
	/**
	 * When false, this is one step up. The generator sums the steps, and a move between steps does
	 * not split the sum.
	 */
	private boolean scrollDown;

	public MouseScrollAction(boolean scrollDown) {
		this.scrollDown = scrollDown;
	}

	public boolean isScrollDown() {
		return scrollDown;
	}
}
