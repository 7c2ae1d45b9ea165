/*
 * Checks that MultiPlatformJNI.getDeviceId reads ANDROID_ID again on each call after init, so a
 * value changed later is seen.
 */
package com.obrelor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiPlatformJNITest {

	@Test
	public void deviceIdIsTheAndroidIdOrEmpty() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultiPlatformJNI.init(activity);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		assertEquals("a1b2c3d4", MultiPlatformJNI.getDeviceId());
		// A missing ANDROID_ID comes back as an empty string, not null.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("", MultiPlatformJNI.getDeviceId());
	}
}
