// Stand-in for Firebase's FirebaseInstanceId (not on Maven Central): the token is made on this
// device the first time it is asked for and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public synchronized String getToken()
	{
		if (token == null)
			token = UUID.randomUUID().toString();
		return token;
	}
}
