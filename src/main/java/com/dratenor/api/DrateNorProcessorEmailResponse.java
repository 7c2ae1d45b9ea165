/*
 * Reads the detail message from an email-redeem response. It returns null for a null response or a
 * missing field, and logs the result either way.
 */
package com.dratenor.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DrateNorProcessorEmailResponse implements DrateNorProcessor<String>{
	private final String LOG_TAG = "EmailResponseProcessor";
	
	@Override
	public String execute(JSONObject json) {
		String detail = null;
		
		if (json != null) {
			try {
				detail = json.getString("detail");
			} catch (JSONException e) {
				Log.d(LOG_TAG, "JSONException: " + e.toString());
			}	
		}
		
		Log.d(LOG_TAG, "Detail: " + detail);
		return detail;
	}
}
