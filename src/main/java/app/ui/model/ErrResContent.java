/*
 * Holds an error message and a too-old-client flag; with no setters or constructor, callers assign
 * the public fields directly.
 */
package app.ui.model;

public class ErrResContent {

	/** Error content */
	public String content;

	/** Does this client version too low? */
	public boolean clientVersionLow;

	public String getContent() {
		return content;
	}

	public boolean isClientVersionLow() {
		return clientVersionLow;
	}

	@Override
	public String toString() {
		return "ErrResContent{" + "content='" + content + '\'' + ", clientVersionLow=" + clientVersionLow + '}';
	}
}
