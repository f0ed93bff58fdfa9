package com.bradevik.bittersam.network.requestmanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;
import java.util.TreeSet;

/**
 * A request for the request service: its type, which chooses the operation, and the typed extras
 * the operation reads. It travels to the service inside an Intent, so it is Parcelable. Two
 * requests of the same type with equal extras are equal, so a request can be looked up in a list
 * or used as a map key.
 */
public final class Request implements Parcelable {

	private final int mRequestType;
	private final Bundle mExtras;

	public Request(int requestType) {
		mRequestType = requestType;
		mExtras = new Bundle();
	}

	private Request(Parcel in) {
		mRequestType = in.readInt();
		mExtras = in.readBundle(Request.class.getClassLoader());
	}

	public int getRequestType() {
		return mRequestType;
	}

	/**
	 * The extras are read lazily after the request went through a Parcel; a nested Request can
	 * only be read back with a class loader that knows this class.
	 */
	public void setClassLoader(ClassLoader classLoader) {
		mExtras.setClassLoader(classLoader);
	}

	public void put(String name, String value) {
		mExtras.putString(name, value);
	}

	public void put(String name, int value) {
		mExtras.putInt(name, value);
	}

	public void put(String name, Parcelable value) {
		mExtras.putParcelable(name, value);
	}

	public String getString(String name) {
		return mExtras.getString(name);
	}

	/**
	 * A missing extra gives 0.
	 */
	public int getInt(String name) {
		return mExtras.getInt(name);
	}

	public Parcelable getParcelable(String name) {
		return mExtras.getParcelable(name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Request)) {
			return false;
		}
		Request other = (Request) o;
		if (mRequestType != other.mRequestType || !mExtras.keySet().equals(other.mExtras.keySet())) {
			return false;
		}
		for (String key : mExtras.keySet()) {
			Object value = mExtras.get(key);
			Object otherValue = other.mExtras.get(key);
			if (value == null ? otherValue != null : !value.equals(otherValue)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = mRequestType;
		for (String key : mExtras.keySet()) {
			Object value = mExtras.get(key);
			hash += key.hashCode() ^ (value == null ? 0 : value.hashCode());
		}
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Request{type=").append(mRequestType);
		// sorted, so equal requests print the same
		Set<String> keys = new TreeSet<String>(mExtras.keySet());
		for (String key : keys) {
			sb.append(", ").append(key).append('=').append(mExtras.get(key));
		}
		return sb.append('}').toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRequestType);
		dest.writeBundle(mExtras);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
		@Override
		public Request createFromParcel(Parcel in) {
			return new Request(in);
		}

		@Override
		public Request[] newArray(int size) {
			return new Request[size];
		}
	};
}
