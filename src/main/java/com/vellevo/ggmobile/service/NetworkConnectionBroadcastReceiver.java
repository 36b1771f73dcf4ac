/*
 * Listens for connectivity-change broadcasts and, when the mobile or WiFi network is connected or
 * connecting, announces it with an INTERNET_CONNECTION_RESTORED broadcast and starts sending saved
 * lessons through AnswersSender. Each radio's state is read separately, so a device without one
 * radio still has the other checked.
 */
package com.vellevo.ggmobile.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.vellevo.ggmobile.VellevoApplication;
import com.vellevo.ggmobile.lesson.AnswersSender;

public class NetworkConnectionBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Overwritten on every connectivity broadcast, so they hold only the last computed result.
	 */
	private boolean isMobileConnection = false;
	private boolean isWifiConnection = false;
	
	public final static String INTERNET_CONNECTION_RESTORED = "INTERNET_CONNECTION_RESTORED";

	@Inject private VellevoApplication application;
	
    @Override
    public void onReceive(final Context context, final Intent intent) {

    	// Broadcasts with any other action are ignored.
    	if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
    	{
    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		if(connectivityManager != null)
    		{
    			NetworkInfo.State mobileState = null;
    			NetworkInfo.State wifiState = null;

    			try {
    				// getNetworkInfo may return null for a missing radio; the catch leaves that
    				// state null, and each radio is read on its own.
    				mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
    			}
    			catch (NullPointerException e) {}
    			try {
    				wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
    			}
    			catch (NullPointerException e) {}

    			// A null state gives false; both CONNECTED and CONNECTING count as available, so
    			// this can fire before a link is fully up.
    			isMobileConnection = mobileState!= null && mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING;
    			isWifiConnection = wifiState != null && wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING;
    			
    			if (isMobileConnection || isWifiConnection){
    				Intent i = new Intent();
    				// The action is the public constant above, so receivers must register for that
    				// exact value.
    				i.setAction(INTERNET_CONNECTION_RESTORED);
    				context.sendBroadcast(i);
    				new AnswersSender(context).sendSavedLesson(context);
    			}
    		}
    	}
    }
}
