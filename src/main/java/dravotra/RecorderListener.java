package dravotra;

import java.util.List;

/**
 * Implemented by classes that are told when a recording has stopped and its images are saved.
 */
public interface RecorderListener {
	/**
	 * The tests' listener ignores images and reads the recording file instead.
	 */
	public void imagesRecorded(List<String> images);
}
