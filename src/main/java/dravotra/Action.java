package dravotra;

import java.io.Serializable;

/**
 * A recorded action. The recording is written with ObjectOutputStream, so every action is
 * Serializable; the time is when the action was created, in ms.
 */
@SuppressWarnings("serial")
public abstract class Action implements Serializable {
	/**
	 * Set when the action is built; reading a recording back restores the stored time.
	 */
	private long time = System.currentTimeMillis();

	public long getTime() {
		return time;
	}
}
