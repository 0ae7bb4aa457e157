package dravotra;

/**
 * A web page element that got the focus, named by its attribute ("id" or "name") and value.
 */
@SuppressWarnings("serial")
public class SeleniumClickAction extends Action {
	/**
	 * "id" is written as ClickId and "name" as ClickName in the generated script.
	 */
	private String attribute;
	private String value;

	public SeleniumClickAction(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getValue() {
		return value;
	}
}
