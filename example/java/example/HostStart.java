// The host's start, run by Robolectric (mvn -Pexample test): it starts the ad and billing servers'
// stand-ins on loopback unless the settings point elsewhere, brings HostActivity up and makes the
// game's calls given in the system property "calls", printing each answer as it comes.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dratenor.api.DrateNor;

import host.AdServer;
import host.BillingServer;
import host.NativeCalls;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostStart {
	private static final String DEFAULT_CALLS = "MultiPlatformJNI.getDeviceId;"
			+ "App42UserJNI.createUser ann ann@example.com pw1;App42UserJNI.loginUser ann pw1;"
			+ "MobileBillingJNI.getAni;DrateNor.loadReward level_up;DrateNor.showReward";

	@Test
	public void start() throws Exception {
		if (System.getProperty("dratenor.base_url") == null) {
			AdServer ads = new AdServer(0, "FR", "level_up");
			System.setProperty("dratenor.base_url", ads.base());
			System.setProperty("dratenor.ipinfo_url", ads.base() + "json");
		}
		if (System.getProperty("billing.rest_url") == null) {
			BillingServer billing = new BillingServer(0, "YOUR_APK_ID", "YOUR_APK_SECRET", "5491155550000");
			System.setProperty("billing.rest_url", billing.restUrl());
			System.setProperty("billing.wsdl_url", billing.wsdlUrl());
		}
		setDefault("dratenor.secret", "example-secret");
		setDefault("facebook.user.id", "1001");
		setDefault("facebook.user.name", "Ann Example");
		setDefault("facebook.user.email", "ann@example.com");

		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		for (String call : System.getProperty("calls", DEFAULT_CALLS).split(";")) {
			if (!call.trim().isEmpty()) {
				System.out.println("> " + call.trim());
				call(controller.get(), call.trim().split("\\s+"));
				settle();
			}
		}
		controller.pause().stop().destroy();
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private static void call(HostActivity activity, String[] words) throws Exception {
		String className = words[0].substring(0, words[0].indexOf('.'));
		String methodName = words[0].substring(className.length() + 1);
		Listener listener = new Listener();
		if (words[0].equals("DrateNor.loadReward")) {
			DrateNor.getInstance().loadReward(activity, words[1], listener);
		} else if (words[0].equals("DrateNor.showReward")) {
			System.out.println("showReward: " + DrateNor.getInstance().showReward(listener));
			Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println("ad activity url: " + (ad == null ? null : ad.getStringExtra("url")));
		} else {
			for (Method method : Class.forName("com.obrelor." + className).getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == words.length - 1) {
					Object[] args = new Object[words.length - 1];
					for (int i = 0; i < args.length; i++) {
						args[i] = convert(words[i + 1], method.getParameterTypes()[i]);
					}
					Object result = method.invoke(null, args);
					if (method.getReturnType() != void.class) {
						System.out.println(methodName + ": " + result);
					}
					return;
				}
			}
			throw new IllegalArgumentException("no such call: " + String.join(" ", words));
		}
	}

	private static Object convert(String word, Class<?> type) {
		if (type == int.class) {
			return Integer.valueOf(word);
		} else if (type == float.class) {
			return Float.valueOf(word);
		} else if (type == boolean.class) {
			return Boolean.valueOf(word);
		}
		return word;
	}

	/** Runs the main thread's work and waits until the answers stop coming for a while. */
	private static void settle() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (NativeCalls.next(50) != null) {
				end = System.currentTimeMillis() + 1500;
			}
		}
	}

	/** Prints the app's listener calls. */
	private static class Listener implements DrateNor.OnLoadListener, DrateNor.OnShowListener {
		public void onFailed(int error) { System.out.println("listener onFailed(" + error + ")"); }
		public void onNotRewarded() { System.out.println("listener onNotRewarded()"); }
		public void onRewarded() { System.out.println("listener onRewarded()"); }
		public void onShow() { System.out.println("listener onShow()"); }
		public void onDismiss() { System.out.println("listener onDismiss()"); }
		public void onLeftApplication() { System.out.println("listener onLeftApplication()"); }
	}
}
