/*
 * Turns a parsed server JSON response into a typed result T.
 */
package com.dratenor.api;

import org.json.JSONObject;

interface DrateNorProcessor<T> {
	 public T execute(JSONObject json);
}
