// Stand-in for the App42 SDK's callback: each service call answers through one of these.
package com.shephertz.app42.paas.sdk.android;

public interface App42CallBack {
	void onSuccess(Object response);

	void onException(Exception ex);
}
