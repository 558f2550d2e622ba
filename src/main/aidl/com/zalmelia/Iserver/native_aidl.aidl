// The contract between this app and the simu server app: each call takes and gives text.
package com.zalmelia.Iserver;

interface native_aidl {
	String newdown(String param);
	String downstart(String param);
	String downstop(String param);
	String downstat(String param);
	String downerrinfo(String param);
	String downUnfinished(String param);
	String callAPP(String param);
	String getCount(String param);
}
