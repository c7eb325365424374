/*
 * An immutable local-notification record of ID, index, title and message that can be passed
 * through a Parcel. Two records are equal when all four fields match, while wouldBeOverwrittenBy
 * compares only the IDs.
 */
package com.tormelia.jni;

import android.os.Parcel;
import android.os.Parcelable;

public class JNINotification implements Parcelable {
	
	private int mId;
	private int mIndex;
	private String mTitle;
	private String mMessage;

	public JNINotification(int id, int index, String title, String message)
	{
		mId = id;
		mIndex = index;
		mTitle = title;
		mMessage = message;
	}
	
	public int getId() {
		return mId;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getMessage() {
		return mMessage;
	}

	public String toString()
	{
		// Shows only the ID and index; for example, ID 3 and index 1 give "[3,1]".
		return "[" + mId + "," + mIndex + "]";
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof JNINotification))
			return false;
		if (o == this)
			return true;
		
		JNINotification other = (JNINotification)o;
		
		// Title and message are compared with equals, so two notifications with the same ID and
		// index but different text are not equal.
		if (other.mId != mId || other.mIndex != mIndex || !other.mTitle.equals(mTitle) || !other.mMessage.equals(mMessage))
			return false;
		
		return true;
	}
	
	//Returns true if this notification would be overwritten by the given notification, which happens when the ids match.
	public boolean wouldBeOverwrittenBy(JNINotification other)
	{
		if (other.mId == mId) //The id is used as the request code of the alarm's pending intent
			return true;
		else
			return false;
	}

	//Parcelable implementation
	public JNINotification(Parcel in)
	{
		// Fields are read in the order writeToParcel writes them, two ints and then two strings;
		// changing one order without the other scrambles the fields.
		mId = in.readInt();
		mIndex = in.readInt();
		mTitle = in.readString();
		mMessage = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mIndex);
		dest.writeString(mTitle);
		dest.writeString(mMessage);
	}
	
	/**
	 * Lets Android rebuild instances, and arrays of them, from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<JNINotification> CREATOR = new Parcelable.Creator<JNINotification>() {
		@Override
		public JNINotification createFromParcel(Parcel in) {
			return new JNINotification(in);
		}

		@Override
		public JNINotification[] newArray(int size) {
			return new JNINotification[size];
		}
	};
}
