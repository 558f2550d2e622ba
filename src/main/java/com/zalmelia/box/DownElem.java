/*
 * Holds one download record keyed by the int downkey from the server. updatedetail copies the
 * display fields from a server JSON object, updatestat replaces only the status, and toJson writes
 * the fields back out together with the key.
 */
package com.zalmelia.box;

import org.json.JSONObject;

class DownElem{
	int key;
	String cn_name;
	String size;
	String pic;
	String platfrom;
	String gametype;
	String downstat;
	int rate;
	/**
	 * Only the key and the status are set here, so cn_name, size, pic, platfrom and gametype stay
	 * null and rate stays 0 until updatedetail succeeds.
	 */
	DownElem(int k,String s){
		key = k;
		downstat = s;
	}
	/**
	 * Fields are copied only when all six string keys are present; otherwise nothing changes. A
	 * getter that throws part way leaves the fields already copied in place.
	 */
	public void updatedetail(JSONObject j){
		try {
			if(j.has("cn_name") && j.has("size") && j.has("pic") && 
					j.has("platfrom") && j.has("gametype") && j.has("downstat")){
				cn_name = j.getString("cn_name");
				size = j.getString("size");
				pic = j.getString("pic");
				platfrom = j.getString("platfrom");
				gametype = j.getString("gametype");
				downstat = j.getString("downstat");
				rate = j.getInt("rate");
			}else{
				System.out.println("updatedetail: JSON leak some elem...");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void updatestat(String stat){
		downstat = stat;
	}
	public JSONObject toJson(){
		JSONObject j = new JSONObject();
		try {
			// The key is written as "downkey", the same name updaterecord and the merge loop read
			// from server replies.
			j.put("downkey", key);
			j.put("cn_name", cn_name);
			j.put("size", size);
			j.put("pic", pic);
			j.put("platfrom", platfrom);
			j.put("gametype", gametype);
			j.put("downstat", downstat);
			j.put("rate", rate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return j;
	}
}
