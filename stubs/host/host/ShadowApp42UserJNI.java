// Stand-in for the native game's side of App42UserJNI: each native method records its call.
package host;

import com.obrelor.App42UserJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native library backs these methods. Each call is recorded through its arguments' toString, so
 * a test waits for text such as "loginUserFailure(player, 2002)".
 */
@Implements(App42UserJNI.class)
public class ShadowApp42UserJNI {

	@Implementation
	protected static void createUserSuccess(String username, String password) {
		NativeCalls.record("createUserSuccess", username, password);
	}

	@Implementation
	protected static void createUserFailure(String username, String mail, String password, int code) {
		NativeCalls.record("createUserFailure", username, mail, password, code);
	}

	@Implementation
	protected static void loginUserSuccess(String username, String password, String sessionId) {
		NativeCalls.record("loginUserSuccess", username, password, sessionId);
	}

	@Implementation
	protected static void loginUserFailure(String username, int code) {
		NativeCalls.record("loginUserFailure", username, code);
	}

	@Implementation
	protected static void resetUserPassSuccess(String mail, String username, String newPassword) {
		NativeCalls.record("resetUserPassSuccess", mail, username, newPassword);
	}

	@Implementation
	protected static void resetUserPassFailure(String mail, int code) {
		NativeCalls.record("resetUserPassFailure", mail, code);
	}

	@Implementation
	protected static void logoutUserSuccess(String username) {
		NativeCalls.record("logoutUserSuccess", username);
	}

	@Implementation
	protected static void logoutUserFailure(String username, int code) {
		NativeCalls.record("logoutUserFailure", username, code);
	}
}
