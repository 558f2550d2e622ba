/* Stand-in for Cordova 2.x's PluginResult: the status and message that go back to the page. */
package org.apache.cordova.api;

public class PluginResult {
	/**
	 * Only OK and ERROR exist here. Cordova's Status also has NO_RESULT, INVALID_ACTION,
	 * JSON_EXCEPTION and others.
	 */
	public enum Status { OK, ERROR }

	public final Status status;
	public final String message;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}
}
