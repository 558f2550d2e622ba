/*
 * Cordova plugin entry point that handles only the "nativeAction" action. It reads a command id, a
 * parameter and a tip string from the JavaScript arguments. It then logs the parameter or passes
 * it to static MainActivity methods, and wraps the returned string as an OK or ERROR result.
 */
package com.zalmelia.box;

import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class NativePlugin extends Plugin
{
	private static final String NATIVE_ACTION_STRING = "nativeAction";
	private static final String LOG_TAG = "com.zalmelia.box";

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId)
	{
		// Stays null for every other action, so those calls get a null result back.
		PluginResult result = null;
		if (NATIVE_ACTION_STRING.equals(action)) {
			String ret  	= null;
			String CID		= null;
			String param 	= null;
			try {
				// Arguments are positional: command id, parameter, tip. A missing index throws,
				// which is only logged, so the values after it stay null.
				CID   = args.getString(0);			//cmdid
				param = args.getString(1);			//param
				ret   = args.getString(2);			//tips
			} catch (Exception e) {
				Log.d(LOG_TAG, e.toString());
			}
			// HTMLDBG only echoes param to logcat and always answers OK with "ok".
			if (CID.equals("HTMLDBG")){
				//输出到logcat
				Log.d("com.zalmelia.box:HTMLDBG", param);
				result = new PluginResult(PluginResult.Status.OK, "ok"); //返回okay
			}else{
				if (CID.equals("downinstall")) {
					ret = MainActivity.requestDownInstall(param, ret);
		
                }else if(CID.equals("downinstallrate")){
					ret = MainActivity.getDownInstallRate();
                }else if(CID.equals("chkserver")){
					ret = MainActivity.isServerExist();	
				}else if(CID.equals("chkfirstsetup")){
					ret = MainActivity.chkfirstsetup(param);
				}else if(CID.equals("chksdcard")){
					ret = MainActivity.isSDCardExist();
				}else if(CID.equals("downcmd")){
					ret = MainActivity.downcmd(param, ret);	
				}else{
					ret = MainActivity.remoteCall(CID, param);
				}

				// An empty string from any handler is treated as failure. For example, a handler
				// returning "" gives ERROR with an empty message, while one returning "done" gives
				// OK.
				if ("".equals(ret)) {
					result = new PluginResult(PluginResult.Status.ERROR, ret);
				}else{
					result = new PluginResult(PluginResult.Status.OK, ret);
				}
			}
		}		
		
		return result;
	}
	
	
	
}
