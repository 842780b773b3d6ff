// Stand-in for Google Play services' ConnectionResult (not on Maven Central): only the code the app reads.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
