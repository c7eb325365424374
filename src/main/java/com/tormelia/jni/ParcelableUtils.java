package com.tormelia.jni;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes that fit in an intent extra, and back.
 */
public class ParcelableUtils
{
	public static byte[] marshall(Parcelable parcelable)
	{
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator)
	{
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		T result = creator.createFromParcel(parcel);
		parcel.recycle();
		return result;
	}
}
