/*
 * Pulls the connection key out of a server JSON response. A null response, or a missing or null
 * connection_key, gives DrateNor.SERVER_DISCONNECTED.
 */
package com.dratenor.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DrateNorProcessorConnection implements DrateNorProcessor<String>{
	private final String LOG_TAG = "ConnectionProcessor";
	
	@Override
	public String execute(JSONObject json) {
		String connection_id = DrateNor.SERVER_DISCONNECTED;
		
		if (json != null) {
			try {
				// getString converts non-string values such as numbers to text instead of
				// throwing.
				connection_id = json.getString("connection_key");
			} catch (JSONException e) {
				Log.d(LOG_TAG, "JSONException: " + e.toString());
				connection_id = DrateNor.SERVER_DISCONNECTED;
			}	
		}
		
		return connection_id;
	}
}
