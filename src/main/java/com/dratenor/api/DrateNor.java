package com.dratenor.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for advertisement rewards.
 * The main class of the ads plugin.
 */
public class DrateNor {
  
  
  public static final String BIRTHDAY = "birthday";
  public static final String GENDER = "gender";
  public static final String EMAIL = "email";
  
  public static final String GENDER_MALE = "male";
  public static final String GENDER_FEMALE = "female";
  
  /**
   * Indicate that it couldn't achieve the connection with the server.  
   */
  public static final int ERROR_CODE_SERVER_DISCONNECTED = 1;
  /**
   * Indicate error in the application when performed a request to the server
   */
  public static final int ERROR_CODE_INVALID_REQUEST = 400;
  /**
   * Indicate network error in the application when performed a request to the server
   */
  public static final int ERROR_CODE_NETWORK_ERROR = 404;
  /**
   * Indicate internal error in the application when performed a request to the server
   */
  public static final int ERROR_CODE_INTERNAL_ERROR = 500;
  
  /**
   * Used to determine whether or not the server is connected.
   */
  public static final String SERVER_DISCONNECTED = "-1";
  
  private final String LOG_TAG = "DrateNor";
  private static final String PREF_UNIQUE_ID = "DRATENOR_UNIQUE_DEVICE_ID";
  
  /**
   * Handles calls to the API.
   */
  private DrateNorAPIRestClient mApiRESTClient;
  
  /**
   * android context
   */
  private Context mContext;
  
  /**
   * This class should be a singleton, this instance guarantees that .
   */
  private static DrateNor mInstance = null;
  
  /**
   * Application´s secret code
   */
  private String mAppSecret;
  
  private String mConnectionID;
  
  private Future<JSONObject> mConnectionIdJSON;
  
  private Reward mReward;
  
  private static String mEmail = "";
  
  private static boolean mDebug = false;
  
  private DrateNorLocation mLocationTracker;
  
  private int mSessionCount = 0;
  
  private Location mLocation = null;
  
  private OnShowListener mShowListener;
  
  /**
   * Single permit shared by loadReward and showReward.
   */
  private Semaphore mIsRewardedLock = new Semaphore(1);
    
  public interface OnLoadListener {
    
    /**
     * When reward failed
     */
    void onFailed(int error);
    
    /**
     * When there is no reward available
     */
    void onNotRewarded();
    
    /**
     * When reward is loaded 
     */
    void onRewarded(); 	  
  }
  
  /**
   * This listener is used with the method showReward. Gives access to the reward available
   * and actions like dismiss a reward.
   */
  public interface OnShowListener {
    
    /**
     * Reward is showed.
     */
    void onShow();
    
    /**
     * Reward is dismiss or close.
     */
    void onDismiss();
    
    /**
     * user left while the reward is shown.
     */
    void onLeftApplication();
    
  }
  
  private static String mUniqueID = null;
  
  private static synchronized String id(Context context) {
    
	// Cached in memory and in private preferences, so every later call returns the first value.
	// FROYO and older get a random UUID; newer versions use ANDROID_ID.
	if (mUniqueID == null) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
		mUniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
		if (mUniqueID == null) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				UUID uuid = UUID.randomUUID();
				mUniqueID = uuid.toString();
			}
			else{
				mUniqueID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
			}
				
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(PREF_UNIQUE_ID, mUniqueID);
			editor.commit();
	    }
	}
	  
    return mUniqueID;
  }
  
  /**
   * Initialize the DrateNor Singleton 
   */
  public static synchronized DrateNor initialize (Context context, String appSecret, boolean debug) {
      // Only the first call builds the instance. Later calls return it unchanged and ignore their
      // context, secret and debug flag.
      if (mInstance == null) {
        mInstance = new DrateNor(context, appSecret);
        setDebug(debug);
        mInstance.mLocationTracker = new DrateNorLocation();
        mInstance.mLocationTracker.initialize(context);
      }
      return mInstance;
  }
  
  public static synchronized DrateNor initialize (Context context, String appSecret) {
	  // Delegates with debug off. If an instance already exists it is returned as is, with debug
	  // unchanged.
	  mInstance = initialize(context, appSecret, false);
      return mInstance;
  }
  
  /**
   * Gets the actual instance of singleton class
   * 
   * @return Singleton instance
   */
  public static DrateNor getInstance () {
    // Null until initialize has run.
    return mInstance;
  }
  
  public static void setEmail(String email){
    mEmail = email;
  }
  
  public static String getEmail(){
    return mEmail;
  }
  
  /**
   * Set and unset debug.
   */
  public static void setDebug(boolean debug){
	  mDebug = debug;
  }
  
  /**
   * Whether debug is enabled.
   */
  public static boolean getDebug(){
	  return mDebug;
  }
  
  
  /**
   * Get IP address from first non-localhost interface
   * @param useIPv4  true=return ipv4, false=return ipv6
   * @return  address or empty string
   */
  private String getIPAddress(boolean useIPv4) {
      try {
          // Returns the first non-loopback address of the requested family in enumeration order.
          // Any exception, including having no interfaces, yields the empty string.
          List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
          for (NetworkInterface intf : interfaces) {
              List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
              for (InetAddress addr : addrs) {
                  if (!addr.isLoopbackAddress()) {
                      // Uppercasing affects only IPv6 hex digits; IPv4 strings are unchanged.
                      String sAddr = addr.getHostAddress().toUpperCase(Locale.getDefault());
                      boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                      if (useIPv4) {
                          if (isIPv4) 
                              return sAddr;
                      } else {
                          if (!isIPv4) {
                              int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                              // Example: "fe80::1%wlan0" is uppercased to "FE80::1%WLAN0" and
                              // returned as "FE80::1".
                              return delim<0 ? sAddr : sAddr.substring(0, delim);
                          }
                      }
                  }
              }
          }
      } catch (Exception ex) { } // exceptions are ignored
      return "";
  }
  
  private String getCountryCode(){
	  
	  String countryCode = null;
	  
	  final TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	  countryCode = tm.getNetworkCountryIso();
	  
	  // Falls back to the IP lookup only when the network country is empty. If the lookup fails,
	  // the empty string is returned.
	  if("".contentEquals(countryCode)){
		  
		  Log.d(LOG_TAG,"Por obtener JSON IP.");
		  
		  JSONObject json_ipinfo;
		  
		  try{
			  
			 // Blocks the caller until the request completes. The client runs requests on a single
			 // thread, so this also waits behind any request queued earlier.
			 json_ipinfo = mApiRESTClient.getIPInfo().get();
			 Log.d(LOG_TAG,"JSON IP_INFO: "+json_ipinfo);
			 // An error status gives no JSON, which is a failed lookup too.
			 if (json_ipinfo != null) {
				 countryCode = json_ipinfo.getString("countryCode");
			 }
			 
		  }catch(InterruptedException ie){
			  Log.d(LOG_TAG,"InterruptedException: "+ie.toString());
		  }catch(ExecutionException ee){
			  Log.d(LOG_TAG,"ExecutionException: "+ee.toString());
		  }catch(JSONException je){
			  Log.d(LOG_TAG,"JSONException: "+je.toString());
		  }
	  }
	  
	  return countryCode;
	  
  }
  
  /**
   * Try to connect session to the server and save the connection id for future requests.
   */
  public void startSession(){
    
    Log.d(LOG_TAG, "StartSession");
    // Uses mInstance.mLocationTracker, so initialize must have run before this.
    mLocation = mInstance.mLocationTracker.getLocation();
    
    String countryCode = this.getCountryCode();
    
    // Logged at debug level on every start, whatever the debug flag says.
    String debugInfo = "Debug-infos:";
    
    debugInfo = debugInfo + "\n OS: " + "Android";
    debugInfo = debugInfo + "\n OS Version: " + System.getProperty("os.version");
    debugInfo = debugInfo + "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
    debugInfo = debugInfo + "\n Device: " + android.os.Build.DEVICE;
    debugInfo = debugInfo + "\n Device ID: " + id(mContext);
    debugInfo = debugInfo + "\n Locale: " + Locale.getDefault().getCountry();
    debugInfo = debugInfo + "\n IPv4: " + this.getIPAddress(true);
    debugInfo = debugInfo + "\n Country code: " + countryCode;
    
    if(mLocation!=null){
	    debugInfo = debugInfo + "\n Latitude: " + mLocation.getLatitude();
	    debugInfo = debugInfo + "\n Longitude: " + mLocation.getLongitude();
	    debugInfo = debugInfo + "\n Provider: " + mLocation.getProvider();
    }
    
    Log.d(LOG_TAG, debugInfo);
    
    // Connect is sent only when the count is 0 and there is no usable id.
    synchronized (this) {		
        // Connect to server
        if (mSessionCount == 0 && (mConnectionID == null || mConnectionID == SERVER_DISCONNECTED)) {
	      JSONObject params = new JSONObject ();
	        
		  try {
			
			params.put("secret", mAppSecret);
			  
		    params.put("device_id", this.id(mContext));
		    params.put("device", android.os.Build.DEVICE);
		    params.put("os", "android");
		    params.put("os_version", System.getProperty("os.version"));
		    params.put("debug", DrateNor.getDebug());
		    
		    params.put("country", countryCode);
		    
		    if(mLocation!=null){
			    params.put("lat", mLocation.getLatitude());
			    params.put("lng", mLocation.getLongitude());
			    params.put("prov", mLocation.getProvider());
		  	}

		    // Queues the request and returns at once; getConnectionId later blocks on this future
		    // to read the id.
		    mConnectionIdJSON = mApiRESTClient.connect(params);
		    // The count rises here only after connect is queued. A JSONException before this line
		    // leaves it at 0, so the next startSession tries again.
		    ++mSessionCount;
		      
		  } catch (JSONException je) {
		    Log.d(LOG_TAG, "JSONException: " + je.toString());
		  }      
        } else {
          // A session started while another is open counts too, so each endSession ends one.
          ++mSessionCount;
        }
    
    }
  }
  
  /**
   * Call this method when an application is stopped, closed or not interact anymore.
   * 10 seconds after reaching 0 sessions, the connection will be closed.
   */
  public void endSession() {
    Log.d(LOG_TAG, "EndSession");
    
	  mInstance.mLocationTracker.stopLocation();
	  
    synchronized (this) {
      --mSessionCount;
    }
    
    // getConnectionId may block here until the connect request answers.
    if (mSessionCount == 0 && this.getConnectionId() != SERVER_DISCONNECTED) {
      
    	new Thread(new Runnable() {
    		 @Override
    		 public void run() {
			    try {
			    	
			    	// 10000 ms grace period. An interrupt cuts the wait short but still goes on to
			    	// the recheck.
			    	Thread.sleep(10000);
			    	
			    } catch (InterruptedException e) {
			    	Log.d(LOG_TAG, "InterruptedException: " + e.toString());
			    }    	
			    
			    synchronized (DrateNor.this) {
			    	
					// Disconnect from server
					if (mSessionCount == 0 && DrateNor.this.getConnectionId() != SERVER_DISCONNECTED) {
						  
						final JSONObject params = new JSONObject ();
						      
						try {

						    ListenableFuture<JSONObject> json_future = mApiRESTClient.disconnect(params, DrateNor.this.getConnectionId());
						    // Blocks this background thread only. A null response means the server
						    // answered with an HTTP status of 400 or above.
						    JSONObject json_response = json_future.get();
						    if (json_response != null) {
						    	Log.d(LOG_TAG, "EndSession response: " + json_response.toString());
						    } else {
						    	Log.d(LOG_TAG, "EndSession response: null");
						    }
						} catch (InterruptedException e) {
						    Log.d(LOG_TAG, "InterruptedException: " + e.toString());
						} catch (ExecutionException ee) {
						    Log.d(LOG_TAG, "ExecutionException: " + ee.toString());
						}
						  
						  // Cleared even when disconnect failed, so the next startSession at count
						  // 0 sends a new connect.
						  DrateNor.this.mConnectionID = null;
					}
			 	} 
    		}
      }).start();
      
    }
  }
  
  /**
   * Get the available reward.
   * 
   * @param listener The listener by done or not the loaded of Reward.
   */
  public void loadReward(Activity activity, String moment, final OnLoadListener listener) {
    
    mLocation = mInstance.mLocationTracker.getLocation();
    
    String debugInfo = "GetReward";
	 
    if(mLocation!=null){
	    debugInfo = debugInfo + "\n Latitude: " + mLocation.getLatitude();
	    debugInfo = debugInfo + "\n Longitude: " + mLocation.getLongitude();
	    debugInfo = debugInfo + "\n Provider: " + mLocation.getProvider();
	}
    
    Log.d(LOG_TAG, debugInfo);
    
    
    // May block until connect answers. A failed or interrupted connect reports
    // ERROR_CODE_SERVER_DISCONNECTED before the permit is taken.
    if (this.getConnectionId() == SERVER_DISCONNECTED) {
    	listener.onFailed(ERROR_CODE_SERVER_DISCONNECTED);
    	return;
    }
      
    final JSONObject params = new JSONObject ();
    
    try {
      params.put("moment_name", moment);  
      
      if(mLocation!=null){
  	    params.put("lat", mLocation.getLatitude());
  	    params.put("lng", mLocation.getLongitude());
  	    params.put("prov", mLocation.getProvider());
      }
      
    } catch (JSONException je) {
      Log.d(LOG_TAG, "JSONException: " + je.toString());
      listener.onFailed(ERROR_CODE_INVALID_REQUEST);
      return;
    }
    
    try {
    	Log.d(LOG_TAG, "Lock acquire: loadReward");
    	// One permit is shared with showReward. It is taken here and returned once the response
    	// is handled, before the listener is called on the UI thread, so a showReward or a second
    	// loadReward waits until this load finishes, even on the UI thread.
    	mIsRewardedLock.acquire();
    	Log.d(LOG_TAG, "Lock acquire: loadReward next");
    	
    	ListenableFuture<JSONObject> resp_future = mApiRESTClient.getMoment(params, this.getConnectionId());
        Futures.addCallback(resp_future, new FutureCallback<JSONObject>() {
      	  
      	  @Override
      	  public void onSuccess(JSONObject json) {
      		  
      		  // A null result means no reward; each load replaces mReward, dropping the previous one.
      		  final Reward fReward = new DrateNorProcessorReward().execute(json);
      		  if (fReward != null) {
      		    fReward.setConnectionId(DrateNor.this.getConnectionId());
      		  }
      		  mReward = fReward;
      		  
      		  // Returned before the listener runs, so onRewarded can call showReward on the UI thread
      		  // without waiting on the permit.
      		  mIsRewardedLock.release();
      		  Log.d(LOG_TAG, "Lock release: loadReward success");
      		  
      		  // Both callbacks move to the activity's UI thread, so listener calls run there.
      		  activity.runOnUiThread(new Runnable() {
  		      	  @Override
  		      	  public void run() {      		  
			          
			          if (fReward != null) {
			            listener.onRewarded();
			          } else {
			            listener.onNotRewarded();
			          }
  		      	  }
  		      });
      	  }
      	  
      	  @Override
      	  public void onFailure(Throwable thrown) {
      		  
      		  // Returned before the listener runs, so onFailed can load again on the UI thread.
      		  mIsRewardedLock.release();
      		  Log.d(LOG_TAG, "Lock release: loadReward fail");
      		  
      		  activity.runOnUiThread(new Runnable() {
    		      	  @Override
    		      	  public void run() {	
			    	
			    	  listener.onFailed(DrateNor.this.getErrorCode(thrown));
			    	  
    		      	  }
    		});
      	  }

        });
        
    } catch (InterruptedException ie) {
    	Log.d(LOG_TAG, "InterruptedException: " + ie.toString()); 
    }
  }
  
  /**
   * Show the reward on screen
   * 
   * @param onShowListener is a listener to get feedback from the actions of the reward
   * @return Whether the reward is ready to be shown.
   */
  public boolean showReward (final OnShowListener onShowListener) {
    
    boolean show = false;
    
    // Stored even when nothing is shown; it is read back through getOnShowListener.
    mShowListener = onShowListener;
    
    try {
    	Log.d(LOG_TAG, "Lock acquire: showReward");
    	mIsRewardedLock.acquire();
    	Log.d(LOG_TAG, "Lock acquire: showReward next");
    } catch (InterruptedException ie) {
    	return show;
    }

    // This is the connection id stored when the reward loaded, not the current one. With no
    // reward loaded there is nothing to show.
    final String connection = mReward != null ? mReward.getConnectionId() : null;
    final String url = mReward != null ? mReward.getUrl() : null;
     
    if (url != null && connection != null && connection != SERVER_DISCONNECTED) {
      show = true;
      
      Intent intent = new Intent(mContext, DrateNorAdActivity.class);
      // NEW_TASK is required because mContext is the application context, not an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("url", url);
      intent.putExtra("connection_id", connection);
      mContext.startActivity(intent);
    }
    
    // Returned whether or not the reward is shown, so later loads and shows don't wait forever.
    mIsRewardedLock.release();
    Log.d(LOG_TAG, "Lock release: showReward");
    
    return show;
  }
  
  public boolean isConnected() {
    return this.getConnectionId() == SERVER_DISCONNECTED ? false : true;
  }
  
  boolean redeemReward(String email) {
	  
    Log.d(LOG_TAG, "RedeemReward");

    if (this.getConnectionId() == SERVER_DISCONNECTED) {
      return false;
    }
    
    // False for a disconnected id, any failure, or any processor result other than "done!".
    boolean bReturnValue = false;
    
    JSONObject params = new JSONObject();
    
    try {
      params.put("email", email);
      // Blocks the caller until saveMoment responds.
      ListenableFuture<JSONObject> json_future = mApiRESTClient.saveMoment(params, this.getConnectionId());
      JSONObject json = json_future.get();
      
      if ("done!".equals(new DrateNorProcessorEmailResponse().execute(json))) {
        bReturnValue = true;
      }
        
    } catch (JSONException je) {
      Log.d(LOG_TAG, "JSONException: " + je.toString()); 
    } catch (InterruptedException ie) {
    	Log.d(LOG_TAG, "InterruptedException: " + ie.toString()); 
    } catch (ExecutionException ee) {
    	Log.d(LOG_TAG, "ExecutionException: " + ee.toString()); 
    }
    
    return bReturnValue;
      
  }

  
  void rejectReward() {
    Log.d(LOG_TAG, "RejectReward");

    if (this.getConnectionId() == SERVER_DISCONNECTED) {
      return;
    }
      
    // The returned future is not awaited, so the result and any error are dropped.
    mApiRESTClient.rejectMoment(new JSONObject(), this.getConnectionId());
  }

  
  OnShowListener getOnShowListener() {
    return mShowListener;
  }

  
  /**
   * Resolves the id from the connect future on first use and caches it, blocking until that
   * request finishes. On interrupt or failure it stores SERVER_DISCONNECTED, and each later call
   * re-reads the same future; only startSession sends a new connect.
   */
  private String getConnectionId() {
    // Checks use ==, so only the SERVER_DISCONNECTED reference itself, or the identical interned
    // literal, counts as disconnected; an equal "-1" built at runtime would not match.
    if (mConnectionID == null || mConnectionID == SERVER_DISCONNECTED) {
      try {
        JSONObject json = mConnectionIdJSON.get();
        mConnectionID = new DrateNorProcessorConnection().execute (json);
      } catch (InterruptedException ie) {
    	Log.d(LOG_TAG, "InterruptedException: " + ie.toString());
        mConnectionID = SERVER_DISCONNECTED;
      } catch (ExecutionException ee) {
      	Log.d(LOG_TAG, "ExecutionException: " + ee.toString());
        mConnectionID = SERVER_DISCONNECTED;
      } 
    }
    
    return mConnectionID;
  }
  
  private DrateNor(final Context context, final String appSecret) {
    super();
    mAppSecret = appSecret;
    mApiRESTClient = new DrateNorAPIRestClient();
    // The application context is kept so the singleton holds no activity.
    mContext = context.getApplicationContext();
  }
  
  private int getErrorCode(Throwable thrown) {
	    // Maps a request failure to a public error code. Anything not recognized gives 0, which
	    // matches no ERROR_CODE constant.
	    int errorCode = 0;
	    
	    if (thrown instanceof IOException) {
          Log.e(LOG_TAG, "IOException" + thrown.toString());
          errorCode = ERROR_CODE_INTERNAL_ERROR;
          } else 
              if (thrown instanceof JSONException) {
          Log.e(LOG_TAG, "JSONException" + thrown.toString());
          errorCode = ERROR_CODE_INVALID_REQUEST;
          } else 
              if (thrown instanceof MalformedURLException) {
          Log.e(LOG_TAG, "MalformedURLException" + thrown.toString());
          errorCode = ERROR_CODE_INTERNAL_ERROR;
          } else {
              Log.e(LOG_TAG, "UnknownException" + thrown.toString());
              errorCode = 0;
              }
	    return errorCode;
	  }
}
