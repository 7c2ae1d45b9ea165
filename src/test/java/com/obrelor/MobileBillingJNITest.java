/*
 * Tests MobileBillingJNI against a loopback BillingServer whose isPaid is overridden to read the
 * static paid flag, so each test chooses whether payments succeed. Before each test, paid is
 * reset, NativeCalls is cleared and init runs with a fresh Activity. Answers read with
 * NativeCalls.next(0) must already be recorded when the call returns; the others wait up to 10 s
 * for the server's round trip.
 */
package com.obrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import host.BillingServer;
import host.NativeCalls;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MobileBillingJNITest {
	private static final String ANI = "5491155550000";
	private static BillingServer server;
	private static boolean paid;

	@BeforeClass
	public static void startServer() throws Exception {
		// The last argument is the ANI the server gives on a mobile network, which getAni's answer
		// must carry.
		server = new BillingServer(0, "YOUR_APK_ID", "YOUR_APK_SECRET", ANI) {
			@Override
			protected boolean isPaid() {
				return paid;
			}
		};
		System.setProperty("billing.rest_url", server.restUrl());
		System.setProperty("billing.wsdl_url", server.wsdlUrl());
	}

	@Before
	public void init() {
		paid = false;
		NativeCalls.clear();
		MobileBillingJNI.init(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private static String answer() throws InterruptedException {
		return NativeCalls.next(10000);
	}

	private static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) MobileBillingJNI.s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network's type matters here: wifi or mobile.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void getAniIsEmptyOnWifiAndTheCarriersOnMobile() throws Exception {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		MobileBillingJNI.getAni();
		// On wifi, getAni answers at once with no ANI and without asking the server.
		assertEquals("nativeReceivedAni()", NativeCalls.next(0));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		MobileBillingJNI.getAni();
		assertEquals("nativeReceivedAni(" + ANI + ")", answer());
	}

	@Test
	public void doChargeFailsForListedPacksAndWhileUnpaid() throws Exception {
		MobileBillingJNI.doCharge("svc", "telco", ANI, 4.5f, "pack.450");
		// This pack is refused at once, before any server call, whatever paid says.
		assertEquals("nativeDidPurchase(pack.450, 0)", NativeCalls.next(0));
		MobileBillingJNI.doCharge("svc", "telco", ANI, 1.99f, "gems.100");
		assertEquals("nativeDidPurchase(gems.100, 0)", answer());
		// Setting paid flips the same charge from 0 to 1.
		paid = true;
		MobileBillingJNI.doCharge("svc", "telco", ANI, 1.99f, "gems.100");
		assertEquals("nativeDidPurchase(gems.100, 1)", answer());
	}

	@Test
	public void checkValidationCodeAcceptsOnlyTheCodeSent() throws Exception {
		MobileBillingJNI.sendSuscriptionValidationMessage("Your code:", "svc", "telco", ANI);
		assertEquals("nativeSendCodeSuccess()", answer());
		MobileBillingJNI.checkValidationCode("000000");
		assertEquals("nativeCheckCodeFailed()", answer());
		MobileBillingJNI.checkValidationCode(server.sentCode("YOUR_APK_ID_"));
		assertEquals("nativeCheckCodeSuccess()", answer());
	}

	@Test
	public void checkTransactionFailsForListedPacksAndWhileUnpaid() throws Exception {
		MobileBillingJNI.checkTransaction("pack.900", "c0de");
		assertEquals("nativeDidPurchase(pack.900, 0)", NativeCalls.next(0));
		MobileBillingJNI.checkTransaction("gems.100", "c0de");
		assertEquals("nativeDidPurchase(gems.100, 0)", answer());
		paid = true;
		MobileBillingJNI.checkTransaction("gems.100", "c0de");
		assertEquals("nativeDidPurchase(gems.100, 1)", answer());
	}

	@Test
	public void doSuscribeAnswersItsStatusAndTheChecksFindIt() throws Exception {
		MobileBillingJNI.getSuscription("svc", "5491155550001");
		assertEquals("nativeDidCheckSuscription(0)", answer());
		paid = true;
		MobileBillingJNI.doSuscribe("svc", "telco", "5491155550001");
		assertEquals("nativeDidSuscribe(1)", answer());
		MobileBillingJNI.checkSuscription("svc", server.suscriptionCode("svc", "5491155550001"));
		// A known subscription code first answers nativeSetAni with the subscribed number, then
		// nativeDidCheckSuscription(1).
		assertEquals("nativeSetAni(5491155550001)", answer());
		assertEquals("nativeDidCheckSuscription(1)", answer());
		MobileBillingJNI.getSuscription("svc", "5491155550001");
		assertEquals("nativeDidCheckSuscription(1)", answer());
		// An unknown code answers 0.
		MobileBillingJNI.checkSuscription("svc", "no-such-code");
		assertEquals("nativeDidCheckSuscription(0)", answer());
		paid = false;
		// Unpaid, a subscription for another number answers 0.
		MobileBillingJNI.doSuscribe("svc", "telco", "5491155550002");
		assertEquals("nativeDidSuscribe(0)", answer());
	}

	@Test
	public void setWGLoginIsKeptForALaterInit() throws Exception {
		MobileBillingJNI.setWGLogin("wg1");
		MobileBillingJNI.init(Robolectric.buildActivity(Activity.class).setup().get());
		MobileBillingJNI.sendSuscriptionValidationMessage("Your code:", "svc", "telco", ANI);
		assertEquals("nativeSendCodeSuccess()", answer());
		assertNotNull(server.sentCode("YOUR_APK_ID_wg1"));
	}
}
