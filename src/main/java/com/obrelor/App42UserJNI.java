/*
 * Bridges user account operations on the App42 user service to native code. Each public method
 * starts an asynchronous service call and reports the outcome through a native success or failure
 * method rather than a return value. initialize must run first, because every method uses the
 * shared s_userService. Failure callbacks carry an int code: 0 for any unclassified error, and 1
 * or 2 for the specific App42 error codes each handler checks.
 */
package com.obrelor;

import com.shephertz.app42.paas.sdk.android.App42API;
import com.shephertz.app42.paas.sdk.android.App42CallBack;
import com.shephertz.app42.paas.sdk.android.App42Exception;
import com.shephertz.app42.paas.sdk.android.user.User;
import com.shephertz.app42.paas.sdk.android.user.UserService;

public class App42UserJNI
{
	/**
	 * Set by initialize and null until then, so any other method called earlier throws
	 * NullPointerException.
	 */
	protected static UserService s_userService = null;

	public static void initialize()
	{
		s_userService = App42API.buildUserService();
	}
	
	/**
	 * Usernames starting with "mail_" are treated as mail-based accounts: the mail is looked up
	 * first, and the account is created only if no user has it. For example, "mail_x" with a mail
	 * already registered ends in createUserFailure with code 1, while "bob" skips the lookup and
	 * goes straight to createUser.
	 */
	public static void createUser( String username, String mail, String password )
	{
		if ( username.startsWith( "mail_", 0 ) )
		{
			s_userService.getUserByEmailId( mail, new App42CallBack()
			{
				@Override
				public void onSuccess( Object response )
				{
					// A successful lookup means the mail is already taken, so code 1 is reported
					// and no account is created.
					createUserFailure( username, mail, password, 1 );
				}
				
				@Override
				public void onException( Exception ex )
				{
					App42Exception exception = (App42Exception)ex;
					// Any other lookup error code is reported as code 0; only the not-found case
					// continues to account creation.
					if ( exception.getAppErrorCode() != 2004 ) // User does not exist
					{
						createUserFailure( username, mail, password, 0 );
						return;
					}
				
					// Creation is nested inside the lookup callback, so it starts only after the
					// mail has been confirmed free.
					s_userService.createUser( username, password, mail, new App42CallBack()
					{
						@Override
						public void onSuccess( Object response )
						{
							createUserSuccess( username, password );
						}
			
						@Override
						public void onException( Exception ex )
						{
							App42Exception exception = (App42Exception)ex;
							
							if ( exception.getAppErrorCode() == 2001 ) // Username already exists
							{
								createUserFailure( username, mail, password, 2 );		
							}
							else
							{
								createUserFailure( username, mail, password, 0 );	
							}
						}			
					});			
				}
			});
		}
		else
		{
			// Uses the same creation call and the same 2001-to-2 / otherwise-0 code mapping as the
			// mail branch, but with no prior mail check.
			s_userService.createUser( username, password, mail, new App42CallBack()
			{
				@Override
				public void onSuccess( Object response )
				{
					createUserSuccess( username, password );		
				}
	
				@Override
				public void onException( Exception ex )
				{
					App42Exception exception = (App42Exception)ex;
					
					if ( exception.getAppErrorCode() == 2001 ) // Username already exists
					{
						createUserFailure( username, mail, password, 2 );		
					}
					else
					{
						createUserFailure( username, mail, password, 0 );	
					}
				}			
			});			
		}
	}
	
	/**
	 * On success, native code receives the session id from the returned User, which logoutUser
	 * later needs. Error codes 2000 and 2002 become failure code 1, and any other error code
	 * becomes 0.
	 */
	public static void loginUser( String username, String password )
	{
		s_userService.authenticate( username, password, new App42CallBack()
		{
			@Override
			public void onSuccess( Object response )
			{
				User user = (User)response;
				loginUserSuccess( username, password, user.getSessionId() );				
			}

			@Override
			public void onException( Exception ex )
			{
				App42Exception exception = (App42Exception)ex;
				int appErrorCode = exception.getAppErrorCode();
				
				if ( appErrorCode == 2000 || appErrorCode == 2002 )
				{
					loginUserFailure( username, 1 );
				}
				else
				{
					loginUserFailure( username, 0 );	
				}
			}			
		});
	}
	
	/**
	 * Resolves the mail to a username and then runs loginUser, so success and later failures
	 * arrive through loginUser's callbacks. Only a failed lookup reports from here, with the mail
	 * passed in place of the username.
	 */
	public static void loginUserWithMail( String mail, String password )
	{
		s_userService.getUserByEmailId( mail, new App42CallBack()
		{
			@Override
			public void onSuccess( Object response )
			{
				User user = (User)response;
				String username = user.getUserName();
				loginUser( username, password );			
			}

			@Override
			public void onException( Exception ex )
			{
				App42Exception exception = (App42Exception)ex;
				int appErrorCode = exception.getAppErrorCode();
				
				if ( appErrorCode == 2000 || appErrorCode == 2002 )
				{
					loginUserFailure( mail, 1 );
				}
				else
				{
					loginUserFailure( mail, 0 );	
				}
			}			
		});
	}
	
	/**
	 * Only the session id goes to the service; username is passed through to the native callbacks
	 * unchanged. Error code 2202 maps to failure code 1, and others map to 0.
	 */
	public static void logoutUser( String username, String sessionId )
	{
		s_userService.logout( sessionId, new App42CallBack()
		{
			@Override
			public void onSuccess( Object response )
			{
				logoutUserSuccess( username );
			}

			@Override
			public void onException( Exception ex )
			{
				App42Exception exception = (App42Exception)ex;
		
				if ( exception.getAppErrorCode() == 2202 )
				{
					logoutUserFailure( username, 1 );
				}
				else
				{
					logoutUserFailure( username, 0 );	
				}
			}			
		});
	}
	
	/**
	 * Fetches the user, builds a profile with the given first name, and sends the user to
	 * createOrUpdateProfile. The callbacks of both calls are empty, so neither success nor failure
	 * reaches native code.
	 */
	public static void setUserFirstName( String username, String firstName )
	{
		s_userService.getUser( username, new App42CallBack()
		{
			@Override
			public void onSuccess( Object response )
			{
				User user = (User)response;
				
				User.Profile profile = user.new Profile();
				profile.setFirstName( firstName );

				s_userService.createOrUpdateProfile( user, new App42CallBack()
				{
					@Override
					public void onSuccess( Object response )
					{
					}

					@Override
					public void onException( Exception ex )
					{						
					}			
				});
			}

			@Override
			public void onException( Exception ex )
			{
			}			
		});	
	}
	
	/**
	 * Looks up the account by mail, then resets the password for that account's username. The same
	 * mapping of 2000/2002 to code 1 applies to failures of both the lookup and the reset.
	 */
	public static void resetUserPass( String mail, String password )
	{
		s_userService.getUserByEmailId( mail, new App42CallBack()
		{
			@Override
			public void onSuccess( Object response )
			{
				User user = (User)response;
				
				// Defaults to a single space when the profile or its first name is null, so
				// resetUserPassSuccess never receives null in that argument.
				String tmpName = " ";
				if ( user.getProfile() != null && user.getProfile().getFirstName() != null )
				{
					tmpName = user.getProfile().getFirstName();
				}
				final String usernameFinal = tmpName;
				
				s_userService.resetUserPassword( user.getUserName(), password, new App42CallBack()
				{
					@Override
					public void onSuccess( Object response )
					{
						// The second argument is the profile first name, not the account username.
						resetUserPassSuccess( mail, usernameFinal, password );
					}

					@Override
					public void onException( Exception ex )
					{
						App42Exception exception = (App42Exception)ex;				
						int appErrorCode = exception.getAppErrorCode();
					
						if ( appErrorCode == 2000 || appErrorCode == 2002 )
						{
							resetUserPassFailure( mail, 1 );
						}
						else
						{
							resetUserPassFailure( mail, 0 );	
						}
					}			
				});
			}

			@Override
			public void onException( Exception ex )
			{
				App42Exception exception = (App42Exception)ex;				
				int appErrorCode = exception.getAppErrorCode();
			
				if ( appErrorCode == 2000 || appErrorCode == 2002 )
				{
					resetUserPassFailure( mail, 1 );
				}
				else
				{
					resetUserPassFailure( mail, 0 );	
				}
			}
		});
	}
	
	
	
	/**
	 * Implemented in the native library; these calls are the only way results leave this class.
	 */
	static native void createUserSuccess( String username, String password );
	static native void createUserFailure( String username, String mail, String password, int code );
	
	static native void loginUserSuccess( String username, String password, String sessionId );
	static native void loginUserFailure( String username, int code );
	
	static native void resetUserPassSuccess( String mail, String username, String newPassword );
	static native void resetUserPassFailure( String mail, int code );
	
	static native void logoutUserSuccess( String username );
	static native void logoutUserFailure( String username, int code );
}
