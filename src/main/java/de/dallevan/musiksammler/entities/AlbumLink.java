/*
 * Holds a compact reference to one album (cover, year, format, title and entry counts), built
 * through AlbumLinkBuilder and carried between Android components as a Parcelable. The builder
 * derives the album id from the URL, turns a relative cover path into a full address and strips
 * HTML from the title. It fills in defaults for owned entries and alias when it builds. Parcel
 * writing and reading share one field order, and equals, hashCode and toString cover all nine
 * fields.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public final class AlbumLink implements Parcelable {
	/**
	 * Values never set stay null in the built link, except entriesOwned and alias, which build
	 * replaces with '0' and '' respectively.
	 */
	public static class AlbumLinkBuilder {
		private final String albumId;
		private final String url;
		private String cover;
		private String year;
		private String format;
		private String title;
		private String alias;
		private String entries;
		private String entriesOwned;

		/*
		 * The album id is extracted from the end of the URL
		 */
		public AlbumLinkBuilder(final String url) {
			albumId = StringUtils.extractTrailingId(url);
			this.url = url;
		}

		public AlbumLink build() {
			// Arguments must follow the private constructor's order, with cover before entries and
			// alias before year. Because all of them are Strings, a swap would compile silently.
			return new AlbumLink(albumId, url, cover, entries, //
					(entriesOwned == null) ? "0" : entriesOwned, //
					format, //
					title, //
					(alias == null) ? "" : alias, //
					year);
		}

		public AlbumLinkBuilder setCover(final String cover) {
			/*
			 * Relative path without leading “/”
			 */
			this.cover = "https://www.musik-sammler.de/" + cover;
			return this;
		}

		public AlbumLinkBuilder setEntries(final String entries) {
			this.entries = entries;
			return this;
		}

		public AlbumLinkBuilder setEntriesOwned(final String entriesOwned) {
			this.entriesOwned = entriesOwned;
			return this;
		}

		public AlbumLinkBuilder setFormat(final String format) {
			this.format = format;
			return this;
		}

		public AlbumLinkBuilder setTitle(final String title) {
			// The title passes through StringUtils.stripHtml before it is stored, so getTitle
			// returns the processed text.
			this.title = StringUtils.stripHtml(title);
			return this;
		}

		public AlbumLinkBuilder setYear(final String year) {
			this.year = year;
			return this;
		}
	}

	public static final Parcelable.Creator<AlbumLink> CREATOR = new Parcelable.Creator<AlbumLink>() {
		@Override
		public AlbumLink createFromParcel(final Parcel source) {
			return new AlbumLink(source);
		}

		@Override
		public AlbumLink[] newArray(final int size) {
			return new AlbumLink[size];
		}
	};

	private final String albumId;
	private final String url;
	private final String entries;
	private final String entriesOwned;
	private final String year;
	private final String format;
	private final String title;
	private final String alias;
	private final String cover;

	/**
	 * @return the album id
	 */
	public String getAlbumId() {
		return albumId;
	}

	/**
	 * @return alias, empty if none was set
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return Full URL of cover image file
	 */
	public String getCover() {
		return cover;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Total entries
	 */
	public String getEntries() {
		return entries;
	}

	/**
	 * Owned entries
	 * 
	 * @return owned entries, "0" if none were set
	 */
	public String getEntriesOwned() {
		return entriesOwned;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (AlbumLink.class != obj.getClass()) {
			return false;
		}
		final AlbumLink other = (AlbumLink) obj;
		// True only when all nine fields match; Objects.equals lets null match null.
		return !(!Objects.equals(albumId, other.albumId) //
				|| !Objects.equals(url, other.url) //
				|| !Objects.equals(cover, other.cover) //
				|| !Objects.equals(year, other.year) //
				|| !Objects.equals(format, other.format) //
				|| !Objects.equals(title, other.title) //
				|| !Objects.equals(alias, other.alias) //
				|| !Objects.equals(entries, other.entries) //
				|| !Objects.equals(entriesOwned, other.entriesOwned) //
		);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * @return year
	 */
	public String getYear() {
		return year;
	}

	@Override
	public int hashCode() {
		// Uses the same nine fields as equals, keeping hash codes consistent with equality.
		return Objects.hash(albumId, url, cover, year, format, title, alias, entries, entriesOwned);
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("AlbumLink{") //
				.append("albumId='").append(albumId).append('\'') //
				.append(", url='").append(url).append('\'') //
				.append(", cover='").append(cover).append('\'') //
				.append(", year='").append(year).append('\'') //
				.append(", format='").append(format).append('\'') //
				.append(", title='").append(title).append('\'') //
				.append(", alias='").append(alias).append('\'') //
				.append(", entries='").append(entries).append('\'') //
				.append(", entriesOwned='").append(entriesOwned).append('\'') //
				.append('}');
		return str.toString();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The Parcel constructor reads these nine strings in this exact order, so both must change
		// together.
		dest.writeString(albumId);
		dest.writeString(url);
		dest.writeString(cover);
		dest.writeString(entries);
		dest.writeString(entriesOwned);
		dest.writeString(format);
		dest.writeString(title);
		dest.writeString(alias);
		dest.writeString(year);
	}

	private AlbumLink(final String albumId, final String url, final String cover, final String entries,
			final String entriesOwned, final String format, final String title, final String alias, final String year) {
		this.albumId = albumId;
		this.url = url;
		this.cover = cover;
		this.entries = entries;
		this.entriesOwned = entriesOwned;
		this.format = format;
		this.title = title;
		this.alias = alias;
		this.year = year;
	}

	public AlbumLink(final Parcel in) {

		albumId = in.readString();
		url = in.readString();
		cover = in.readString();
		entries = in.readString();
		entriesOwned = in.readString();
		format = in.readString();
		title = in.readString();
		alias = in.readString();
		year = in.readString();
	}
}
