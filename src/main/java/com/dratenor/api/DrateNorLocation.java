/*
 * Tracks device location through Android's LocationManager. initialize chooses the best enabled
 * provider for fine accuracy at low power and registers this object for updates; when GPS is
 * chosen, it also registers the network provider. The update callbacks do nothing, so a fix is
 * only ever read through getLastKnownLocation in getLocation. stopLocation removes the
 * registrations, and getLocation returns null before initialize has run.
 */
package com.dratenor.api;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

public class DrateNorLocation implements LocationListener{
	private LocationManager lm;
	/**
	 * Stays null until initialize runs, and it can still be null if getBestProvider finds no
	 * enabled provider.
	 */
	String mProvider;
	private final String LOG_TAG = "DrateNor";
	
	public Location getLocation(){
		Location loc = null;
		// An exception such as a SecurityException for missing permission is logged and turns into
		// a null result.
		if (lm != null){
			try{
				loc = lm.getLastKnownLocation(mProvider);
				// For example, if GPS was chosen but has no cached fix, the last network fix is
				// returned instead.
				if(loc == null && LocationManager.GPS_PROVIDER.equals(mProvider)){
					loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			catch (Exception e){
				Log.e(LOG_TAG, e.getMessage());
			}
		}
		return loc;
	}
	
	public void initialize(Context context){
		try{
			// lm is assigned before the steps that follow it, so if one of them throws, later
			// calls still skip this whole block.
			if(lm == null){
				lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
				Criteria cri = new Criteria();
				cri.setAccuracy(Criteria.ACCURACY_FINE);
				cri.setAltitudeRequired(false);
				cri.setBearingRequired(false);
				cri.setCostAllowed(true);
				cri.setPowerRequirement(Criteria.POWER_LOW);
				mProvider = lm.getBestProvider(cri, true);
				Log.d(LOG_TAG, "Best Provider " + mProvider);
				// The numbers are at least 60000 ms and 5 metres between updates.
				lm.requestLocationUpdates(mProvider, 60000, 5, this);
				if(LocationManager.GPS_PROVIDER.equals(mProvider)){
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 5, this);
				}
			}
		}catch (Exception e){
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	/**
	 * removeUpdates(this) removes both the main registration and the extra network registration.
	 */
	public void stopLocation(){
		if(lm != null){
			lm.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) { }
	@Override
	public void onProviderDisabled(String provider) { }
	@Override
	public void onProviderEnabled(String provider) { }
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	
}
