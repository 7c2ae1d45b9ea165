/*
 * Turns a response's image field into a Reward URL. A null response or a missing image gives null
 * and never a Reward without a URL.
 */
package com.dratenor.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class DrateNorProcessorReward implements DrateNorProcessor<Reward>{
	
	private final String LOG_TAG = "RewardProcessor";

	@Override
	public Reward execute(JSONObject json) {
		Reward reward = null;
		
		if (json != null) {
			try {
				String url = json.getString("image");
				// The Reward is only created after getString succeeds.
				reward = new Reward();
				reward.setUrl(url);
			} catch (JSONException e) {
				Log.d(LOG_TAG, "JSONException: " + e.toString());
			}	
		}
		
		return reward;
	}

}
