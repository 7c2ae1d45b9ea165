/*
 * Shows a full-screen DrateNorWebView that loads the URL passed in the launching intent and sends
 * the intent's connection id as an Authorization token header. The inner ShowListener forwards the
 * web view's show and dismiss events to whatever listener the DrateNor singleton holds at that
 * moment. A dismiss also finishes the activity, while back presses do nothing here.
 */
package com.dratenor.api;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class DrateNorAdActivity extends Activity {
	private String mConnectionId;
	private String mUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the intent has no extras, both fields stay null and are still passed to the header
		// and to loadUrl.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mConnectionId = extras.getString("connection_id");
			mUrl = extras.getString("url");
		}

		Map<String, String> extraHeaders = new HashMap<String, String>();
		// The header value is "Token " followed by the id; for example, the id abc gives "Token
		// abc".
		extraHeaders.put("Authorization", "Token " + mConnectionId);
		DrateNorWebView webview = new DrateNorWebView(this);
		// The listener is attached before loadUrl, so the first onPageStarted can already report
		// onShow.
		webview.setOnShowListener(new ShowListener());
		webview.setLayoutParams(getLayoutParams());
		webview.loadUrl(mUrl, extraHeaders);

		LinearLayout container = new LinearLayout(this);
		container.setLayoutParams(getLayoutParams());
		container.addView(webview);
		setContentView(container);
	}
	
	/**
	 * Left empty, so the back key neither finishes the activity nor moves the page back.
	 */
	@Override
	public void onBackPressed() {}
	
	/**
	 * Builds a new instance on each call, so the web view and the container never share one params
	 * object; it fills the parent on both axes, uses a translucent format and turns off the window
	 * animation.
	 */
	private LayoutParams getLayoutParams() {
		LayoutParams params = new LayoutParams();
		params.type = LayoutParams.TYPE_APPLICATION_PANEL;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;
		return params;
	}

	/**
	 * Looks up DrateNor's listener on every event, so a listener set after the activity started is
	 * still reached.
	 */
	private class ShowListener implements DrateNorWebView.OnShowListener {
		private final String LOG_TAG = "DrateNorWebView.ShowListener";

		@Override
		public void onShow() {
			Log.d(LOG_TAG, "onShow");
			DrateNor.OnShowListener listener = DrateNor.getInstance().getOnShowListener();
			if (listener != null) {
				listener.onShow();
			}
		}

		@Override
		public void onLeftApplication() {
			// Only logged; nothing is forwarded for this event.
			Log.d(LOG_TAG, "onLeftApplication");
		}

		@Override
		public void onDismiss() {
			// DrateNorWebView.destroy() calls this, so destroying the view notifies the global
			// listener and then closes the activity.
			Log.d(LOG_TAG, "onDismiss");
			DrateNor.OnShowListener listener = DrateNor.getInstance().getOnShowListener();
			if (listener != null) {
				listener.onDismiss();
			}
			finish();
		}
	}
}
