// Stand-in for Firebase's instance id (not served on Maven Central): tokens are made on this
// machine, one per sender and scope for the life of the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class FirebaseInstanceId
{
	private static FirebaseInstanceId _instance = null;

	private final HashMap<String, String> _tokens = new HashMap<String, String>();

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (_instance == null)
		{
			_instance = new FirebaseInstanceId();
		}
		return _instance;
	}

	public synchronized String getToken(String authorizedEntity, String scope) throws IOException
	{
		String key = authorizedEntity + "/" + scope;
		String token = _tokens.get(key);
		if (token == null)
		{
			token = UUID.randomUUID().toString();
			_tokens.put(key, token);
		}
		return token;
	}
}
