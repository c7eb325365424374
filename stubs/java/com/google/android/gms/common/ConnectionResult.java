// Stand-in for Google Play services' ConnectionResult (not served on Maven Central).
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;

	public final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
