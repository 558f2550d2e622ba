/*
 * A Cordova activity that loads the web UI and exposes static helpers which relay calls to the
 * Server and to the DownPolicy built in onCreate. It also drives a single APK download and install
 * through downinfo[0]: requestDownInstall sets it to "request", then myThread posts
 * MSG_REQUEST_DOWN. The handler starts DownloadInstall and moves the state to "downing". Once
 * IsDownloaded is true, the thread posts MSG_INSTALL, and the handler launches the install intent
 * and returns the state to "". The thread also publishes progress in downrate and drops a download
 * whose rate stops changing.
 */
package com.zalmelia.box;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.zalmelia.server.Server;

import java.util.List;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {

	private static final String LOG_TAG = "com.zalmelia.box";
	boolean threadout = false;
	/**
	 * Holds the state, then platfrom, then url; the state is "" when idle, "request" or "downing".
	 */
	static String []downinfo = {"","",""};
	/**
	 * Holds an integer percentage as text, and "" before the first reading; getDownInstallRate
	 * reports "" as NotReady.
	 */
	static String downrate = "";
	static boolean simserver = false;

	/**
	 * Each flag lets chkfirstsetup answer "first" once, until onCreate sets the flags again.
	 */
	static boolean firstdownmark = true;
	static boolean firstservermark = true;
    static boolean firstboxmark = true;

	static Server s = null;
	static DownPolicy dp = null;
	DownloadInstall di = null;

	private final int MSG_REQUEST_DOWN = 10;
	private final int MSG_INSTALL = 11;

	/**
	 * Each Remotedown method becomes a named server call, with downkey sent as a decimal string.
	 * downstat returns "" without calling the server, and the heartbeat uses getCount.
	 */
	class Remotedowncmd implements Remotedown{
		   @Override
		   public String newdown(String s){
			   return MainActivity.remoteCall("newdown", s);
		   }
		   //param param1: downkey
		   @Override
		   public String downstart(int downkey){
			   return remoteCall("downstart", "" + downkey);
		   }

		   @Override
		   public String downstop(int downkey){
			   return remoteCall("downstop", "" + downkey);
		   }

		   @Override
		   public String downstat(int downkey){
			   
			   return "";
		   }
		   @Override
		   public String downUnfinished(){
			   return remoteCall("downUnfinished", "all");
		   }
		   @Override
		   public String downerrinfo(){
			   return remoteCall("downerrinfo", "");
		   }
		   @Override
		   public String serverheart(){
			   return remoteCall("getCount", "");
		   }
	};
	
	/**
	 * Returns "" while no Server exists, which the policy heartbeat reads as notready.
	 */
	public static String remoteCall(String call, String params){
		if(s != null)
			return s.callServer(call, params);
		else return "";
	}
	
	/**
	 * A request is accepted only while the state is idle and both arguments are non-empty, and
	 * then returns "ok". For example, during "downing" it only logs and returns "". Accepting also
	 * clears downrate so old progress is not shown.
	 */
	public static String requestDownInstall(String platfrom, String url){
		String ret = "";
		if(downinfo[0].equals("")){
			if(!platfrom.equals("") && !url.equals("")){
				downinfo[0] = "request";				
				downinfo[1] = platfrom;
				downinfo[2] = url;
	
				// Makes isServerExist report "exist" from now on, even without the package
				// installed.
				if(platfrom.equals("simuserver"))
					simserver = true;
	
				downrate = "";
				ret = "ok";
			}else{
				Log.e(LOG_TAG, "requestDownInstall: platfrom or url = null ");
			}
		}else{
			Log.v(LOG_TAG, "down stat:" + downinfo[0]);
		}
		return ret;
	}
	
	public static String getDownInstallRate(){
		String ret = "";
		if(downrate.equals("") ){
			ret = "NotReady";
		}else{
			ret = downrate;
		}
		return ret;
	}
	
	public static String isServerExist(){
		String ret = "";
		
		if(simserver) return "exist";
		else ret = "";		
		return ret;
	}
	/**
	 * Answers "first" only on the first matching call since onCreate, and "" for any later call or
	 * unknown parameter.
	 */
	public static String chkfirstsetup(String param){
		String downret = "";
		if(param.equals("download") && firstdownmark==true ){
			firstdownmark = false;
			downret = "first";
		}else if(param.equals("simuboxupate") && firstboxmark==true ){
			firstboxmark = false;
			downret = "first";
		}else if(param.equals("simuserverupdate") && firstservermark==true ){
			firstservermark = false;
			downret = "first";
		}
		
		return downret;
	}
	
	public MainActivity(){
		
	}
	
	private boolean isPackageExists(String targetPackage){
		 PackageManager pm = getPackageManager();
		 List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		         
		 boolean exist = false;
		 for (ApplicationInfo packageInfo : packages) {
		
			 if(packageInfo.packageName.equals(targetPackage))  { exist = true; break; }
		 }
		 
		 return exist;
	 }
	
	public static String isSDCardExist() { 
		 Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		 String re = "";
		 
		 if(isSDPresent)
			 re = "exist";
	 
		 return re;
	 }
	
	  /**
	   * An unknown cmd gives "". For userresume and userstop, Integer.parseInt throws
	   * NumberFormatException on a non-numeric param1. dp is null until onCreate runs.
	   */
	  public static String downcmd(String cmd, String param1) {
		  String ret = "";
		  
			if(cmd.equals("usernewdown")){
				ret = dp.usernewdown(param1);	
			}
			else if(cmd.equals("userresume")){
				ret = dp.userresume(Integer.parseInt(param1));
		    }
			else if(cmd.equals("userstop")){
				ret = dp.userstop(Integer.parseInt(param1));			   
		    }
			else if(cmd.equals("userdownlist")){
				ret = dp.userdownlist();			   
		    }
			else if(cmd.equals("userdownnoti")){
				ret = dp.userdownnoti();			   
		    }
		  
		  return ret;
	  }
	  
	/**
	 * The handler is created on the activity's thread, so the download start and startActivity run
	 * there rather than in myThread.
	 */
	public Handler eventHandler = new Handler() {
		/*
		 * 客户端接收消息
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_DOWN :
				Log.v(LOG_TAG, "msg.what = MSG_REQUEST_DOWN");
				try {
					di= new DownloadInstall();
					if(di != null){
						di.getFile(downinfo[2]);
						// The state moves to downing only after getFile returns without throwing;
						// otherwise it stays "request" and myThread posts again.
						downinfo[0] = "downing";
					  }
				} catch (Exception e) {
					e.printStackTrace();
				}			
			break;
			case MSG_INSTALL:
				Log.v(LOG_TAG, "msg.what = MSG_INSTALL");
				try {
					if(di != null){
						Intent i = di.GetInstallIntent();
						if(i != null){
							Log.v(LOG_TAG, "start to install apk.");
							startActivity(i);			
						}
						// The state is cleared even when no intent was produced, so a new request
						// can start.
						downinfo[0] = "";
						di = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	class myThread implements Runnable {
	        int i=0;
	        int msg = 1;

	        int downmonitor = 0;
	        String predownrate = "";

	        public void run() {
	        	while (!Thread.currentThread().isInterrupted() && threadout == false) {
	        		try {
	        			if(downinfo[0].equals("request")){
	        				Message message = new Message();
	        				message.what = MSG_REQUEST_DOWN;
	        				// The state stays "request" until the handler runs, so this check
	        				// keeps one pending message instead of one per pass.
	        				if(!eventHandler.hasMessages(MSG_REQUEST_DOWN))
	        					eventHandler.sendMessage(message);
	        			}else if(downinfo[0].equals("downing") && di != null){
	        				if(di.IsDownloaded()){
	        					Message message = new Message();
	        					message.what = MSG_INSTALL;
	        					eventHandler.sendMessage(message);								
	        				}
	        			}

	        			if(di != null){
	    					float tsize = di.GetTotalSize();
	    					float dsize = di.GetDownSize();
	    					// For example, 3 of 8 MB gives 37.5, which is cast down to 37. If the
	    					// total is 0, the quotient is NaN or infinite and the int cast gives 0
	    					// or Integer.MAX_VALUE.
	    					Log.v(LOG_TAG, "download rate:" + (int) (dsize/tsize * 100) + "%");
	    					downrate = ""+ (int) (dsize/tsize * 100); //needed by downloadupdate api
	    										
						}
	        			
	        			//drop the download if the rate stays unchanged for too long
	        			if(!predownrate.equals(downrate)){
	        				predownrate = downrate;
	        				downmonitor = 0;
	        			}else{
	        				downmonitor++;
	        				// At about half a second per pass, more than 60 unchanged passes is
	        				// roughly 30 seconds without progress. Only our reference and state
	        				// are cleared.
	        				if(downmonitor > 60){
	        					downmonitor = 0;
	        					if(di != null){
	        						di = null;
	        						downinfo[0] = "";
	        						downrate = "";
	        					}
	        				}
	        				
	        			}
	        			
	        			Thread.sleep(499);
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	}

	@Override   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Server type gets this activity before any Server is constructed below.
		Server.activity_main = this;

		// Allows 80000 ms for the page to load.
		super.setIntegerProperty("loadUrlTimeoutValue", 80000);//80second
		super.setBooleanProperty("loadInWebView", true);	
		super.loadUrl("file:///android_asset/www/index.html");

		// keep the X position of the initial touch for the rest of the gesture
		appView.setOnTouchListener(new View.OnTouchListener() {
		    float m_downX;
		    public boolean onTouch(View v, MotionEvent event) {
		        switch( event.getAction() ) {
		            case MotionEvent.ACTION_DOWN:
		            	 m_downX = event.getX();
		            	break;
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_MOVE:
		            case MotionEvent.ACTION_CANCEL:
		        	    // Every later event of the gesture reports the X of the press, so the view
		        	    // sees no horizontal movement. Returning false still lets the view handle
		        	    // the event.
		        	    event.setLocation(m_downX, event.getY());
		                break;
		            default:
		                break;
		        }
		        return false ;
		    }
		});
		
		//check if simu server is exist...
		s = new Server();

		// Overwrites any simserver value left by an earlier requestDownInstall with whether the
		// package is installed.
		simserver=isPackageExists("com.zalmelia.server");
		new Thread(new myThread()).start();

		firstdownmark = true;
		firstservermark = true;
		firstboxmark = true;
				
		// Created after s, so the policy thread's first heartbeat can already reach the server.
		dp = new DownPolicy(new Remotedowncmd());
		dp.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override   
    public void onDestroy() {   
        // remove service connection
    	s.unbindServer();
		// With s null, remoteCall returns "", and the policy thread marks the server notready
		// until it stops.
		s = null;
    	new DownloadInstall().delTmpInstall();
    	downinfo[0] ="";
    	// Both loops only see their flags at the start of their next pass.
    	dp.stop();
    	threadout = true;
        super.onDestroy();
    } 
}
