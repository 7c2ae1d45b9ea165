/*
 * Stores the activity passed to init and reads the device's Android ID through it, returning ""
 * when none exists; getDeviceId needs init first.
 */
package com.obrelor;

import android.app.Activity;
import android.provider.Settings;

public class MultiPlatformJNI {
	public static Activity mainActivity;
	public static void init(Activity activity){
		mainActivity = activity;
	}

	// Android-specific methods
	public static String getDeviceId(){
		String android_id = Settings.Secure.getString(mainActivity.getContentResolver(),Settings.Secure.ANDROID_ID);
		if(android_id == null) android_id = "";
		return android_id;
	}
}
