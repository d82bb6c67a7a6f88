// Stand-in for Google Play services' ConnectionResult (push service SDK, not served by any
// registry): only the code the app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
