/*
 * Activity subclass that binds to the service named by the "com.zalmelia.server" intent as soon as
 * it is constructed. It forwards named commands to that service through the native_aidl binder.
 * Binding uses the static activity_main context, which must be set before construction. callServer
 * rebinds when the binder is gone and returns "" for any command it cannot complete. unbindServer
 * releases both the connection and the context.
 */
package com.zalmelia.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalmelia.Iserver.native_aidl;

public class Server extends Activity{
	

	/**
	 * Incremented on each bindServer call.
	 */
	private int bindcnt = 0;
	public static Context activity_main = null;
	native_aidl aidl  = null;	
	private final String LOG_TAG = "com.zalmelia.box";
	Context c     = null;
	ServiceConnection sc  = null;
	Intent in	  = null;
	public Server() {
		super();
		// Copies the static context once, so a later change to activity_main does not affect this
		// instance.
		c = activity_main;
		in = new Intent("com.zalmelia.server");
		in.setPackage("com.zalmelia.server");
		bindServer();
	}
	
	public void bindServer()
	{
		// The system sets aidl asynchronously when it connects and clears it on disconnect, so
		// aidl can still be null right after bindService returns.
		sc = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		aidl = native_aidl.Stub.asInterface(service);
	     }
		@Override
		public void onServiceDisconnected(ComponentName name) {
	     	aidl = null;
	     }
        };
		c.bindService(in, sc, Context.BIND_AUTO_CREATE);
		bindcnt++;		
	}
	public String callServer(String cmdid,String param)
	{
		String temp = "";
		//如果aidl无效，则重新bind
		if (aidl==null) {
			c.unbindService(sc);
			bindServer();
		}		
		// Because binding completes asynchronously, a just-rebound connection can still have a
		// null aidl here, in which case this call returns "".
		if (c==null || sc==null || in==null || aidl==null) {
			Log.v(LOG_TAG,"need to bind simu server.");
				return temp;
		}
		try {
			// Unknown command ids fall through and return "". A remote exception caught below also
			// returns "".
			if (cmdid.equals("newdown")) {
				temp = aidl.newdown(param);				
			}else if (cmdid.equals("downstart")) {
				temp = aidl.downstart(param);
			}else if (cmdid.equals("downstop")) {
				temp = aidl.downstop(param);
			}else if (cmdid.equals("downstat")) {
				temp = aidl.downstat(param);
			}else if (cmdid.equals("downerrinfo")) {
				temp = aidl.downerrinfo(param);
			}else if (cmdid.equals("downUnfinished")) {
				temp = aidl.downUnfinished(param);
			}else if (cmdid.equals("callAPP")) {
				temp = aidl.callAPP(param);
			}else if (cmdid.equals("getCount")) {
				temp = aidl.getCount(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
    }	
    public void unbindServer()
    {
   		// Guarded by sc, so a second call does nothing.
   		if (sc!=null) {
		    c.unbindService(sc);
		    sc  = null;
		    c   = null;
		}	
    }
}
