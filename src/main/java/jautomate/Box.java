package jautomate;

/**
 * A rectangle in an image, given by its corners; both corners are inside the box.
 */
public class Box {
	private int x1;
	private int y1;
	private int x2;
	private int y2;

	/**
	 * Expects x1 <= x2 and y1 <= y2; otherwise the width or height comes out zero or negative.
	 */
	public Box(int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * A box of one pixel.
	 */
	public Box(int x, int y) {
		this(x, y, x, y);
	}

	public int getX() {
		return x1;
	}

	public int getY() {
		return y1;
	}

	/**
	 * Corners are inclusive, so one is added: x1 = 3 and x2 = 5 give a width of 3.
	 */
	public int getWidth() {
		return x2 - x1 + 1;
	}

	public int getHeight() {
		return y2 - y1 + 1;
	}
}
