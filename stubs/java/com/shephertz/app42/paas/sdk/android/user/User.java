// Stand-in for the App42 SDK's user record, as the in-memory UserService hands it out.
package com.shephertz.app42.paas.sdk.android.user;

public class User {
	private final String userName;
	private final String sessionId;
	private Profile profile;

	User(String userName, String sessionId, String firstName) {
		this.userName = userName;
		this.sessionId = sessionId;
		if (firstName != null) {
			new Profile().setFirstName(firstName);
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Profile getProfile() {
		return profile;
	}

	/** A new profile becomes this user's profile. */
	public class Profile {
		private String firstName;

		public Profile() {
			profile = this;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
	}
}
