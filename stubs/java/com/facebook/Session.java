// Stand-in for the Facebook SDK's Session (Facebook login, a sign-in service, is not rebuilt).
// The person who signs in is given by the system properties facebook.user.id, facebook.user.name
// and facebook.user.email; with no id set, signing in fails. A sign-in keeps a token in the app's
// preferences, so that a later session may open without login UI.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

public class Session {
	private static final String TOKEN_PREFS = "com.facebook.stand-in.token";
	private static Session activeSession;

	private final Context context;
	private SessionState state = SessionState.CREATED;
	String userId;
	String userName;
	String userEmail;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
		this.context = context;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a new active session; without login UI only where a kept token allows it. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && tokens(activity).getString("token", null) == null) {
			return null;
		}
		session.open(callback);
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	private void open(StatusCallback callback) {
		String id = System.getProperty("facebook.user.id", "");
		setActiveSession(this);
		if (id.isEmpty()) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			callback.call(this, state, new Exception("Facebook login failed: no user set"));
			return;
		}
		userId = id;
		userName = System.getProperty("facebook.user.name");
		userEmail = System.getProperty("facebook.user.email");
		tokens(context).edit().putString("token", "token-" + id).commit();
		state = SessionState.OPENED;
		callback.call(this, state, null);
	}

	public void closeAndClearTokenInformation() {
		tokens(context).edit().remove("token").commit();
		state = SessionState.CLOSED;
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false; // the stand-in shows no login UI, so no result is ever its own
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	private static SharedPreferences tokens(Context context) {
		return context.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE);
	}
}
