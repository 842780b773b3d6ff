// Stand-in for Firebase's FirebaseApp (not on Maven Central): initialising only remembers the context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
	private static FirebaseApp instance;

	public final Context ApplicationContext;

	private FirebaseApp(Context context)
	{
		ApplicationContext = context;
	}

	public static synchronized FirebaseApp initializeApp(Context context)
	{
		if (instance == null)
			instance = new FirebaseApp(context.getApplicationContext());
		return instance;
	}
}
