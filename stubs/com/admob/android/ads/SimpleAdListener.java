/*
 * Stand-in for the old AdMob SDK's SimpleAdListener, which no registry serves: every callback
 * does nothing.
 */
package com.admob.android.ads;

public class SimpleAdListener {
	public void onFailedToReceiveAd(AdView adView){}
	
	public void onFailedToReceiveRefreshedAd(AdView adView){}
	
	public void onReceiveAd(AdView adView){}
	
	public void onReceiveRefreshedAd(AdView adView){}
}
