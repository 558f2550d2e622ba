/* Stand-in for Cordova 2.x's Plugin: what DroidGap's bridge calls for the page's cordova.exec. */
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {
	public abstract PluginResult execute(String action, JSONArray args, String callbackId);
}
