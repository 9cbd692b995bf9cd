/*
 * Holds one disc of a release: its position, its tracks and a type string. It is created through
 * create and carried between Android components as a Parcelable. Tracks enter as a List but are
 * exposed as a Collection. Parceling copies them into an ArrayList and reads them back into one,
 * in the same index, tracks, type order.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import de.dallevan.musiksammler.MusikSammler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class Disc implements Parcelable {
	public static final Parcelable.Creator<Disc> CREATOR = new Parcelable.Creator<Disc>() {
		@Override
		public Disc createFromParcel(final Parcel source) {
			return new Disc(source);
		}

		@Override
		public Disc[] newArray(final int size) {
			return new Disc[size];
		}
	};

	public static Disc create(final int index, final List<Track> tracks, final String type) {
		return new Disc(index, tracks, type);
	}

	/**
	 * Position of the disc. It takes part in equals, hashCode, toString and the parcel, but has no
	 * getter.
	 */
	private final int index;
	private final Collection<Track> tracks;
	private final String type;

	private Disc(final int index, final List<Track> tracks, final String type) {
		this.index = index;
		this.tracks = tracks;
		this.type = type;
	}

	public Collection<Track> getTracks() {
		return tracks;
	}

	public String getType() {
		return type;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Disc.class != obj.getClass()) {
			return false;
		}
		final Disc other = (Disc) obj;
		// Tracks compare as lists, element by element and in order, because both constructors
		// store a List.
		if (index != other.index //
				|| !Objects.equals(tracks, other.tracks) //
				|| !Objects.equals(type, other.type) //
		) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(index, tracks, type);
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("Disc{") //
				.append("index=").append(index) //
				.append(", tracks=").append(tracks) //
				.append(", type='").append(type).append('\'') //
				.append('}');
		return str.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(index);
		// writeList needs a List, so the collection is copied into an ArrayList first; the tracks
		// keep their order.
		dest.writeList(new ArrayList<Track>(tracks));
		dest.writeString(type);
	}

	@SuppressWarnings("unchecked")
	public Disc(final Parcel in) {
		index = in.readInt();
		final List<Track> trackList = new ArrayList<Track>();
		// The class loader from MusikSammler.getInstance() is passed so readList can create the
		// Track objects.
		in.readList(trackList, MusikSammler.getInstance().getClassLoader());
		tracks = trackList;
		type = in.readString();
	}
}
