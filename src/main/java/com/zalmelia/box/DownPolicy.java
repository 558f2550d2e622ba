/*
 * Keeps the list of downloads shown to the user and a queue of waiting downkeys, and talks to the
 * remote download service through the Remotedown callback cb. Each public user* method first
 * checks ServerStat, which PolicyThread refreshes on every pass. If the server is not running, the
 * method returns that status wrapped as [{"stat":...}]. Otherwise it forwards the call to cb and
 * feeds the JSON reply to updaterecord, which edits downelem and waitdown and sets UserNotify. On
 * each pass the thread also applies error reports, merges unfinished downloads and retries every
 * queued key. start must be called before ServerStat ever leaves "".
 */
package com.zalmelia.box;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownPolicy {
	private static final String LOG_TAG = "com.zalmelia.box";
	/**
	 * Shared between the threads calling the user* methods and PolicyThread. Vector synchronizes
	 * each single get, add or remove.
	 */
	Vector<DownElem> downelem = null;
	boolean threadout = false;
	/**
	 * Stays "" until the first heartbeat. Until then, user* calls return [{"stat":""}].
	 */
	private String ServerStat = "";

	/**
	 * Only the latest event code is kept, so a newer error overwrites an unread one. userdownnoti
	 * reads it and resets it to "".
	 */
	String UserNotify = "";


	Remotedown cb;
	private final String ErrBadurl = "badurl";
	private final String ErrRepeat = "repeat";//repeat put down
	private final String ErrUnexp = "unexp";//unknown error
	private final String ErrStop = "stop";
	private final String ErrNoSD = "nosdcard";
	private final String ErrNoSPC = "nospace";
	private final String NotiFinish = "downfinish";
	private final String ErrNetwork = "neterr";

	private final String SerNotReady = "notready";
	private final String SerRun = "serverrun";


	/**
	 * A fixed table of 256 slots where 0 marks an empty slot. Only keys above 0 reach it from
	 * updaterecord. When every slot is taken, waitdownIn drops the new key without any signal.
	 */
	private int[] waitdown;
	DownPolicy(Remotedown remotedowncmd) {
		cb = remotedowncmd;
		downelem = new Vector<DownElem>();
		waitdown = new int[256];

		for(int i=0; i<waitdown.length; i++){//clean the vector
			waitdown[i] = 0;
		}
	}

	/**
	 * Puts the key in the first empty slot unless some slot already holds it, so a key is queued
	 * at most once.
	 */
	private synchronized void waitdownIn(int downkey){
		boolean repeat = false;
		for(int i=0; i<waitdown.length; i++){//find repeat
			if(waitdown[i] == downkey){ repeat = true; break;}
		}
		if(repeat == false){//no repeat
			for(int i=0; i<waitdown.length; i++){
				if(waitdown[i] == 0)//find empty, push it
				{waitdown[i] = downkey; break;}
			}
		}
	}
	/**
	 * Clears the first slot holding the key and reports whether one was found.
	 */
	private synchronized boolean waitdownOut(int downkey){
		boolean findit = false;

		for(int i=0; i<waitdown.length; i++){
			if(waitdown[i] == downkey)//find it, clear the slot
			{waitdown[i] = 0; findit = true; break;}
		}

		return findit;
	}
	private synchronized boolean waitdownChk(int downkey){
		boolean findit = false;

		for(int i=0; i<waitdown.length; i++){
			if(waitdown[i] == downkey)//already queued
			{findit = true; break;}
		}

		return findit;
	}

	/**
	 * The argument is discarded, so the trace calls throughout this class only build strings.
	 */
	private static void printf(String instr){
	}

	/**
	 * Adds "stat" to the given object and returns a one-element array; for example, ret "notready"
	 * gives [{"stat":"notready"}].
	 */
	private String resToJSONArray(JSONObject json, String ret){
		JSONArray jsonarray = new JSONArray();

		try {
			json.put("stat", ret);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonarray.put(json).toString();
	}
	/**
	 * Same wrapping as resToJSONArray but under "notiinfo", the shape userdownnoti returns.
	 */
	private String notiToJSONArray(JSONObject json, String ret){
		JSONArray jsonarray = new JSONArray();

		try {
			json.put("notiinfo", ret);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonarray.put(json).toString();
	}

	boolean downlistchkrepeat(int dkey){
		int k;

		for(k=0; k<downelem.size(); k++){
			if(downelem.get(k).key == dkey)
				return true;
		}

		return false;
	}

	/**
	 * The key is dequeued as well, so PolicyThread will not try to restart a removed download.
	 */
	boolean downlistremove(int dkey){
		int k;

		waitdownOut(dkey);

		for(k=0; k<downelem.size(); k++){
			if(downelem.get(k).key == dkey)
			{
				downelem.remove(k);
				return true;
			}
		}

		return false;
	}

	/**
	 * Parses the reply as an array and reads only its first object. With cmd "add", a positive
	 * downkey with stat "run" or "wait" adds a record if the key is new and queues it when the
	 * stat is "wait". For example, [{"downkey":7,"stat":"wait"}] adds DownElem(7,"wait") and
	 * queues 7. With cmd "update", the record whose key matches is handled. Returns true only for
	 * an accepted stat; any parse or getter exception yields false.
	 */
	private boolean updaterecord(String in, String cmd){
		boolean ret = false;

		try {
			JSONArray ja = new JSONArray(in);
			JSONObject j = ja.getJSONObject(0);
			// A reply without downkey is a rejection for "add": its stat becomes the user notice,
			// mapped onto badurl, repeat or unexp.
			if(!j.has("downkey")) {
				if(cmd.equals("add")){
					if(j.getString("stat").equals(ErrBadurl)) 
						UserNotify = ErrBadurl;
					else if(j.getString("stat").equals(ErrRepeat)) 
						UserNotify = ErrRepeat;
					else UserNotify = ErrUnexp;
					return false;
				}
			} else {
				if(!j.has("stat") || !j.has("downkey")) return false;

				if(cmd.equals("add")){
					if(j.getInt("downkey") > 0){
						if(j.getString("stat").equals("run") ||  j.getString("stat").equals("wait") ){
							int k;
							boolean repeat_add = false;
							for(k=0; k<downelem.size(); k++){
								if(downelem.get(k).key == j.getInt("downkey")) 
									repeat_add = true;
							}
							if(repeat_add == false) {
								if(j.getString("stat").equals("wait")){
									printf("new down.wait...================= EN QUEUE");
									waitdownIn(j.getInt("downkey"));
									downelem.add(new DownElem(j.getInt("downkey"), "wait"));
								}
								else downelem.add(new DownElem(j.getInt("downkey"), "run"));
							}
							// The reply counts as accepted even when the key is already in the
							// list, so a repeated add still returns the reply to the caller.
							ret = true;
						}else {
							if(j.getString("stat").equals(ErrRepeat)) 
								UserNotify = ErrRepeat;
							else UserNotify = ErrUnexp;
							ret = false;
						}
					}

				}
				else if(cmd.equals("update")){
					if(j.getInt("downkey") > 0){
						int i;
						for(i=0; i<downelem.size(); i++){
							if(j.has("stat")){
								if(j.getInt("downkey") == downelem.get(i).key){
									printf("update:" + j.getString("stat"));
									if(j.getString("stat").equals("run") ||  
											j.getString("stat").equals("stop") ||
											j.getString("stat").equals("wait") ||
											j.getString("stat").equals("finish") ){
										// For "wait" and for "run" or "finish", only the queue
										// changes. The record's downstat is left as it was, to be
										// refreshed by the unfinished-download merge in
										// PolicyThread.
										if(j.getString("stat").equals("wait")){
											printf("wait...================= EN QUEUE");
											waitdownIn(downelem.get(i).key);
										}
										else if(j.getString("stat").equals("run") ||
												j.getString("stat").equals("finish") ){
											printf("run or finish================= OUT QUEUE");
											waitdownOut(downelem.get(i).key);
										}
										else {
											// Only "stop" both leaves the queue and writes the new
											// status into the record.
											waitdownOut(downelem.get(i).key);
											downelem.get(i).updatestat(j.getString("stat"));
										}
										ret = true;
									}else {
										if(j.getString("stat").equals("bad")){
											printf("MYBEL BAD URL++++++++++++++++++ REMOVE IT");
											// remove returns the removed record, so its key is
											// dequeued in the same step.
											waitdownOut(downelem.remove(i).key);
											UserNotify = ErrBadurl;
										}
										else if(j.getString("stat").equals("noTask")){
											printf("STOP ERR++++++++++++++++++ ");											
											UserNotify = ErrStop;
										}
										else {
											printf("ERR UNEXCEPTION++++++++++++++++++");
											UserNotify = ErrUnexp;
										}
										ret = false;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}	
	/**
	 * ServerStat becomes serverrun when the heartbeat returns something other than the "" ret
	 * starts with. A thrown exception leaves ret as that "", which gives notready.
	 */
	private void serverheart(){
	 String	ret = "";
	try {
		ret  = cb.serverheart();
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	if(ret != ""){
			printf("server heart:" + ret);
			ServerStat = SerRun; 
		}else ServerStat = SerNotReady;
		
	}
	private String getserverstat(){
		
		return ServerStat;
	}
	public boolean start() {
		// Every call starts another PolicyThread; all of them share this object's state.
		new Thread(new PolicyThread()).start();

		return true;
	}
	public void stop() {
		// Only raises the flag; the thread exits after finishing its current pass and sleep.
		threadout = true;
	}
	/**
	 * A duplicate is matched by cn_name. A record added but not yet merged still has a null
	 * cn_name, so it never matches. If params cannot be parsed, the exception is printed and the
	 * request is still sent. The result is the server reply when updaterecord accepts it, and ""
	 * otherwise, with the reason left in UserNotify.
	 */
	public String usernewdown(String params) {
		String rres = "";
		//1, check the serverstat:
		if(!getserverstat().equals(SerRun)) {
			rres = resToJSONArray(new JSONObject(), getserverstat());
		}else{
			try {
				//2, check repeate;
				JSONObject jp = new JSONObject(params);
				for (int i = 0; i < downelem.size(); i++) {
					if (jp.has("cn_name")) {
						if (jp.getString("cn_name").equals(
								downelem.get(i).cn_name)) {
							printf("repeate down!");
							rres = ErrRepeat;
							UserNotify = ErrRepeat;
							rres = resToJSONArray(new JSONObject(), rres);
							return rres;
						} else
							printf("cn_name:" + jp.getString("cn_name")
									+ "  downlistname:"
									+ downelem.get(i).cn_name);
					}
				}
				
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			//3, do down
			String res = cb.newdown(params);
			if (updaterecord(res, "add")){
				rres = res;
			}
		}
		
		return rres;
	}
	public String userstop(int downkey) {
		String rres = "";
		//1, check the serverstat:
		if(!getserverstat().equals(SerRun)) {
			rres = resToJSONArray(new JSONObject(), getserverstat());
		}else{

			//2, do stop
			String res = cb.downstop(downkey);
			// A rejected stop returns "", and the reason is read later through userdownnoti.
			if (updaterecord(res, "update")){
				rres = res;
			}
		}
		return rres;
	}
	public String userresume(int downkey) {
		String rres = "";
		//1, check the serverstat:
		if(!getserverstat().equals(SerRun)) {
			rres = resToJSONArray(new JSONObject(), getserverstat());
		}else{

			//2, do start:
			String res = cb.downstart(downkey);
			if (updaterecord(res, "update")){
				rres = res;
			}
		}
		
		return rres;
	}
	/**
	 * Queued records are reported as "wait" whatever their stored status. Records marked "finish"
	 * are removed after being serialized, so each finished download appears in exactly one list
	 * and raises downfinish. The i-- keeps the index on the element that shifted into the removed
	 * slot.
	 */
	public String userdownlist() {
		if(!getserverstat().equals(SerRun)) {
			return resToJSONArray(new JSONObject(), getserverstat());
		}else{
			JSONArray ja = new JSONArray();

			for(int i=0; i<downelem.size(); i++){
				if(true == waitdownChk(downelem.get(i).key))
					downelem.get(i).downstat = "wait";
				ja.put(downelem.get(i).toJson());
			}
			
			for(int i=0; i<downelem.size(); i++){
				if(downelem.get(i).downstat.equals("finish")){
					printf("KONGDBG remove downelem: i=" + i);
					downelem.remove(i--);
					UserNotify = NotiFinish;
				}
			}

			return ja.toString();
		}
	}
	public String userdownnoti(){
		String noti= "";
		String result;
		
		// While the server is down, its status is returned and UserNotify is left untouched for
		// later.
		if(!getserverstat().equals(SerRun)) {
			noti = getserverstat();
		}else{
			noti = UserNotify;
			if(noti.equals(NotiFinish))
				printf("KONGDBG ready report the finish status!!");
			UserNotify = "";
		}

		result = notiToJSONArray(new JSONObject(), noti);
		return result;
	}
	class PolicyThread implements Runnable {
		public void run() {
			// Each pass runs in this order: heartbeat, error reports, merge of unfinished
			// downloads, restart of queued keys, then marking queued records as wait.
			while(threadout != true) {
				
				try {
					serverheart();
					String err_ret = cb.downerrinfo();
					try {
						JSONArray ja = new JSONArray(err_ret);
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = new JSONObject(ja.get(i).toString());
							// badurl, nosdcard and nospace drop the record and its queue entry,
							// while neterr only notifies the user.
							if (j.has("downkey") && j.has("errinfo")) {
								if (j.getString("errinfo").equals(ErrBadurl)) {
									downlistremove(j.getInt("downkey"));
									UserNotify = ErrBadurl;
								} else if (j.getString("errinfo").equals(ErrNetwork)) {

									UserNotify = ErrNetwork;
								} else if (j.getString("errinfo").equals(ErrNoSD)) {
									downlistremove(j.getInt("downkey"));
									UserNotify = ErrNoSD;
								} else if (j.getString("errinfo").equals(ErrNoSPC)) {
									downlistremove(j.getInt("downkey"));
									UserNotify = ErrNoSPC;
								}
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					// ################3 重置启动时候意外退出造成的数据错乱=================
					String ret = cb.downUnfinished();
					try {
						JSONArray ja = new JSONArray(ret);
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = new JSONObject(ja.get(i).toString());

							boolean repeat = false;
							for (int k = 0; k < downelem.size(); k++) {
								if (downelem.get(k).key == j
										.getInt("downkey")) {
									repeat = true;
									downelem.get(k).updatedetail(j);
								}
							}
							if (repeat == false) {
								if (j.has("downstat")) {
									downelem.add(new DownElem(j
											.getInt("downkey"), "stop"));
									downelem.lastElement().updatedetail(j);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					for (int i = 0; i < waitdown.length; i++) {
						if (waitdown[i] != 0) {
							printf("try to start: downkey=" + waitdown[i]);
							// Each reply goes through updaterecord as an "update": a "run" reply
							// dequeues the key, while "wait" keeps it queued for the next pass.
							String r = cb.downstart(waitdown[i]);
							updaterecord(r, "update");
						}
					}

					for (int i = 0; i < downelem.size(); i++) {
						printf("KONGDBG:" + "index=" + i + "  cn_name="
								+ downelem.get(i).cn_name + "  downstat="
								+ downelem.get(i).downstat + "  rate="
								+ downelem.get(i).rate);
						// This overrides any status that updatedetail just copied, for as long as
						// the key stays queued.
						if (true == waitdownChk(downelem.get(i).key)) {
							downelem.get(i).downstat = "wait";
						}
					}

					// Paces the loop at about two passes a second.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
};
