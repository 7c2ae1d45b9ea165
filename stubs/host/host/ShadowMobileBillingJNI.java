// Stand-in for the native game's side of MobileBillingJNI: each native method records its call.
package host;

import com.obrelor.MobileBillingJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native library backs these methods. Ints are recorded in decimal, so a test waits for text
 * such as "nativeDidPurchase(gold, 0)".
 */
@Implements(MobileBillingJNI.class)
public class ShadowMobileBillingJNI {

	@Implementation
	protected static void nativeReceivedAni(String ani) {
		NativeCalls.record("nativeReceivedAni", ani);
	}

	@Implementation
	protected static void nativeDidPurchase(String product, int success) {
		NativeCalls.record("nativeDidPurchase", product, success);
	}

	@Implementation
	protected static void nativeSendCodeSuccess() {
		NativeCalls.record("nativeSendCodeSuccess");
	}

	@Implementation
	protected static void nativeSendCodeFailed() {
		NativeCalls.record("nativeSendCodeFailed");
	}

	@Implementation
	protected static void nativeCheckCodeSuccess() {
		NativeCalls.record("nativeCheckCodeSuccess");
	}

	@Implementation
	protected static void nativeCheckCodeFailed() {
		NativeCalls.record("nativeCheckCodeFailed");
	}

	@Implementation
	protected static void nativeDidCheckSuscription(int subscribed) {
		NativeCalls.record("nativeDidCheckSuscription", subscribed);
	}

	@Implementation
	protected static void nativeDidCheckSuscriptionFailed() {
		NativeCalls.record("nativeDidCheckSuscriptionFailed");
	}

	@Implementation
	protected static void nativeDidSuscribe(int subscribed) {
		NativeCalls.record("nativeDidSuscribe", subscribed);
	}

	@Implementation
	protected static void nativeSetAni(String pAni) {
		NativeCalls.record("nativeSetAni", pAni);
	}
}
