/*
 * Holds login credentials plus the outcome of an attempt, and turns the credentials into request
 * parameters. username and password are fixed at creation. authenticated and responseCode are set
 * afterwards by callers and take part in equals, hashCode and the parcel.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class Login implements Parcelable {
	public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
		@Override
		public Login createFromParcel(final Parcel source) {
			return new Login(source);
		}

		@Override
		public Login[] newArray(final int size) {
			return new Login[size];
		}
	};

	public static Login create(final String username, final String password) {
		return new Login(username, password);
	}

	private final String username;
	private final String password;
	private boolean authenticated;

	/**
	 * Stays 0 until setResponseCode is called.
	 */
	private int responseCode;

	private Login(final String username, final String password) {
		this.username = username;
		this.password = password;
	}

	public Map<String, String> toRequestParams() {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("login", username);
		params.put("password", password);
		params.put("requesturi", "/");
		// ts is the current time in whole seconds, truncated, e.g. 12345678 ms becomes '12345'.
		// Each call builds a fresh map, so two calls may carry different values.
		params.put("ts", Long.toString(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
		return params;
	}

	public String getPassword() {
		return password;
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Login.class != obj.getClass()) {
			return false;
		}
		final Login other = (Login) obj;
		// The mutable authenticated and responseCode fields count here too. Changing them after a
		// Login is stored in a hash-based collection changes its hash code.
		if (responseCode != other.responseCode //
				|| authenticated != other.authenticated //
				|| !Objects.equals(username, other.username) //
				|| !Objects.equals(password, other.password) //
		) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUsername() {
		return username;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(final boolean authenticated) {
		this.authenticated = authenticated;
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, password, responseCode, authenticated);
	}

	public void setResponseCode(final int statusCode) {
		responseCode = statusCode;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("Login{") //
				.append("username='").append(username).append('\'') //
				.append(", password='***'") //
				.append(", responseCode=").append(responseCode) //
				.append(", authenticated=").append(authenticated) //
				.append('}');
		return str.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(username);
		dest.writeString(password);
		// The flag is written as the string 'true' or 'false' and read back with
		// Boolean.parseBoolean, in the same position in the parcel as here.
		dest.writeString(Boolean.toString(authenticated));
		dest.writeInt(responseCode);
	}

	public Login(final Parcel in) {
		username = in.readString();
		password = in.readString();
		authenticated = Boolean.parseBoolean(in.readString());
		responseCode = in.readInt();
	}
}
