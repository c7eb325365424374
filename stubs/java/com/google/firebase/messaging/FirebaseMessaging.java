// Stand-in for Firebase messaging (not served on Maven Central): the scope a messaging token is
// asked for.
package com.google.firebase.messaging;

public class FirebaseMessaging
{
	public static final String INSTANCE_ID_SCOPE = "FCM";
}
