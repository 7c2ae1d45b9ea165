/*
 * Bridges native code to a billing backend: each public request method does its network work on a
 * new thread and reports the outcome through a static native callback instead of a return value.
 * REST calls first fetch the server time, then build a request id from the installation id and
 * that time. They sign a concatenation of the secret, the ids, the time and call-specific fields
 * as a SHA-1 hex digest. Subscription calls send SOAP requests instead. init must run first: it
 * stores the activity used for preferences and connectivity and derives installationId, which
 * setWGLogin later rewrites.
 */
package com.obrelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.blowbit.sib.SuscriptionStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MobileBillingJNI {
	/**
	 * Set by init; preference and connectivity code dereferences it, so calling those methods
	 * before init throws NullPointerException.
	 */
	protected static Activity s_activity		= null;
	/**
	 * Read once at class load; every REST method path is appended to this base.
	 */
	protected static final String REST_URL 		= System.getProperty("billing.rest_url", "http://billing.example");
	protected static final String PREF_NAME 	= "MobileBillingJNI_Prefs";
	protected static final String PREF_KEY_WG_Login = "PREF_KEY_WG_Login";
	/**
	 * Always apkId + "_" + stored login; worker threads read it when composing each request, so a
	 * later setWGLogin affects only requests that start after it.
	 */
	protected static String installationId = "";
	protected static final String apkId = "YOUR_APK_ID";
	/**
	 * Only ever fed into the SHA-1 input and never put in a request body, so the server must know
	 * it to verify signatures.
	 */
	protected static final String apkSecret = "YOUR_APK_SECRET";
	/**
	 * Callbacks into native code, called from worker threads, or on the caller's thread for the
	 * early-exit paths in getAni, doCharge and checkTransaction.
	 */
	protected native static void nativeReceivedAni(java.lang.String ani);
	protected native static void nativeDidPurchase(java.lang.String product, int success);
	protected native static void nativeSendCodeSuccess();
	protected native static void nativeSendCodeFailed();
	protected native static void nativeCheckCodeSuccess();
	protected native static void nativeCheckCodeFailed();
	protected native static void nativeDidCheckSuscription(int subscribed);
	protected native static void nativeDidCheckSuscriptionFailed();
	protected native static void nativeDidSuscribe(int subscribed);
	protected native static void nativeSetAni(String pAni);	
	
	// Initialization
	public static void init(Activity activity) {
		s_activity = activity;
		// A missing key yields "", so before any login is saved installationId becomes apkId
		// followed by "_".
		SharedPreferences prefs = s_activity.getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
		String WG_Login = prefs.getString(PREF_KEY_WG_Login, "");
		installationId = apkId + "_"+ WG_Login;
	}
	// Android-specific methods	
	public static boolean isConnectedWifi(){
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
		ConnectivityManager cm = (ConnectivityManager) s_activity.getSystemService("connectivity");
		NetworkInfo network = cm.getActiveNetworkInfo();
		// True only for an active, connected Wi-Fi network; no active network counts as not Wi-Fi.
		if(network != null && network.isConnected())
			if(network.getType() == cm.TYPE_WIFI)
				return true;
		return false;
	}	
	public static void setWGLogin(String pWGLogin){
		SharedPreferences prefs = s_activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_KEY_WG_Login, pWGLogin);
		// commit() writes synchronously, so the login is persisted before installationId changes
		// and survives a restart through init.
		editor.commit();
		installationId = apkId + "_"+ pWGLogin;
	}


	/**
	 * For example, installationId "A_u" with timestamp "123" gives "A_u_123", so ids are unique
	 * only per installation and server time value.
	 */
	protected static String generateRequestId(String timestamp ){
		return installationId + "_" + timestamp;
	}
	/**
	 * Hashes the platform-default bytes of composed; the result is always 40 lowercase hex
	 * characters (20 bytes, 2 each).
	 */
	protected static String generateSignature(String composed) throws Exception{
		MessageDigest mdSha1 = MessageDigest.getInstance("SHA1");
		byte[] data = mdSha1.digest(composed.getBytes());
		String ret = convertToHex(data);
		return ret;
	}
	private static  String convertToHex(byte[] data) throws IOException { 
		StringBuffer sb = new StringBuffer(); 
		for( int i=0; i<data.length; i++ ) 
			sb.append(Integer.toString( (data[i]&0xff) + 0x100, 16).substring( 1 ));
		return sb.toString();
	}	
	
	
	
	/**
	 * Sends a GET, or a POST whose JSON body and headers are attached only when postParams is
	 * non-null. It reads the whole body as UTF-8 and parses it as one JSON object. The HTTP status
	 * is not checked, so a non-JSON error body fails at parsing, and any network or parse failure
	 * propagates as an exception to the caller's catch.
	 */
	protected static JSONObject getJSONResponse(String url, boolean isPost,JSONObject postParams) throws Exception {
	  DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
	  HttpRequestBase httpOperation;
		Log.d("JSON Response url",url);
	  if(isPost){
		  HttpPost post = new HttpPost(url);
		  if(postParams != null){
			  StringEntity se = new StringEntity(postParams.toString());
			  post.setEntity(se);
			  Log.d("JSON Sent",postParams.toString());
			  post.addHeader("Accept","application/json");
			  post.addHeader("Content-type","application/json");
			  post.addHeader("Host","billing.example");
		  }
		  httpOperation = post;
	  }
	  else {
		  httpOperation = new HttpGet(url);
	  }
	  HttpResponse response = httpclient.execute(httpOperation);
	  HttpEntity entity = response.getEntity();
	  InputStream is = entity.getContent();		
	  BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"), 8);
	  StringBuilder sb = new StringBuilder();
	  String line = null;
	  while((line = reader.readLine()) != null){
	    // readLine strips line terminators; re-adding "\n" keeps line breaks, which the JSON
	    // parser treats as whitespace.
	    sb.append(line+"\n");
	  }
	  String result = sb.toString();
	  Log.d("JSON Response",result);
	  JSONObject jsonObject = new JSONObject(result); // parse our JSON String into a JSONObject
	  return jsonObject;
	}	
	/**
	 * Expects {"data":{"serverTime":...}}; any missing level throws, which makes the calling
	 * request fail before anything is signed.
	 */
	protected static String getServerTime() throws Exception{
			String methodUrl = "/Server/getServerTime";
			JSONObject jData = getJSONResponse(REST_URL+methodUrl,false,null);
			String ret = jData.getJSONObject("data").getString("serverTime");
			return ret;
	}
	
	/**
	 * On Wi-Fi it reports "" at once on the caller's thread with no network call; otherwise it
	 * asks the server on a new thread. Each path ends in exactly one nativeReceivedAni call, with
	 * "" meaning no number was obtained.
	 */
	public static void getAni() {
		if(isConnectedWifi()){
			Log.d("getAni","Wifi connection detected");
			nativeReceivedAni("");
		}
		else{
			Thread networkThread = new Thread() {
				public void run(){
					try {

						String methodUrl = "/user/requestAni";
						JSONObject params = new JSONObject();
						String timestamp = getServerTime();
						String requestId = generateRequestId(timestamp);
						// The order must match the server's check: secret, apkId, installationId,
						// requestId, timestamp; the same values go into params so both sides hash
						// identical text.
						String composed = apkSecret + apkId + installationId + requestId + timestamp;
						params.put("apkId", apkId);
						params.put("installationId",installationId);
						params.put("requestId", requestId);
						params.put("timestamp",timestamp);
						params.put("signature", generateSignature(composed));
						JSONObject jData = getJSONResponse(REST_URL+methodUrl,true,params);
						String ani="";
						// A missing "data" or "success" throws and lands in the catch, which also
						// reports "".
						if(jData.getJSONObject("data").getInt("success")==1){
							ani=jData.getJSONObject("data").getString("ani");
						}
						nativeReceivedAni(ani);
					}
					catch(Exception e) {
						nativeReceivedAni("");// in case of catched error
					}
				}
			};
			networkThread.start();	
		}
	}
	
	public static void doCharge(final String pService, final String pTelco, final String pAni, final float pAmount, final String pProduct) {
		final float amount = pAmount;
		final String ani = pAni;
		final String product = pProduct;
		// These five products are reported as failed synchronously, without any network call or
		// thread.
		if(product.contentEquals("pack.450") ||product.contentEquals("pack.900") || product.contentEquals("pack.1200") || product.contentEquals("pack.1500") || product.contentEquals("pack.5500")){
			nativeDidPurchase(product,0);
		}
		else{
			Thread networkThread = new Thread() {
				public void run(){
					try {

						String methodUrl = "/user/chargeRequest";
						JSONObject params = new JSONObject();
						String timestamp = getServerTime();
						String requestId = generateRequestId(timestamp);
						// At most two decimals, '.' as separator whatever the device locale, and
						// no grouping: 1.5f gives "1.5", 2.0f gives "2", 0.999f rounds to "1". The
						// same string is signed and sent, so they always agree.
						DecimalFormat formatter = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance( Locale.US));
						String amountFormatted = formatter.format(amount);
						// The "1" between timestamp and ani is the immediate flag, matching params
						// "immediate".
						String composed = apkSecret + apkId + installationId + requestId + timestamp+"1"+ani+amountFormatted+product;
						params.put("apkId", apkId);
						params.put("installationId",installationId);
						params.put("requestId", requestId);
						params.put("timestamp",timestamp);
						params.put("immediate", "1");
						params.put("ani", ani);
						params.put("product", product);
						params.put("amount", amountFormatted);
						params.put("signature", generateSignature(composed));
						JSONObject jData = getJSONResponse(REST_URL+methodUrl,true,params);
						// Any success value other than 1 counts as a failed purchase; a missing or
						// non-integer value throws and also reports 0.
						if(jData.getJSONObject("data").getInt("success")!=1){
							nativeDidPurchase(product,0);
						}
						else{
							nativeDidPurchase(product,1);
						}
					}
					catch(Exception e) {
						nativeDidPurchase(product,0);// in case of catched error
					}
				}
			};
			networkThread.start();		
		}
	}
	
	
	/**
	 * Sends the message text for ani and service; service travels under the key "product", but the
	 * signature uses the order timestamp, ani, service, message.
	 */
	public static void sendSuscriptionValidationMessage(final String pMessage, final String pService, final String pTelco, final String pAni) {
		final String message = pMessage;
		final String service = pService;
		final String ani = pAni;	
			Thread networkThread = new Thread() {
				public void run(){
					try {

						String methodUrl = "/user/sendValidationMessage";
						JSONObject params = new JSONObject();
						String timestamp = getServerTime();
						String requestId = generateRequestId(timestamp);
						String composed = apkSecret + apkId + installationId + requestId + timestamp + ani + service + message;
						params.put("apkId", apkId);
						params.put("installationId",installationId);
						params.put("requestId", requestId);
						params.put("timestamp",timestamp);
						params.put("ani", ani);
						params.put("product", service);
						params.put("text", message);
						params.put("signature", generateSignature(composed));
						JSONObject jData = getJSONResponse(REST_URL+methodUrl,true,params);
						if(jData.getJSONObject("data").getInt("success")==1){
							// Success and failure go to separate native callbacks here, unlike
							// doCharge, which passes a flag.
							nativeSendCodeSuccess();
						}
						else{
							nativeSendCodeFailed();// in case of an error in the data
						}
					}
					catch(Exception e) {
						nativeSendCodeFailed();// in case of catched error
					}
				}
			};
			networkThread.start();		
	}
	/**
	 * Asks the server to verify a code for this installation; the code is the last field of the
	 * signed string. Each outcome calls exactly one of the two check callbacks.
	 */
	public static void checkValidationCode(final String pCode) {
		final String code = pCode;
			Thread networkThread = new Thread() {
				public void run(){
					try {
						String methodUrl = "/user/checkValidationCode";
						JSONObject params = new JSONObject();
						String timestamp = getServerTime();
						String requestId = generateRequestId(timestamp);
						String composed = apkSecret + apkId + installationId + requestId + timestamp + code;
						params.put("apkId", apkId);
						params.put("installationId",installationId);
						params.put("requestId", requestId);
						params.put("timestamp",timestamp);
						params.put("code", code);
						params.put("signature", generateSignature(composed));
						JSONObject jData = getJSONResponse(REST_URL+methodUrl,true,params);
						if(jData.getJSONObject("data").getInt("success")==1){
							nativeCheckCodeSuccess();
						}
						else{
							nativeCheckCodeFailed();// in case of an error in the data
						}
					}
					catch(Exception e) {
						nativeCheckCodeFailed();// in case of a catched error
					}
				}
			};
			networkThread.start();		
	}
	
	
	/**
	 * Validates a product code and reports through nativeDidPurchase, like doCharge. The same five
	 * products are rejected synchronously without a request.
	 */
	public static void checkTransaction(final String pProduct, final String pCode) {
		final String product = pProduct;
		final String code = pCode;
		if(product.contentEquals("pack.450") ||product.contentEquals("pack.900") || product.contentEquals("pack.1200") || product.contentEquals("pack.1500") || product.contentEquals("pack.5500")){
			nativeDidPurchase(product,0);
		}
		else{
			Thread networkThread = new Thread() {
				public void run(){
					try {

						String methodUrl = "/user/checkProductCode";
						JSONObject params = new JSONObject();
						String timestamp = getServerTime();
						String requestId = generateRequestId(timestamp);
						// Product precedes code in the signed string, matching the body fields.
						String composed = apkSecret + apkId + installationId + requestId + timestamp + product + code;
						params.put("apkId", apkId);
						params.put("installationId",installationId);
						params.put("requestId", requestId);
						params.put("timestamp",timestamp);
						params.put("product", product);
						params.put("code", code);
						params.put("signature", generateSignature(composed));
						JSONObject jData = getJSONResponse(REST_URL+methodUrl,true,params);
						if(jData.getJSONObject("data").getInt("success")==1){
							nativeDidPurchase(product,1);
						}
						else{
							nativeDidPurchase(product,0);
						}
					}
					catch(Exception e) {
						nativeDidPurchase(product,0);// in case of catched error
					}
				}
			};
			networkThread.start();		
		}
	}
	
	
	
	/**
	 * Overridable with the billing.wsdl_url system property; read once at class load, shared by
	 * the three SOAP methods.
	 */
	private static final String WSDL_URL = System.getProperty("billing.wsdl_url", "http://203.0.113.10:8080/BillingDummy/Facade?wsdl");
	private static final String NAMESPACE = "http://service.example/";


	/**
	 * Looks a subscription up by service and code over SOAP. A null response reports 0. Otherwise
	 * the ani is passed to native first, then the status as 1 or 0. Any exception, including a
	 * missing property whose toString fails, reports through nativeDidCheckSuscriptionFailed
	 * instead.
	 */
	public static void checkSuscription(final String pService, final String pCode) {
		final String service = pService;
		final String code = pCode;
			Thread networkThread = new Thread() {
				public void run(){
					try {
						String method = "checkSuscriptionCode";
						SoapObject request = new SoapObject(NAMESPACE, method);
						request.addProperty("service", service);
						request.addProperty("suscriptionCode", code);
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
			            // An empty SOAPAction is sent; the server selects the operation from the
			            // body element name in NAMESPACE.
			            androidHttpTransport.call("", envelope);
			            SoapObject response =(SoapObject) envelope.getResponse();
			            if(response == null) {
			            	nativeDidCheckSuscription(0);
			            }
			            else {
			                SuscriptionStatus s = new SuscriptionStatus();
			                s.setAni(response.getProperty("ani").toString());
			               	s.setSuscriptionCode(response.getProperty("suscriptionCode").toString());
			               	s.setTelco(response.getProperty("telco").toString());
			               	String suscriptionState = response.getProperty("suscriptionStatus").toString();
			               	// Only the exact string "true" sets the status; any other value leaves
			               	// it as a new SuscriptionStatus holds it.
			               	if(suscriptionState.equals("true")){
			               		// return success
			               		s.setSuscriptionStatus(true);
			               	}
							// Called before the status callback, so native code already has the
							// ani when it learns the result.
							nativeSetAni(s.getAni());
			                nativeDidCheckSuscription((s.isSuscriptionStatus()==true)?1:0);
			            }
					}
					catch(Exception e) {
						e.printStackTrace(); 
						nativeDidCheckSuscriptionFailed(); 
						// in case of a catched error
					}
				}
			};
			networkThread.start();		
	}

	/**
	 * Same flow and callbacks as checkSuscription, but it queries by ani instead of code and does
	 * not call nativeSetAni. Native code receives both replies through nativeDidCheckSuscription
	 * and cannot tell which call answered.
	 */
	public static void getSuscription(final String pService, final String pAni) {
		final String service = pService;
		final String ani = pAni;
			Thread networkThread = new Thread() {
				public void run(){
					try {

						String method = "getSuscriptionInfo";
						SoapObject request = new SoapObject(NAMESPACE, method);
						request.addProperty("service", service);
						request.addProperty("ani", ani);
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
			            androidHttpTransport.call("", envelope);
			            SoapObject response =(SoapObject) envelope.getResponse();
			            if(response == null) {
			            	nativeDidCheckSuscription(0);
			            }
			            else {
			                SuscriptionStatus s = new SuscriptionStatus();
			                s.setAni(response.getProperty("ani").toString());
			               	s.setSuscriptionCode(response.getProperty("suscriptionCode").toString());
			               	s.setTelco(response.getProperty("telco").toString());
			               	String suscriptionState = response.getProperty("suscriptionStatus").toString();
			               	if(suscriptionState.equals("true")){
			               		// return success
			               		s.setSuscriptionStatus(true);
			               	}
			                nativeDidCheckSuscription((s.isSuscriptionStatus()==true)?1:0);
			            }
					}
					catch(Exception e) {
						e.printStackTrace(); 
						nativeDidCheckSuscriptionFailed(); 
						// in case of a catched error
					}
				}
			};
			networkThread.start();		
	}

	/**
	 * Requests a subscription for service, telco and ani over SOAP. A null response, a status
	 * other than "true", and any exception all report nativeDidSuscribe(0), so failure and refusal
	 * look alike to native code.
	 */
	public static void doSuscribe(final String pService, final String pTelco, final String pAni) {
		final String service = pService;
		final String telco = pTelco;
		final String ani = pAni;
			Thread networkThread = new Thread() {
				public void run(){

					try {

						String method = "suscribe";
						SoapObject request = new SoapObject(NAMESPACE, method);
						request.addProperty("service", service);
						request.addProperty("telco", telco);
						request.addProperty("ani", ani);
						SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
						envelope.setOutputSoapObject(request);
						HttpTransportSE androidHttpTransport = new HttpTransportSE(WSDL_URL);
			            androidHttpTransport.call("", envelope);
			            SoapObject response =(SoapObject) envelope.getResponse();
			            if(response == null) {
			            	nativeDidSuscribe(0);
			            }
			            else {
			                SuscriptionStatus s = new SuscriptionStatus();
			                s.setAni(response.getProperty("ani").toString());
			               	s.setSuscriptionCode(response.getProperty("suscriptionCode").toString());
			               	s.setTelco(response.getProperty("telco").toString());
			               	// The status is assigned directly from the comparison, so anything but
			               	// the exact string "true" becomes false.
			               	s.setSuscriptionStatus(response.getProperty("suscriptionStatus").toString().equals("true"));
			                nativeDidSuscribe((s.isSuscriptionStatus()==true)?1:0);
			            }
					}
					catch(Exception e) {
						e.printStackTrace(); 
						nativeDidSuscribe(0); 
						// in case of a catched error
					}
				}
			};
			networkThread.start();		
	}

}
