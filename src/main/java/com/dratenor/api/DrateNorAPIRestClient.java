/*
 * Runs the SDK's HTTP calls on a one-thread pool, each returned at once as a ListenableFuture of
 * the parsed JSON response. The public methods build the endpoint from BASE_URL and API_VERSION.
 * They hand it to executeJSONPost, which writes params as a JSON body, or to executeGet, which
 * sends them as a query string. Both parse a success body as one JSON object and yield null for a
 * status of 400 or more; getImage decodes a bitmap instead. The key argument becomes a Token
 * Authorization header unless it is the disconnected sentinel.
 */
package com.dratenor.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////// DrateNorAPIRestClient class //////////////////////////////
//
//   Object that handles the calls to the API.
//
///////////////////////////////////////////////////////////////////////////////////
class DrateNorAPIRestClient {
 
  private String LOG_TAG = "DrateNorAPIRestClient";
  /**
   * Read from the dratenor.base_url system property when each client is built, with a fallback
   * default; it has to end in a slash, since paths such as "v1/connect/" are appended with no
   * separator.
   */
  private String BASE_URL = System.getProperty("dratenor.base_url", "https://api.adsdk.example/");
  private String API_VERSION = "v1/";
  
  /**
   * Thread pool to handle api calls.
   */
  private final ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(1));
  
  public DrateNorAPIRestClient() {
    super();
  }

  
  /**
   * Establishes connection with the server.
   * 
   * @param params JSON with information about device (device id, operative system, server)
   * @return The connection identifier.
   */
  public ListenableFuture<JSONObject> connect(JSONObject params) {
	  
	  // The pool has one worker thread, so this request queues behind any call already submitted,
	  // and later calls wait for it; calls run one at a time in submission order.
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>() {
		  
		  @Override
	      public JSONObject call() throws IOException, JSONException {
			  
		    // The sentinel key keeps the Authorization header off, since there is no connection id
		    // until connect returns one.
		    return executeJSONPost(BASE_URL + API_VERSION + "connect/", params, DrateNor.SERVER_DISCONNECTED);
		    
		  }
	   });
	   
	  return result;
  }

  
  /**
   * Sends params as a query string to disconnect/ with key as the token; an empty params object
   * adds no query at all.
   */
  public ListenableFuture<JSONObject> disconnect(JSONObject params, String key) {
	  
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>() {

		  @Override
	      public JSONObject call() throws IOException, JSONException {
		  
		      return executeGet(BASE_URL + API_VERSION + "disconnect/", params, key);
		  }
	  });
	  
	  return result;
  }
  
  /**
   * Get a reward available. Retrieves information such as the URL of the ad.
   * 
   * @param params A JSONObject containing information about the requested reward.
   * @return A JSONObject containing a reward available.
   */
  public ListenableFuture<JSONObject> getMoment(JSONObject params, String key) {
	  
	  // Errors thrown by executeJSONPost, such as IOException or JSONException, are not thrown
	  // here; they reach the caller as a failed future.
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>(){
		  
		  @Override
	      public JSONObject call() throws IOException, JSONException {
		    
			  String url = BASE_URL + API_VERSION + "getmoment/";
			  
		    return executeJSONPost(url, params, key);
		  }
	  });
	  
	  return result;
  }
  
  /**
   * Associates an email with the current or latest reward active.
   * 
   * @param params A JSONObject containing information about the reward.
   * @param key The connection identifier.
   * @return A JSONObject containing the response of the server.
   */
  public ListenableFuture<JSONObject> saveMoment(JSONObject params, String key) {
	  
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>() {
		  
		  @Override
	      public JSONObject call() throws IOException, JSONException {
	    	
			  String url = BASE_URL + API_VERSION + "savemoment/";
			  
		    return executeJSONPost(url, params, key);
		  }
	  });
	  
	  
	  return result;
  }

  
  /**
   * A GET like disconnect; nothing is thrown here, so the returned future is the only way to see
   * the response or a failure.
   */
  public ListenableFuture<JSONObject> rejectMoment(JSONObject params, String key) {
	  
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>() {
		  
		  @Override
		public JSONObject call() throws IOException, JSONException {
		   
			return executeGet(BASE_URL + API_VERSION + "rejectmoment/", params, key);
		  }
	  });
	  
	  return result;
  }

  
  /**
   * Fetches the URL through URL.getContent and decodes it with BitmapFactory; if the content
   * handler returns something other than an InputStream, the cast throws and the future fails.
   */
  public ListenableFuture<Bitmap> getImage(String url) {
	
    ListenableFuture<Bitmap> result = pool.submit(new Callable<Bitmap>() {
    	
    	@Override
		public Bitmap call() throws MalformedURLException, IOException{
    		
			URL newurl = new URL(url);
			// Closed in the finally block even when decoding throws.
			InputStream content = (InputStream) newurl.getContent();
			try {
				return BitmapFactory.decodeStream(content);
			} finally {
				content.close();
			}
    	}
    });
	  
    return result;
  }
  
  
  /**
   *  Get data about IP
   */
  public ListenableFuture<JSONObject> getIPInfo() {
	  
	  ListenableFuture<JSONObject> result = pool.submit(new Callable<JSONObject>() {
		  
		  @Override
		public JSONObject call() throws MalformedURLException, IOException, JSONException {
			
		   // The dratenor.ipinfo_url system property overrides the lookup address; with no params
		   // and the sentinel key this is a bare GET with no Authorization header.
		   String url = System.getProperty("dratenor.ipinfo_url", "http://ip-api.com/json");
		   return executeGet(url, null, DrateNor.SERVER_DISCONNECTED);
		   
		  }
	  });
	  
	  return result;
	  
  }
  /**
   * Returns the parsed body for a status below 400, or null for 400 and above after logging the
   * start of the error body; I/O and parse errors propagate to the pool's future.
   */
  private JSONObject executeJSONPost(String url, JSONObject params, String key)
                                     throws IOException, JSONException {

    URL url_constructed = new URL(url);
    HttpURLConnection httpcon = (HttpURLConnection) url_constructed.openConnection();

    JSONObject json = null;

    try {
      // Set timeout and headers
      httpcon.setReadTimeout(60000); 
      httpcon.setConnectTimeout(60000);
      httpcon.setUseCaches(false);
      httpcon.setRequestProperty("charset", "utf-8"); 
      httpcon.setRequestProperty("Content-Type", "application/json");
      httpcon.setDoInput(true);
      httpcon.setDoOutput(true);
      
      // The check uses !=, so only the very SERVER_DISCONNECTED String object skips the header;
      // any other string, even an equal copy, is sent as a token.
      if (key != DrateNor.SERVER_DISCONNECTED) {
    	httpcon.setRequestProperty("Authorization", "Token " + key);  
      }
      
      // Create the HTTP connection       
      httpcon.connect();
      
      OutputStream output = null;
      InputStream input = null;

      try {
        // Get output stream and send PARAMS
        output = new BufferedOutputStream(httpcon.getOutputStream());
        OutputStreamWriter outputWriter = new OutputStreamWriter (output);
        // params cannot be null here, unlike in executeGet; the writer is given no charset, so the
        // platform default encoding applies.
        outputWriter.write (params.toString());
        outputWriter.flush();
        // Closing the writer also closes the buffered stream beneath it, before the response is
        // read.
        outputWriter.close();
        
        // Catch the RESPONSE when there is an error
        if (httpcon.getResponseCode() >= 400) {
  		  Log.d(LOG_TAG, "---------RESPONSE ERROR");
          input = new BufferedInputStream (httpcon.getErrorStream());
          Log.d(LOG_TAG, "String result: " +  readString(input, 1024));
        } else {
      	  Log.d(LOG_TAG, "---------RESPONSE SUCCESS");
      	  input = new BufferedInputStream(httpcon.getInputStream());
          // The whole body is parsed, read 1024 chars at a time.
          json = readJSON (input, 1024);
          Log.d(LOG_TAG, "JSON result: " + json.toString());
        }
      } finally {
        if (output != null) {
          output.close();        
        }

        if (input != null) {
          input.close();        
        }
      }

    } finally {
      // Runs even when stream setup or reading throws, so the connection is always released.
      httpcon.disconnect();
    }
    
  return json;
  }

  
  /**
   * Shares executeJSONPost's status and header handling but writes no request body; params go into
   * the URL instead.
   */
  private JSONObject executeGet(String url, JSONObject params, String key)
                                throws IOException, JSONException {

    // Params, when given, are sent as the query string.
    if (params != null && params.length() > 0) {
      // Each name and its getString value are URL-encoded as UTF-8, e.g. {"a":"x y"} turns base/
      // into base/?a=x+y; a second key adds "&" instead of "?".
      StringBuilder query = new StringBuilder();
      Iterator<String> keys = params.keys();
      while (keys.hasNext()) {
        String name = keys.next();
        query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, "UTF-8"))
             .append("=").append(URLEncoder.encode(params.getString(name), "UTF-8"));
      }
      url = url + query;
    }

    URL url_constructed = new URL(url);
    HttpURLConnection httpcon = (HttpURLConnection) url_constructed.openConnection();

    JSONObject json = null;
    
    try {
      // Set timeout and headers
      httpcon.setReadTimeout(60000); 
      httpcon.setConnectTimeout(60000);
      httpcon.setUseCaches(false);
      httpcon.setRequestProperty("charset", "utf-8"); 
      httpcon.setRequestProperty("Content-Type", "application/json");
      httpcon.setDoInput(true);
      
      if (key != DrateNor.SERVER_DISCONNECTED) {
    	httpcon.setRequestProperty("Authorization", "Token " + key);  
      }
      
      // Create the HTTP connection       
      httpcon.connect();
     
      InputStream input = null;

      try {
        
        // Catch the RESPONSE when there is an error
        if (httpcon.getResponseCode() >= 400) {
    	  Log.d(LOG_TAG, "---------RESPONSE ERROR");
          input = new BufferedInputStream (httpcon.getErrorStream());
          Log.d(LOG_TAG, "String result: " +  readString(input, 1024));
        } else {
          Log.d(LOG_TAG, "---------RESPONSE SUCCESS");
          input = new BufferedInputStream(httpcon.getInputStream());
          // The whole body is parsed, read 1024 chars at a time.
          json = readJSON (input, 1024);
          Log.d(LOG_TAG, "JSON result: " + json.toString());
        }
        
      } finally {
        if (input != null) {
          input.close();        
        }
      }

    } finally {
      httpcon.disconnect();
    }
    
  return json;
  }
  
  
  /**
   * Reads the whole stream as UTF-8, len chars at a time, and parses it as one JSON object.
   */
  private JSONObject readJSON (InputStream stream, int len) throws IOException, 
                                                                   UnsupportedEncodingException,
                                                                   JSONException {
    Reader reader = null;

    // Decodes as UTF-8 whatever charset the server declares, and loops until end of stream, so a
    // body of 2500 chars takes at least three reads of up to 1024 chars each.
    reader = new InputStreamReader (stream, "UTF-8");

    char[] buffer = new char[len];
    StringBuilder body = new StringBuilder();
    int read;
    while ((read = reader.read(buffer)) != -1) {
      body.append(buffer, 0, read);
    }
    String jsonStr = body.toString();

    // An empty body, or text that is not one JSON object, throws JSONException here, and the
    // caller's future fails with it.
    JSONObject json = new JSONObject (jsonStr);

    return json;
  }
  
  private String readString (InputStream stream, int len) throws IOException, 
                                                           UnsupportedEncodingException,
                                                           JSONException {
    Reader reader = null;

    reader = new InputStreamReader (stream, "UTF-8");

    char[] str = new char[len];
    // A single read fills at most len chars, so no more than 1024 chars of an error body reach the
    // log.
    reader.read(str);
    return new String(str);
  }
}
