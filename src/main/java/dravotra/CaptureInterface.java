package dravotra;

import java.awt.image.BufferedImage;

/**
 * This interface is implemented by classes that need callback when an image has been captured.
 */
public interface CaptureInterface {
	/**
	 * The image may be null when an existing file was chosen; the path is relative to the image
	 * folder.
	 */
	public void captured(BufferedImage image, String filenameRel);
	public void captureAborted();
}
