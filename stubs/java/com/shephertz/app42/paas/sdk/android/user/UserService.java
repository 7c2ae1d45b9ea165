// Stand-in for App42's user service, a sign-in service that is not rebuilt: its users live in
// memory for the life of the process, and each call answers its callback on the calling thread.
// Error codes: 2000 no such user name, 2001 name taken, 2002 wrong password,
// 2004 no user with that email, 2202 unknown session.
package com.shephertz.app42.paas.sdk.android.user;

import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts and sessions sit in static maps shared by every instance, so they last for the life of
 * the process and no longer, unlike App42's hosted store. Callbacks run synchronously; some of
 * them run while the accounts lock is held.
 */
public class UserService {
	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static final Map<String, String> sessions = new HashMap<String, String>();

	private static class Account {
		String password;
		String email;
		String firstName;
	}

	public void createUser(String userName, String password, String email, App42CallBack callBack) {
		synchronized (accounts) {
			if (accounts.containsKey(userName)) {
				callBack.onException(new App42Exception("The request parameters are invalid. Username '" + userName + "' already exists.", 2001));
				return;
			}
			Account account = new Account();
			account.password = password;
			account.email = email;
			accounts.put(userName, account);
		}
		callBack.onSuccess(new User(userName, null, null));
	}

	public void authenticate(String userName, String password, App42CallBack callBack) {
		Account account;
		String sessionId = UUID.randomUUID().toString();
		synchronized (accounts) {
			account = accounts.get(userName);
			if (account == null || !account.password.equals(password)) {
				callBack.onException(account == null ? noSuchUser(userName)
						: new App42Exception("UnAuthorized Access. Username/Password did not match.", 2002));
				return;
			}
			sessions.put(sessionId, userName);
		}
		callBack.onSuccess(new User(userName, sessionId, account.firstName));
	}

	public void getUser(String userName, App42CallBack callBack) {
		Account account;
		synchronized (accounts) {
			account = accounts.get(userName);
		}
		if (account == null) {
			callBack.onException(noSuchUser(userName));
		} else {
			callBack.onSuccess(new User(userName, null, account.firstName));
		}
	}

	public void getUserByEmailId(String email, App42CallBack callBack) {
		synchronized (accounts) {
			for (Map.Entry<String, Account> entry : accounts.entrySet()) {
				Account account = entry.getValue();
				if (account.email.equals(email)) {
					callBack.onSuccess(new User(entry.getKey(), null, account.firstName));
					return;
				}
			}
		}
		callBack.onException(new App42Exception("Not Found. User with the emailId '" + email + "' does not exist.", 2004));
	}

	public void logout(String sessionId, App42CallBack callBack) {
		String userName;
		synchronized (accounts) {
			userName = sessions.remove(sessionId);
		}
		if (userName == null) {
			callBack.onException(new App42Exception("Not Found. Session with Id '" + sessionId + "' does not exist.", 2202));
		} else {
			callBack.onSuccess(userName);
		}
	}

	/**
	 * Only the profile's first name is stored; any other profile data is dropped.
	 */
	public void createOrUpdateProfile(User user, App42CallBack callBack) {
		synchronized (accounts) {
			Account account = accounts.get(user.getUserName());
			if (account == null) {
				callBack.onException(noSuchUser(user.getUserName()));
				return;
			}
			if (user.getProfile() != null) {
				account.firstName = user.getProfile().getFirstName();
			}
		}
		callBack.onSuccess(user);
	}

	public void resetUserPassword(String userName, String password, App42CallBack callBack) {
		synchronized (accounts) {
			Account account = accounts.get(userName);
			if (account == null) {
				callBack.onException(noSuchUser(userName));
				return;
			}
			account.password = password;
		}
		callBack.onSuccess(userName);
	}

	private static App42Exception noSuchUser(String userName) {
		return new App42Exception("Not Found. User by the name '" + userName + "' does not exist.", 2000);
	}
}
