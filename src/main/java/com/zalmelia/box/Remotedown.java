/*
 * Declares string-returning download-control calls, three of them keyed by an int download key.
 */
package com.zalmelia.box;

interface Remotedown {
	String	newdown(String param);
	String 	downstart(int downkey);
	String 	downstop(int downkey);
	String 	downstat(int downkey);
	String 	downerrinfo();
	String 	downUnfinished();
	String 	serverheart();
}
