/*
 * Stand-in for Flurry analytics' FlurryAgent, whose served versions lack these calls: it logs
 * the session's start and end through android.util.Log and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG	=	"FlurryAgent";
	
	public static void onStartSession(Context context, String apiKey){
		Log.i(TAG, "session started, key " + apiKey);
	}
	
	public static void onEndSession(Context context){
		Log.i(TAG, "session ended");
	}
}
