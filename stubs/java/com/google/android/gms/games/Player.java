// Stand-in for Google Play Games' Player (not served on Maven Central).
package com.google.android.gms.games;

public interface Player
{
	String getPlayerId();
	String getDisplayName();
}
