/*
 * A WebView set up to show a reward page and connect it to DrateNor. It turns on JavaScript and
 * DOM storage and exposes sendEmail, closeWindow and getEmail to the page under the name Android.
 * After each page finishes, it injects a script that wires the page's redeem form and close button
 * to those methods. Each page start reports onShow to the listener, and destroy() reports
 * onDismiss. A close request from the page destroys the view on the UI thread and then rejects the
 * reward, and every navigation the page requests is cancelled.
 */
package com.dratenor.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DrateNorWebView extends WebView {
	/**
	 * closeWindow casts this to Activity, so the view must be built with an Activity context for
	 * the close path to work.
	 */
	private Context mContext;
	private OnShowListener mListener;
	private final String LOG_TAG = "DrateNorWebview";
	
	public DrateNorWebView(Context context) {
		super(context);
		mContext = context;
		setWebView();
	}

	public DrateNorWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setWebView();
	}

	public DrateNorWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setWebView();
	}

	private void setWebView() {
		setWebViewConfig();
		setWebViewHotFixSoftKeyboard();
	}

	/**
	 * If the view has lost focus, it takes it back on every press or release. Returning false
	 * leaves the touch event to the WebView's normal handling.
	 */
	private void setWebViewHotFixSoftKeyboard() {
		requestFocus(View.FOCUS_DOWN);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	@SuppressLint("NewApi")
	private void setWebViewConfig() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		// The injected script reaches this bridge as window.Android, so this name and the script
		// must match.
		addJavascriptInterface(new JavaScriptInterface(), "Android");
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from Honeycomb on, which is why the SDK check is here and why
		// the lint warning is suppressed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setLayerType(LAYER_TYPE_SOFTWARE, null);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(LOG_TAG, "WebView onPageStarted: " + url);
				// This runs on every page start, so redirects or reloads can report onShow more
				// than once.
				if (mListener != null) {
					mListener.onShow();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(LOG_TAG, "WebView onPageFinished: " + url);
				// Wire the page's redeem form and close button to the Java bridge
				view.loadUrl("javascript:(function() { " + jsInjectCode + "})()");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String url) {
				Log.e(LOG_TAG, "WebView onReceivedError: " + url + " errorCode: " + errorCode + " description: " + description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(LOG_TAG, "WebView shouldOverrideUrlLoading: " + url);
				// Returning true cancels every navigation, so the WebView stays on the URL the
				// activity loaded.
				return true;
			}
		});
		setWebChromeClient(new WebChromeClient());
	}

	@Override
	public void destroy() {
		// Loading stops first; the listener is then notified, which in DrateNorAdActivity finishes
		// the activity, and only after that is the WebView released.
		stopLoading();
		if (mListener != null) {
			mListener.onDismiss();
		}
		super.destroy();
	}

	public void setOnShowListener(OnShowListener listener) {
		mListener = listener;
	}
	
	public interface OnShowListener {
		void onShow();
		void onLeftApplication();
		void onDismiss();
	}

	private class JavaScriptInterface {
		
		@JavascriptInterface
		public boolean sendEmail(String email) {
			// Bridge methods run on a background thread, not the UI thread. The returned boolean
			// decides whether the page calls redeem_ok or redeem_fail.
			return DrateNor.getInstance().redeemReward(email);
		}

		@JavascriptInterface
		public void closeWindow() {
			((Activity) mContext).runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					DrateNorWebView.this.destroy();
					DrateNor.getInstance().rejectReward();
				}
			});
		}
		
		@JavascriptInterface
		public String getEmail() {
			// The injected script only fills the email field when the returned value is not an
			// empty string.
			return DrateNor.getEmail();
		}
		
	}

	/**
	 * When the form is submitted, the script stops the default submit and calls the page's own
	 * validateEmail. If that passes, it sends the email through the bridge, shows redeem_ok or
	 * redeem_fail, and closes the window after 3000 ms. The page must define validateEmail,
	 * redeem_ok and redeem_fail, while the close button closes the window at once.
	 */
	private final String jsInjectCode = 
			"function send(event) {"+
			"    if(!validateEmail()){"+
			"\t       event.preventDefault();"+
			"\t\t   return false;"+
			"\t   }"+
			"    event.preventDefault();"+
			"    var email = document.forms['redeem-form']['email'].value;"+
			"    var sended = window.Android.sendEmail(email);"+
			"    if(sended){"+
			"        redeem_ok();"+
			"        setTimeout(closeWindowAfterEvent, 3000);"+
			"    }else{"+
			"        redeem_fail();"+
			"        setTimeout(closeWindowAfterEvent, 3000);"+
			"    }"+
			"    return false;"+
			"}"+
			"function closeWindowAfterEvent(){"+
			"    window.Android.closeWindow();"+
			"}"+
			"function closeWindow(event){"+
			"    window.Android.closeWindow();"+
			"}"+
			"var emailForm = document.getElementsByName('redeem-form')[0];"+
			"emailForm.addEventListener('submit', send, false);"+
			"var close = document.getElementById('close-btn');"+
			"close.addEventListener('click', closeWindow, false);"+
			"var userEmail = window.Android.getEmail();"+
			"if (userEmail != '') {"+
			"    document.getElementById('email').value = userEmail"+
			"};";
}
