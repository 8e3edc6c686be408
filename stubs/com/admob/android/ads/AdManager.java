/*
 * Stand-in for the old AdMob SDK's AdManager, which no registry serves: it only keeps the
 * test devices it is given. No ad service is reached.
 */
package com.admob.android.ads;

public class AdManager {
	private static String[] testDevices;
	
	public static void setTestDevices(String[] devices){
		testDevices	=	devices;
	}
}
