package dravotra;

import java.awt.Point;

/**
 * A pointer move that stopped: the pointer inside the capture image, its location on the screen and
 * the capture image file.
 */
@SuppressWarnings("serial")
public class MouseMoveAction extends Action {
	/**
	 * x and y are inside the capture image, while location is on the screen.
	 */
	private int x;
	private int y;
	private Point location;
	private String capture;
	/**
	 * When true, the generator writes WaitVerify with the object's box instead of a click.
	 */
	private boolean verify;

	public MouseMoveAction(int x, int y, Point location, String capture, boolean verify) {
		this.x = x;
		this.y = y;
		this.location = location;
		this.capture = capture;
		this.verify = verify;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Point getLocation() {
		return location;
	}

	public String getCapture() {
		return capture;
	}

	public boolean isVerify() {
		return verify;
	}
}
