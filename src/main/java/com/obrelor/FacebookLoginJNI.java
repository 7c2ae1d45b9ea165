/*
 * Drives Facebook login through the Facebook SDK session API and passes results to native code.
 * The host must set mainActivity and forward its lifecycle calls, starting with onCreate, which
 * builds the UiLifecycleHelper that the other lifecycle methods use. Each session state change
 * flows through the shared callback into onSessionStateChange. Once the session opens, that method
 * fetches the user's profile, caches id, name and mail for the getters, and then calls
 * doLoginSuccess.
 */
package com.obrelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class FacebookLoginJNI
{
	/**
	 * Created in onCreate; onResume, onPause, onDestroy and onSaveInstanceState throw
	 * NullPointerException if called before it.
	 */
	protected static UiLifecycleHelper uiHelper = null;
	public static Activity mainActivity  = null;
	
	protected static String loggedInUserId;
	protected static String loggedInUserName;
	protected static String loggedInUserMail;
	
	protected static final String preferencesFile = "SocialUtilsPreferences";
	
	/**
	 * Shared by the lifecycle helper, openActiveSession and OpenRequest, so every login path ends
	 * in onSessionStateChange.
	 */
	protected static Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call( Session session, SessionState state, Exception exception )
		{
			onSessionStateChange( session, state, exception );
		}
	};
	
	public static void onCreate( Bundle savedInstanceState )
	{
		uiHelper = new UiLifecycleHelper( mainActivity, callback );
		uiHelper.onCreate( savedInstanceState );
	}
	
	public static void onStart()
	{
	}
	
	public static void onStop()
	{
	}
	
	public static void onResume()
	{
		Session session = Session.getActiveSession();
		// An opened or closed session has its current state replayed through onSessionStateChange
		// on each resume, so doLoginSuccess can be called again for a session already reported.
		if ( session != null && ( session.isOpened() || session.isClosed() ) )
		{
			onSessionStateChange( session, session.getState(), null );
		}
		
		uiHelper.onResume();
	}
	
	public static void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Session session = Session.getActiveSession();
		if ( session != null )
		{
			// Forwards the login activity's result so the session can finish the open request
			// started by doLogin.
			session.onActivityResult( mainActivity, requestCode, resultCode, data );
		}
	}
	
	public static void onPause()
	{
		uiHelper.onPause();
	}
	
	public static void onDestroy()
	{
		uiHelper.onDestroy();
	}
	
	public static void onSaveInstanceState( Bundle outState )
	{
		uiHelper.onSaveInstanceState( outState );
	}
	
	protected static void onSessionStateChange( Session session, SessionState state, Exception exception )
	{
		// Check if the session failed to open due to an exception
		if ( exception != null )
		{
			// Any exception counts as a failed login, whatever the state; a closed state without
			// an exception does nothing.
			doLoginFailure();
		}
		// Once the session is open, fetch the logged in user's profile
		else if ( state.isOpened() && session != null )
		{		
			Request request = Request.newMeRequest( session, new Request.GraphUserCallback()
			{
				@Override
				public void onCompleted( GraphUser user, Response response )
				{
					if ( user != null )
					{
						loggedInUserId   = user.getId();
						loggedInUserName = user.getName();
						Object email = user.getProperty( "email" );
						// Mail stays null when the graph user has no email property.
						loggedInUserMail = email != null ? email.toString() : null;
						
						doLoginSuccess(user.getId());
					}
					else
					{
						doLoginFailure();
					}
				}
			});
			
			request.executeAsync();
		}
	}
	
	/**
	 * A closed session triggers a reopen with login UI disabled, but the return value is read from
	 * the session fetched before that call.
	 */
	public static boolean isFBSessionOpen()
	{
		Session session =  Session.getActiveSession();
		if ( session != null && ( session.isOpened() || session.isClosed() ) )
		{
			if ( !session.isOpened() )
			{
				Session.openActiveSession( mainActivity, false, callback );		
			}
			return session.isOpened();
		}
		else
		{
			return false;
		}
	}
	
	public static void doLogin()
	{
		// Session work is posted to the UI thread, so this returns before login starts, and
		// results arrive only through the callback.
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			
				Session session =  Session.getActiveSession();
				if ( session != null && ( session.isOpened() || session.isClosed() ) )
				{
					if ( !session.isOpened() )
					{
						Session.openActiveSession( mainActivity, true, callback );		
					}
					// An already open session is left as it is and triggers no callback here.
					return;
				}
				else
				{
					if ( session == null )
					{
						session = new Session( mainActivity );
					}
					
					Session.OpenRequest openRequest = new Session.OpenRequest( mainActivity );
					openRequest.setCallback( callback );
					// Requests the email permission that onSessionStateChange later reads as the
					// email property.
					openRequest.setPermissions( Arrays.asList( "email", "user_about_me" ));
					session.openForRead( openRequest );
				}
			}
		});
	}
	
	public static void doLogout()
	{
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Session session = Session.getActiveSession();
				if ( session != null && ( session.isOpened() || session.isClosed() ) )
				{
					session.closeAndClearTokenInformation();
				}			
				
				// Cached fields are cleared even when no session existed, and doLogoutFinished
				// runs afterwards in every case.
				loggedInUserId   = null;
				loggedInUserName = null;
				loggedInUserMail = null;
				
				doLogoutFinished();
			}
		});
	}
	
	public static String getName()
	{
		return loggedInUserName;
	}
	
	public static String getEmail()
	{
		return loggedInUserMail;
	}
	
	public static String getUserId()
	{
		return loggedInUserId;
	}
	
	static native void doLoginFailure();
	static native void doLoginSuccess( String userId );
	static native void doLogoutFinished();
}
