package dravotra;

/**
 * A mouse event from outside the recorder. Codes: P left press, L/M/R release of button 0/1/2,
 * V/W wheel up/down.
 */
public class GlobalMouseClick {
	/**
	 * Stored as given; nothing checks that c is one of the codes above.
	 */
	private char c;
	private int x;
	private int y;

	public GlobalMouseClick(char c, int x, int y) {
		this.c = c;
		this.x = x;
		this.y = y;
	}

	public char getC() {
		return c;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
