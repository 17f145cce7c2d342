package com.altero.pugpig.app;


public class ParcelableIntentExtra implements android.os.Parcelable {
	public static final Creator<ParcelableIntentExtra> CREATOR = null;
	public int describeContents() {
		return 0;
	}
	public void writeToParcel(android.os.Parcel p, int f) {
	}
	public ParcelableIntentExtra(Object o) {
	}
	public static void pushIntent(String cls) {
	}
	public static void popIntent(String cls) {
	}
	public Object object() {
		return null;
	}
}
