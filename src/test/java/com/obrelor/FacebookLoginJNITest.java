/*
 * Tests FacebookLoginJNI, whose signed-in person comes from the facebook.user.* system properties.
 * Before each test, onCreate runs with a fresh Activity, as HostActivity does, and NativeCalls is
 * cleared. Login and logout answer through native callbacks.
 */
package com.obrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import host.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginJNITest {

	@Before
	public void onCreate() {
		FacebookLoginJNI.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookLoginJNI.onCreate(null);
		NativeCalls.clear();
	}

	private static String answer() throws InterruptedException {
		// Running the main looper first lets any work posted there produce its callback before the
		// wait.
		shadowOf(Looper.getMainLooper()).idle();
		return NativeCalls.next(5000);
	}

	@Test
	public void doLoginSignsInThePersonSetAndDoLogoutSignsOut() throws Exception {
		System.setProperty("facebook.user.id", "1001");
		System.setProperty("facebook.user.name", "Ann Example");
		System.setProperty("facebook.user.email", "ann@example.com");
		FacebookLoginJNI.doLogin();
		assertEquals("doLoginSuccess(1001)", answer());
		assertEquals("1001", FacebookLoginJNI.getUserId());
		assertEquals("Ann Example", FacebookLoginJNI.getName());
		assertEquals("ann@example.com", FacebookLoginJNI.getEmail());
		assertTrue(FacebookLoginJNI.isFBSessionOpen());

		FacebookLoginJNI.doLogout();
		assertEquals("doLogoutFinished()", answer());
		assertFalse(FacebookLoginJNI.isFBSessionOpen());
	}

	@Test
	public void doLoginFailsWithNoPersonSet() throws Exception {
		// Without a user id there is no person to sign in, so doLogin answers doLoginFailure.
		System.clearProperty("facebook.user.id");
		FacebookLoginJNI.doLogin();
		assertEquals("doLoginFailure()", answer());
	}
}
