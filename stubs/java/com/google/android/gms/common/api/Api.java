// Stand-in for Google Play services' Api (not served on Maven Central): an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api
{
}
