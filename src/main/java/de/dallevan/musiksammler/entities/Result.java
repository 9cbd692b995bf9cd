/*
 * Wraps a single string value, created directly or from a Uri, so it can be compared, hashed and
 * passed through an Android Parcel; toString returns the raw value.
 */
package de.dallevan.musiksammler.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Result implements Parcelable {
    private final String value;

    public Result(final String value) {
        this.value = value;
    }

    public static Result fromFileUri(final Uri uri) {
        return new Result(String.valueOf(uri).replaceAll("file://", "").trim());
    }

    public static Result fromUri(final Uri uri) {
        // Keeps the full URI text, scheme included; a null uri again becomes the text "null".
        return new Result(String.valueOf(uri));
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final Result result = (Result) o;
        return Objects.equals(value, result.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(value);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(final Parcel source) {
            return new Result(source);
        }

        @Override
        public Result[] newArray(final int size) {
            return new Result[size];
        }
    };

    public Result(final Parcel src) {
        value = src.readString();
    }
}
