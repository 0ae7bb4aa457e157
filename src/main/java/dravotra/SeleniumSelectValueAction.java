package dravotra;

/**
 * A value selected in a web page's select element.
 */
@SuppressWarnings("serial")
public class SeleniumSelectValueAction extends Action {
	/**
	 * Of consecutive selections, only the last value is written.
	 */
	private String value;

	public SeleniumSelectValueAction(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
