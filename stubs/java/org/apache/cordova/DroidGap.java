/*
 * Stand-in for Cordova 2.x's DroidGap, which no registry serves: only the members that this app calls.
 * An Activity whose appView shows the page, and the bridge that takes the page's cordova.exec
 * (stubs/assets/www/cordova.js) to the plugins that res/xml/config.xml names.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DroidGap extends Activity {
	public WebView appView;
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	private int callbacks = 0;

	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		getIntent().putExtra(name, value);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			loadPlugins();
			appView = new WebView(this);
			appView.getSettings().setJavaScriptEnabled(true);
			appView.addJavascriptInterface(this, "cordovaNative");
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

	private void loadPlugins() {
		XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("config", "xml", getPackageName()));
		try {
			for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlResourceParser.START_TAG && xml.getName().equals("plugin")) {
					Class<?> c = Class.forName(xml.getAttributeValue(null, "value"));
					plugins.put(xml.getAttributeValue(null, "name"), (Plugin) c.getDeclaredConstructor().newInstance());
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("res/xml/config.xml", e);
		}
	}

	/** What the page's cordova.exec calls: the plugin's answer as {"status":"OK"|"ERROR","message":...}. */
	@JavascriptInterface
	public String exec(String service, String action, String args) throws JSONException {
		// An unknown service throws a NullPointerException here. Cordova instead answers the page
		// with CLASS_NOT_FOUND_EXCEPTION.
		PluginResult r = plugins.get(service).execute(action, new JSONArray(args), service + ++callbacks);
		return new JSONObject().put("status", r.status.name()).put("message", r.message).toString();
	}
}
