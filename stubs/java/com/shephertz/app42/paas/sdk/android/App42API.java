// Stand-in for the App42 SDK's entry point, a sign-in service that is not rebuilt: it hands out
// the in-memory user service of user/UserService.
package com.shephertz.app42.paas.sdk.android;

import com.shephertz.app42.paas.sdk.android.user.UserService;

public class App42API {

	public static UserService buildUserService() {
		return new UserService();
	}
}
