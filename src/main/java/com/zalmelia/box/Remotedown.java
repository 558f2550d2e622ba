package com.zalmelia.box;

interface Remotedown {
	String	newdown(String param);
	String 	downstart(int no);
	String 	downstop(int no);
	String 	downstat(int no);
	String 	downerrinfo();
	String 	downUnfinished();
	String 	serverheart();
}
