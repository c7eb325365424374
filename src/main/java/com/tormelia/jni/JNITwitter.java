/*
 * Lazily created singleton that posts text through an installed activity and fetches a user's
 * timeline as raw XML. The constructor resolves once which activity handles an ACTION_SEND of type
 * "application/twitter" with a class name ending in ".SendTweet"; canTweet and sendTweet only use
 * that result. retrieveLatestTweetsXML reads the whole HTTP response into one string.
 */
package com.tormelia.jni;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.tormelia.game.GameActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class JNITwitter {
	
	/**
	 * One intent is reused, so each sendTweet overwrites the text extra of the one before.
	 */
	Intent _tweetIntent = null;
	boolean _canTweet = false;
	
	private static JNITwitter _instance = null;
	
	protected JNITwitter() {
		_tweetIntent = new Intent(Intent.ACTION_SEND);
		_tweetIntent.setType("application/twitter");
		
		PackageManager pm = GameActivity.getInstance().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(_tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : activities) {
		    // The first matching activity wins and the search stops.
		    if (ri.activityInfo.name.endsWith(".SendTweet")) {
		        _tweetIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		        _canTweet = true;
		        break;
		    }
		}
	}
	
	/**
	 * The first call needs GameActivity.getInstance() to be non-null, because the constructor
	 * queries its package manager.
	 */
	public static JNITwitter getInstance() {
		
		if (_instance == null) {
			_instance = new JNITwitter();
		}
		
		return _instance;
	}

	public boolean canTweet() {
		return _canTweet;
	}
	
	/**
	 * Returns true as soon as the activity is started, and false when no handler was found.
	 */
	public boolean sendTweet(String tweet) {
		
		boolean bDidSend = false;
		
		if (_canTweet) {
			_tweetIntent.putExtra(Intent.EXTRA_TEXT, tweet);
			GameActivity.getInstance().startActivity(_tweetIntent);
			bDidSend = true;
		}
		
		return bDidSend;
	}
	
	public String retrieveLatestTweetsXML(String inTwitUser, int inNumToRetrieve) {

		StringBuffer result = new StringBuffer();
		    
		// The user name and count are inserted with %s and %d.
		String sURL = String.format("http://api.twitter.com/1/statuses/user_timeline.xml?screen_name=%s&count=%d",  inTwitUser, inNumToRetrieve);
		URL url = null;
		try {
			url = new URL(sURL);
		} catch (MalformedURLException e) {
			Log.w(GameActivity.LogTag, "Malformed URL trying to read twitter feed from: " + sURL);
			// A malformed URL gives an empty string.
			return "";
		}
		try (InputStreamReader isr = new InputStreamReader(url.openStream());
		     BufferedReader in = new BufferedReader(isr)) {
		    String inputLine;
		    // Lines are appended with no separator, so line breaks in the response are dropped.
		    while ((inputLine = in.readLine()) != null) {
		        result.append(inputLine);
		    }
		} catch (IOException ioex) {
			// Whatever was read before the error is still returned, possibly an empty string.
			Log.w(GameActivity.LogTag, "IO Exception trying to read twitter feed: " + ioex);
		}
		
		return result.toString();
	}
}
