/*
 * Tests the DrateNor singleton against a loopback AdServer under Robolectric, checking it through
 * the requests the server records and the listener calls it queues. The server starts once for the
 * class, and its address goes into the system properties from which DrateNor takes its base and
 * IP-info URLs. Each test resets the singleton by reflection, calls initialize and startSession,
 * which posts to /v1/connect/, and then loads, shows, or drives the ad page's JavaScript
 * interface. Listener callbacks are posted to the main looper, so Listener.next runs that looper
 * while it waits.
 */
package com.dratenor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.AdServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrateNorTest {
	/** A moment whose answer is over 1024 chars long. */
	private static final String LONG_MOMENT = "level_up_" + "x".repeat(1024);
	/**
	 * Shared by every test in the class; only its recorded requests are reset between tests.
	 */
	private static AdServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty listener
	 * queue.
	 */
	private final Listener listener = new Listener();

	@BeforeClass
	public static void startServer() throws Exception {
		// "FR" is the country the server's IP-info answer gives, as the second test checks; the
		// moments after it are answered as rewarded, and LONG_MOMENT is 9 + 1024 = 1033 chars
		// long.
		server = new AdServer(0, "FR", "level_up", LONG_MOMENT);
		System.setProperty("dratenor.base_url", server.base());
		// The second test swaps this URL for an error path and puts it back when it is done.
		System.setProperty("dratenor.ipinfo_url", server.base() + "json");
	}

	@Before
	public void forgetEarlierRequests() {
		// Without this, awaitRequest could match a request left over from an earlier test instead
		// of this test's own.
		server.clearRequests();
	}

	/** The app's first DrateNor.initialize, as if the process had just started. */
	private DrateNor initialize(String secret, boolean debug) throws Exception {
		// Clearing the static instance means initialize cannot find the DrateNor an earlier test
		// made, so the secret, debug flag and base URL given here all take effect.
		Field instance = DrateNor.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return DrateNor.initialize(app, secret, debug);
	}

	private void setNetworkCountry(String iso) {
		// An empty ISO code means there is no network country, which makes the SDK fall back to
		// the IP-info service.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
	}

	@Test
	public void startSessionConnectsWithDeviceCountryAndLocation() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.4);
		location.setLongitude(-3.7);
		// A simulated GPS fix is what fills the connect request's lat, lng and prov fields.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		setNetworkCountry("es");
		DrateNor drateNor = initialize("s3cret", true);
		drateNor.startSession();

		JSONObject connect = new JSONObject(server.awaitRequest("POST /v1/connect/", 5000));
		assertEquals("s3cret", connect.getString("secret"));
		assertEquals(android.os.Build.DEVICE, connect.getString("device"));
		assertEquals("android", connect.getString("os"));
		assertTrue(connect.getBoolean("debug"));
		assertEquals("es", connect.getString("country"));
		assertEquals(40.4, connect.getDouble("lat"), 1e-9);
		assertEquals(-3.7, connect.getDouble("lng"), 1e-9);
		assertEquals(LocationManager.GPS_PROVIDER, connect.getString("prov"));
		assertTrue(drateNor.isConnected());
	}

	@Test
	public void startSessionTakesTheCountryFromIpInfoWithoutANetworkCountry() throws Exception {
		setNetworkCountry("");
		initialize("s3cret", false).startSession();
		// The server's IP-info answer supplies FR here.
		assertEquals("FR", new JSONObject(server.awaitRequest("POST /v1/connect/", 5000)).getString("country"));

		// An IP-info service that answers an error gives no country.
		System.setProperty("dratenor.ipinfo_url", server.base() + "v1/none");
		try {
			// The connect still goes out when the lookup fails; only its country is left empty.
			initialize("s3cret", false).startSession();
		} finally {
			// Restoring the URL in finally keeps later tests on the working IP-info answer even if
			// this call throws.
			System.setProperty("dratenor.ipinfo_url", server.base() + "json");
		}
		assertEquals("", new JSONObject(server.awaitRequest("POST /v1/connect/", 5000)).getString("country"));
	}

	@Test(timeout = 30000)
	public void loadRewardTellsRewardedOrNot() throws Exception {
		DrateNor drateNor = initialize("s3cret", false);
		drateNor.startSession();
		drateNor.loadReward(activity(), "level_up", listener);
		assertEquals("onRewarded", listener.next());
		drateNor.loadReward(activity(), "unknown_moment", listener);
		assertEquals("onNotRewarded", listener.next());
		// With no reward loaded nothing is shown, and the next load still goes through.
		assertFalse(drateNor.showReward(listener));
		drateNor.loadReward(activity(), "level_up", listener);
		assertEquals("onRewarded", listener.next());
	}

	/** After a first load, two more: the second before the first is answered, its answer over 1024 chars. */
	@Test(timeout = 30000)
	public void twoLoadsOnTheUiThreadAreBothAnswered() throws Exception {
		DrateNor drateNor = initialize("s3cret", false);
		drateNor.startSession();
		Activity activity = activity();
		drateNor.loadReward(activity, "level_up", listener);
		assertEquals("onRewarded", listener.next());
		// Both loads start before the main looper runs again, so the second is still pending when
		// the third begins. next returns each answer as it arrives, so two onRewarded pass in
		// either order.
		drateNor.loadReward(activity, "level_up", listener);
		drateNor.loadReward(activity, LONG_MOMENT, listener);
		assertEquals("onRewarded", listener.next());
		assertEquals("onRewarded", listener.next());
	}

	@Test(timeout = 30000)
	public void onFailedMayLoadAgainOnTheUiThread() throws Exception {
		AdServer lost = new AdServer(0, "FR", "level_up");
		// The DrateNor built next keeps this server's address. The property is put back at once so
		// that later initializations use the shared server again.
		System.setProperty("dratenor.base_url", lost.base());
		final DrateNor drateNor = initialize("s3cret", false);
		System.setProperty("dratenor.base_url", server.base());
		drateNor.startSession();
		assertTrue(drateNor.isConnected());
		// Once lost is stopped, the load request cannot reach the address the instance kept, so it
		// fails with ERROR_CODE_INTERNAL_ERROR.
		lost.stop();
		final Activity activity = activity();
		drateNor.loadReward(activity, "level_up", new Listener() {
			@Override
			public void onFailed(int error) {
				listener.onFailed(error);
				// This second load runs from inside the failure callback on the main thread. It
				// reports to the plain listener, so it fails once more without loading again, and
				// exactly two onFailed arrive.
				drateNor.loadReward(activity, "level_up", listener);
			}
		});
		assertEquals("onFailed " + DrateNor.ERROR_CODE_INTERNAL_ERROR, listener.next());
		assertEquals("onFailed " + DrateNor.ERROR_CODE_INTERNAL_ERROR, listener.next());
	}

	@Test
	public void aRefusedConnectLeavesTheSdkDisconnected() throws Exception {
		// With a null secret the server refuses the connect, so isConnected stays false.
		DrateNor drateNor = initialize(null, false);
		drateNor.startSession();
		assertFalse(drateNor.isConnected());
		drateNor.loadReward(activity(), "level_up", listener);
		assertEquals("onFailed " + DrateNor.ERROR_CODE_SERVER_DISCONNECTED, listener.next());
		// The load fails without asking the server, so no getmoment request arrives within 500 ms.
		assertEquals(null, server.awaitRequest("POST /v1/getmoment/", 500));
	}

	@Test
	public void showRewardOpensTheAdPageWithTheConnectionKey() throws Exception {
		DrateNorAdActivity ad = showReward();
		String url = ad.getIntent().getStringExtra("url");
		// The ad URL is the base URL plus "ads/" plus the moment.
		assertEquals(server.base() + "ads/level_up", url);
		DrateNorWebView webView = webView(ad);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// The page load carries the connection id from the intent as a "Token <id>" Authorization
		// header.
		assertEquals("Token " + ad.getIntent().getStringExtra("connection_id"),
				shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
		// The shadow web view only records loads, so the page start is fired by hand, and that is
		// what produces onShow.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		assertEquals("onShow", listener.next());
	}

	@Test
	public void thePageRedeemsWithAnEmail() throws Exception {
		// "Android" is the interface name the page's script calls.
		Object page = shadowOf(webView(showReward())).getJavascriptInterface("Android");
		DrateNor.setEmail("ann@example.com");
		assertEquals("ann@example.com", call(page, "getEmail"));
		// A valid address makes sendEmail return true and post a savemoment request whose body
		// contains that address.
		assertEquals(true, call(page, "sendEmail", "ann@example.com"));
		assertTrue(server.awaitRequest("POST /v1/savemoment/", 5000).contains("ann@example.com"));
		assertEquals(false, call(page, "sendEmail", "not-an-email"));
	}

	@Test
	public void thePageClosesTheAd() throws Exception {
		DrateNorAdActivity ad = showReward();
		// A single closeWindow dismisses the ad, finishes the activity, destroys the web view and
		// sends a rejectmoment request.
		call(shadowOf(webView(ad)).getJavascriptInterface("Android"), "closeWindow");
		assertEquals("onDismiss", listener.next());
		assertTrue(ad.isFinishing());
		assertTrue(shadowOf(webView(ad)).wasDestroyCalled());
		assertNotNull(server.awaitRequest("GET /v1/rejectmoment/", 5000));
	}

	@Test
	public void getRequestsSendTheirParametersInTheQuery() throws Exception {
		// get() waits for the request to finish. For a GET request the JSON fields become the
		// query, so {"reason":"closed"} is sent as reason=closed.
		new DrateNorAPIRestClient().rejectMoment(new JSONObject().put("reason", "closed"), "key").get();
		assertEquals("reason=closed", server.awaitRequest("GET /v1/rejectmoment/", 5000));
	}

	@Test
	public void endSessionDisconnectsAboutTenSecondsAfterTheLastSession() throws Exception {
		DrateNor drateNor = initialize("s3cret", false);
		drateNor.startSession();
		// Two sessions are open now, so the first endSession below leaves one still open.
		drateNor.startSession();
		assertTrue(drateNor.isConnected());
		drateNor.endSession();
		Thread.sleep(5000);
		// Only this call ends the last session. If the first endSession had started the 10 s wait,
		// the disconnect would arrive about 5 s after this point and fail the 9000 ms check.
		drateNor.endSession();
		long start = System.currentTimeMillis();
		assertNotNull(server.awaitRequest("GET /v1/disconnect/", 15000));
		assertTrue(System.currentTimeMillis() - start >= 9000);
	}

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Loads a reward, shows it and brings up the ad activity that showReward started. */
	private DrateNorAdActivity showReward() throws Exception {
		DrateNor drateNor = initialize("s3cret", false);
		drateNor.startSession();
		drateNor.loadReward(activity(), "level_up", listener);
		assertEquals("onRewarded", listener.next());
		assertTrue(drateNor.showReward(listener));
		// This takes the intent that showReward started; building the ad activity from it stands
		// in for the system launching it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(DrateNorAdActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DrateNorAdActivity.class, intent).setup().get();
	}

	private static DrateNorWebView webView(Activity ad) {
		ViewGroup content = ad.findViewById(android.R.id.content);
		// The web view is the first child of the layout that DrateNorAdActivity puts into the
		// content view.
		return (DrateNorWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Calls a method of the page's JavaScript interface, as the page's script does. */
	private static Object call(Object page, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		// Every parameter is matched as String, which suits the interface methods the tests call.
		java.util.Arrays.fill(types, String.class);
		Method method = page.getClass().getDeclaredMethod(name, types);
		// setAccessible lets the call go through even when the interface class or its method is
		// not public.
		method.setAccessible(true);
		return method.invoke(page, (Object[]) args);
	}

	/** Records the app's listener calls, which come on the main thread. */
	private static class Listener implements DrateNor.OnLoadListener, DrateNor.OnShowListener {
		private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException {
			// The loop runs for up to 10 s and runs the main looper before each 10 ms poll, so
			// posted callbacks reach the queue. It returns null on timeout, which makes the
			// caller's assertEquals fail.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
				shadowOf(Looper.getMainLooper()).idle();
				String call = calls.poll(10, TimeUnit.MILLISECONDS);
				if (call != null) {
					return call;
				}
			}
			return null;
		}

		public void onFailed(int error) { calls.add("onFailed " + error); }
		public void onNotRewarded() { calls.add("onNotRewarded"); }
		public void onRewarded() { calls.add("onRewarded"); }
		public void onShow() { calls.add("onShow"); }
		public void onDismiss() { calls.add("onDismiss"); }
		public void onLeftApplication() { calls.add("onLeftApplication"); }
	}
}
