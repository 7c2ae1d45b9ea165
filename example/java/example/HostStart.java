// The host's start, run by Robolectric (mvn -Pexample test): it gives the device its ANDROID_ID,
// starts the ad and billing servers' stand-ins on loopback unless the settings point elsewhere,
// brings HostActivity up and makes the game's calls given in the system property "calls", printing
// each answer as it comes. For an ad it also does the system's and the page's part; after it stops
// HostActivity it waits for the SDK's disconnect.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.dratenor.api.DrateNor;
import com.dratenor.api.DrateNorAdActivity;
import com.dratenor.api.DrateNorWebView;

import host.AdServer;
import host.BillingServer;
import host.NativeCalls;

import java.lang.reflect.Field;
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
			+ "App42UserJNI.createUser ann ann@example.com pw1;App42UserJNI.loginUser ann pw1;App42UserJNI.logoutUser ann $3;"
			+ "MobileBillingJNI.getAni;DrateNor.setEmail ann@example.com;DrateNor.loadReward level_up;DrateNor.showReward;"
			+ "Android.getEmail;Android.sendEmail ann@example.com;Android.sendEmail ann.example.com;Android.closeWindow";
	/** The ad activity that the last showReward started, once brought up. */
	private static DrateNorAdActivity ad;
	/** The last native callback, as "name(arg, ...)". */
	private static String lastCallback;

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
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				System.getProperty("android_id", "3f2a9c41d07be865"));

		ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
		for (String call : System.getProperty("calls", DEFAULT_CALLS).split(";")) {
			if (!call.trim().isEmpty()) {
				System.out.println("> " + call.trim());
				call(controller.get(), withCallbackArguments(call.trim().split("\\s+")));
				settle();
			}
		}
		controller.pause().stop().destroy();
		System.out.println("> HostActivity stopped; waiting for the SDK's disconnect");
		awaitDisconnect();
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/** Puts for each argument $N the N-th argument of the last native callback. */
	private static String[] withCallbackArguments(String[] words) {
		for (int i = 1; i < words.length; i++) {
			if (words[i].matches("\\$\\d+")) {
				String[] given = lastCallback.substring(lastCallback.indexOf('(') + 1, lastCallback.length() - 1).split(", ", -1);
				words[i] = given[Integer.parseInt(words[i].substring(1)) - 1];
			}
		}
		return words;
	}

	private static void call(HostActivity activity, String[] words) throws Exception {
		String className = words[0].substring(0, words[0].indexOf('.'));
		String methodName = words[0].substring(className.length() + 1);
		Listener listener = new Listener();
		if (words[0].equals("DrateNor.loadReward")) {
			DrateNor.getInstance().loadReward(activity, words[1], listener);
		} else if (words[0].equals("DrateNor.showReward")) {
			System.out.println("showReward: " + DrateNor.getInstance().showReward(listener));
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				String url = intent.getStringExtra("url");
				System.out.println("ad activity url: " + url);
				ad = Robolectric.buildActivity(DrateNorAdActivity.class, intent).setup().get();
				DrateNorWebView page = webView();
				shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
			}
		} else if (words[0].equals("DrateNor.setEmail")) {
			DrateNor.setEmail(words[1]);
		} else {
			// The ad page's script calls the Android interface that DrateNorWebView registers.
			Object target = className.equals("Android") ? shadowOf(webView()).getJavascriptInterface("Android") : null;
			Method[] methods = target != null ? target.getClass().getDeclaredMethods()
					: Class.forName("com.obrelor." + className).getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName) && method.getParameterCount() == words.length - 1) {
					Object[] args = new Object[words.length - 1];
					for (int i = 0; i < args.length; i++) {
						args[i] = convert(words[i + 1], method.getParameterTypes()[i]);
					}
					method.setAccessible(true);
					Object result = method.invoke(target, args);
					if (method.getReturnType() != void.class) {
						System.out.println(methodName + ": " + result);
					}
					return;
				}
			}
			throw new IllegalArgumentException("no such call: " + String.join(" ", words));
		}
	}

	/** The ad activity's web view, which DrateNorAdActivity puts in a LinearLayout. */
	private static DrateNorWebView webView() {
		if (ad == null) {
			throw new IllegalStateException("no ad is shown");
		}
		ViewGroup content = ad.findViewById(android.R.id.content);
		return (DrateNorWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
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
			String callback = NativeCalls.next(50);
			if (callback != null) {
				lastCallback = callback;
				end = System.currentTimeMillis() + 1500;
			}
		}
	}

	/** Waits up to 15 s for the SDK's disconnect, which comes 10 s after the last session ends. */
	private static void awaitDisconnect() throws Exception {
		Field connectionId = DrateNor.class.getDeclaredField("mConnectionID");
		connectionId.setAccessible(true);
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Object id = connectionId.get(DrateNor.getInstance());
			if (id == null || id == DrateNor.SERVER_DISCONNECTED) {
				return;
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
