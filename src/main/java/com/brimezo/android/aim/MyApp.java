/*
 * Holds process-wide state in static fields. These are one shared HTTP client, configured once
 * when the class loads, and the play list, repeat, shuffle and service fields that playback code
 * elsewhere reads.
 */
package com.brimezo.android.aim;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;

public class MyApp extends Application {
	
	
	static final String DOWNLOAD_DIR = "/sdcard/media/music/";
	
	/**
	 * The multi-threaded connection manager lets several background tasks use this one client at
	 * the same time.
	 */
	final static HttpClient HTTP_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());
	/**
	 * Retries a failed request up to 3 times, including requests that were already sent.
	 */
	final static DefaultHttpMethodRetryHandler RETRY_HANDLER = new DefaultHttpMethodRetryHandler(3, true);
	static {
		HTTP_CLIENT.getParams().setParameter("http.method.retry-handler", RETRY_HANDLER);
		HTTP_CLIENT.getParams().setParameter("http.useragent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; .NET CLR 3.5.30729)");
		// Both limits are 15,000 ms: the wait for a pooled connection and the socket read timeout.
		HTTP_CLIENT.getParams().setParameter("http.connection-manager.timeout", new Long(15 * 1000));
        HTTP_CLIENT.getParams().setParameter("http.socket.timeout", new Integer(15 * 1000));
        // Cookies are ignored, so no session state is kept between requests.
        HTTP_CLIENT.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.IGNORE_COOKIES);
	}
	
	final static ArrayList<HashMap<String, Object>> mPlayList = new ArrayList<HashMap<String, Object>>();
	enum RepeatMode { OFF, ONE, ALL };
	static RepeatMode mRepeatMode = RepeatMode.OFF;
	static boolean mIsShuffle = false;
	static boolean mIsVisible;
	static PlayService mService;

	
}
