/*
 * Tests App42UserJNI's user calls. Each call answers later through a native callback, which
 * NativeCalls records as a "name(arg, ...)" string and answer() takes within 5 s. Before each
 * test, initialize runs and NativeCalls is cleared so that no earlier answer is taken as this
 * test's. Each test uses its own user names.
 */
package com.obrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.user.UserService;

import host.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class App42UserJNITest {

	@Before
	public void initialize() {
		App42UserJNI.initialize();
		NativeCalls.clear();
	}

	private static String answer() throws InterruptedException {
		return NativeCalls.next(5000);
	}

	/** Logs in and gives the session id from loginUserSuccess. */
	private static String login(String name, String password) throws InterruptedException {
		App42UserJNI.loginUser(name, password);
		String success = answer();
		// The session id is whatever follows this prefix up to the closing parenthesis; for
		// example, "loginUserSuccess(eve, pw1, abc)" gives "abc". The length check requires at
		// least one character of id.
		String prefix = "loginUserSuccess(" + name + ", " + password + ", ";
		assertTrue(success, success.startsWith(prefix) && success.length() > prefix.length() + 1);
		return success.substring(prefix.length(), success.length() - 1);
	}

	@Test
	public void createUserRefusesATakenName() throws Exception {
		App42UserJNI.createUser("ann", "ann@example.com", "pw1");
		assertEquals("createUserSuccess(ann, pw1)", answer());
		App42UserJNI.createUser("ann", "ann2@example.com", "pw2");
		// A failure answer echoes the name, email and password it was given, followed by a code.
		assertEquals("createUserFailure(ann, ann2@example.com, pw2, 2)", answer());
	}

	@Test
	public void createUserWithMailNameChecksTheEmailFirst() throws Exception {
		// For a name starting with "mail_", the email is checked before the user is made, so the
		// second user with the same email fails with code 1.
		App42UserJNI.createUser("mail_bob", "bob@example.com", "pw1");
		assertEquals("createUserSuccess(mail_bob, pw1)", answer());
		App42UserJNI.createUser("mail_bob2", "bob@example.com", "pw2");
		assertEquals("createUserFailure(mail_bob2, bob@example.com, pw2, 1)", answer());

		// A check that fails for another reason than an unknown email creates no user.
		App42UserJNI.s_userService = new UserService() {
			@Override
			public void getUserByEmailId(String email, App42CallBack callBack) {
				callBack.onException(new App42Exception("Service unavailable", 1500));
			}
		};
		App42UserJNI.createUser("mail_gus", "gus@example.com", "pw1");
		assertEquals("createUserFailure(mail_gus, gus@example.com, pw1, 0)", answer());
		// No second callback within 500 ms shows that no user creation followed the failure.
		assertEquals(null, NativeCalls.next(500));
	}

	@Test
	public void loginUserChecksThePassword() throws Exception {
		App42UserJNI.createUser("cid", "cid@example.com", "pw1");
		answer();
		login("cid", "pw1");
		App42UserJNI.loginUser("cid", "wrong");
		// A wrong password and an unknown name both fail with code 1.
		assertEquals("loginUserFailure(cid, 1)", answer());
		App42UserJNI.loginUser("nobody", "pw1");
		assertEquals("loginUserFailure(nobody, 1)", answer());
	}

	@Test
	public void loginUserWithMailLogsInTheUserWithThatEmail() throws Exception {
		App42UserJNI.createUser("dan", "dan@example.com", "pw1");
		answer();
		App42UserJNI.loginUserWithMail("dan@example.com", "pw1");
		assertTrue(answer().startsWith("loginUserSuccess(dan, pw1, "));
		App42UserJNI.loginUserWithMail("nobody@example.com", "pw1");
		// By mail, an unknown address fails with code 0 and echoes the address.
		assertEquals("loginUserFailure(nobody@example.com, 0)", answer());
	}

	@Test
	public void logoutUserEndsAKnownSessionOnly() throws Exception {
		App42UserJNI.createUser("eve", "eve@example.com", "pw1");
		answer();
		String sessionId = login("eve", "pw1");
		App42UserJNI.logoutUser("eve", sessionId);
		assertEquals("logoutUserSuccess(eve)", answer());
		// The session ended at the first logout, so the same id now fails.
		App42UserJNI.logoutUser("eve", sessionId);
		assertEquals("logoutUserFailure(eve, 1)", answer());
	}

	@Test
	public void resetUserPassGivesTheFirstNameAndTheNewPasswordLogsIn() throws Exception {
		App42UserJNI.createUser("fay", "fay@example.com", "pw1");
		answer();
		App42UserJNI.setUserFirstName("fay", "Fay");
		App42UserJNI.resetUserPass("fay@example.com", "pw2");
		// The success answer carries the email, the first name set above, and the new password;
		// the login that follows proves the new password works.
		assertEquals("resetUserPassSuccess(fay@example.com, Fay, pw2)", answer());
		login("fay", "pw2");
		App42UserJNI.resetUserPass("nobody@example.com", "pw2");
		assertEquals("resetUserPassFailure(nobody@example.com, 0)", answer());
	}
}
