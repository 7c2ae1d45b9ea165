// Stand-in for the native game's side of FacebookLoginJNI: each native method records its call.
package host;

import com.obrelor.FacebookLoginJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookLoginJNI.class)
public class ShadowFacebookLoginJNI {

	@Implementation
	protected static void doLoginFailure() {
		NativeCalls.record("doLoginFailure");
	}

	@Implementation
	protected static void doLoginSuccess(String userId) {
		NativeCalls.record("doLoginSuccess", userId);
	}

	@Implementation
	protected static void doLogoutFinished() {
		NativeCalls.record("doLogoutFinished");
	}
}
