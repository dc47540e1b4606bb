/*
 * Base logger that filters messages by verbosity and stamps each accepted message with the current
 * time, formatted date and process id before passing it to the subclass's log method.
 */
package com.calsavex.sticknfind.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class LogDelegate{
	
	public final static int VERBOSE_LOW = 0;
	public final static int VERBOSE_MED = 1;
	public final static int VERBOSE_ALL = 2;

	int mVerbose;
    SimpleDateFormat dateFormat;

	public LogDelegate(int verbose){
		setVerbose(verbose);
	}
	
	public abstract void log(long millis, String date, int pid, String tag, String msg);
	
	/**
	 * Only 1 and 2 are kept. Any other value, such as -1, 0 or 5, falls back to VERBOSE_LOW.
	 */
	public void setVerbose(int verbose){
		if(verbose > VERBOSE_LOW && verbose <= VERBOSE_ALL)
			mVerbose = verbose;
		else
			mVerbose = VERBOSE_LOW;
	}
	
	public void feed(int verbose, String tag, String msg){
		Calendar now = Calendar.getInstance();
	    dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	    // A message passes when its level is at most mVerbose. At VERBOSE_MED, for example, levels
	    // 0 and 1 are logged and level 2 is dropped.
	    if(verbose <= mVerbose){
	    	log(System.currentTimeMillis(), dateFormat.format(now.getTime()), android.os.Process.myPid(), tag, msg);
	    }
	}
	
}
