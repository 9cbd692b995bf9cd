/*
 * Holds one album's details as an immutable value, assembled step by step through AlbumBuilder and
 * passed between Android components as a Parcelable. The builder derives the album id and the
 * neighbouring album ids from URLs through StringUtils.extractTrailingId. It groups release links
 * under a release id and hands its collected values to the private constructor in build.
 * writeToParcel and the Parcel constructor must keep the same field order, because a parcel is
 * read back strictly in the order it was written. equals, hashCode and toString all cover the same
 * fourteen instance fields.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Entity representing an album on musiksammler.de
 * 
 */
public final class Album implements Parcelable {
	/**
	 * Collects album values through chained setters that each return the builder. Any value never
	 * set stays null in the built Album, except releaseLinks, which starts as an empty map.
	 */
	public static class AlbumBuilder {
		private final String id;
		private final String url;
		private Map<String, String> artists;
		private String title;
		private String format;
		private String year;
		private String genre;
		private String assignedMedias;
		private String nextAlbumId;
		private String nextAlbumUrl;
		private String previousAlbumId;
		private String previousAlbumUrl;
		private String cover;

		/**
		 * Release links grouped by release id. This same map object is handed to every Album built
		 * from this builder, so links added after build also show up in those albums.
		 */
		private Map<String, LinkedList<ReleaseLink>> releaseLinks = new HashMap<String, LinkedList<ReleaseLink>>();

		/*
		 * The album id is extracted from the end of the URL
		 */
		public AlbumBuilder(final String url) {
			// The Album constructor later removes every '/' from this id, so a value like '123/'
			// ends up stored as '123'.
			id = StringUtils.extractTrailingId(url);
			this.url = url;
		}

		/**
		 * Appends link to the list for releaseId, creating that list on the first link for the id.
		 * Links for one id keep the order they were added in, and duplicates are kept.
		 */
		public AlbumBuilder addReleaseLink(final String releaseId, final ReleaseLink link) {
			LinkedList<ReleaseLink> links = releaseLinks.get(releaseId);
			if (links == null) {
				links = new LinkedList<ReleaseLink>();
				releaseLinks.put(releaseId, links);
			}
			links.add(link);
			return this;
		}

		/**
		 * The map is stored as given, not copied; its key set supplies the names that
		 * getArtistNames joins.
		 */
		public AlbumBuilder setArtists(final Map<String, String> artists) {
			this.artists = artists;
			return this;
		}

		public AlbumBuilder setAssignedMedias(final String assignedMedias) {
			this.assignedMedias = assignedMedias;
			return this;
		}

		/**
		 * Arguments follow the private constructor's parameter order, which differs from the field
		 * order. Since most are Strings, swapping two of them would still compile without any
		 * warning.
		 */
		public Album build() {
			return new Album(id, url, artists, cover, title, format, genre, year, nextAlbumId, nextAlbumUrl,
					previousAlbumId, previousAlbumUrl, assignedMedias, releaseLinks);
		}

		public AlbumBuilder setCover(final String cover) {
			this.cover = cover;
			return this;
		}

		public AlbumBuilder setFormat(final String format) {
			this.format = format;
			return this;
		}

		public AlbumBuilder setGenre(final String genre) {
			this.genre = genre;
			return this;
		}

		/**
		 * Sets the URL and the id derived from it in one call, so the two always come from the
		 * same URL.
		 */
		public AlbumBuilder setNextAlbum(final String nextAlbumUrl) {
			nextAlbumId = StringUtils.extractTrailingId(nextAlbumUrl);
			this.nextAlbumUrl = nextAlbumUrl;
			return this;
		}

		/**
		 * Works like setNextAlbum, for the preceding album.
		 */
		public AlbumBuilder setPreviousAlbum(final String previousAlbumUrl) {
			previousAlbumId = StringUtils.extractTrailingId(previousAlbumUrl);
			this.previousAlbumUrl = previousAlbumUrl;
			return this;
		}

		public AlbumBuilder setTitle(final String title) {
			this.title = title;
			return this;
		}

		public AlbumBuilder setYear(final String year) {
			this.year = year;
			return this;
		}
	}

	/**
	 * Android uses this static CREATOR to rebuild an Album from a parcel and to allocate arrays of
	 * albums.
	 */
	public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
		@Override
		public Album createFromParcel(final Parcel source) {
			return new Album(source);
		}

		@Override
		public Album[] newArray(final int size) {
			return new Album[size];
		}
	};
	private final String id;
	private final String url;
	private final Map<String, String> artists;
	private final String assignedMedias;
	private final String format;
	private final String genre;
	private final String cover;
	private final String nextAlbumId;
	private final String nextAlbumUrl;
	private final String previousAlbumId;
	private final String previousAlbumUrl;
	private final String title;
	private final String year;

	private final Map<String, LinkedList<ReleaseLink>> releaseLinks;

	/**
	 * @return The album id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return Artist name(s), separated by " / "
	 */
	public String getArtistNames() {
		// Appends each artist key, in the map's iteration order, followed by ' / ', then cuts the
		// final separator. Keys 'A' and 'B' give 'A / B / ' (length 8), trimmed to 'A / B'. An
		// empty map gives an empty string because the length check fails.
		StringBuilder names = new StringBuilder();
		for (String artistName : artists.keySet()) {
			names.append(artistName).append(" / ");
		}
		return (names.length() > 3) ? names.substring(0, names.length() - 3) : names.toString();
	}

	/**
	 * @return artists, keyed by name
	 */
	public Map<String, String> getArtists() {
		return artists;
	}

	public String getAssignedMedias() {
		return assignedMedias;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (Album.class != obj.getClass()) {
			return false;
		}
		final Album other = (Album) obj;
		// True only when every field pair is equal, written as the negation of an OR of
		// inequalities. Objects.equals treats two nulls as equal, and the maps compare by content.
		return !(!Objects.equals(id, other.id) //
				|| !Objects.equals(url, other.url) //
				|| !Objects.equals(cover, other.cover) //
				|| !Objects.equals(artists, other.artists) //
				|| !Objects.equals(title, other.title) //
				|| !Objects.equals(format, other.format) //
				|| !Objects.equals(year, other.year) //
				|| !Objects.equals(genre, other.genre) //
				|| !Objects.equals(assignedMedias, other.assignedMedias) //
				|| !Objects.equals(nextAlbumId, other.nextAlbumId) //
				|| !Objects.equals(nextAlbumUrl, other.nextAlbumUrl) //
				|| !Objects.equals(previousAlbumId, other.previousAlbumId) //
				|| !Objects.equals(previousAlbumUrl, other.previousAlbumUrl) //
				|| !Objects.equals(releaseLinks, other.releaseLinks) //
				);
	}

	public String getCover() {
		return cover;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * @return album name
	 */
	public String getTitle() {
		return title;
	}

	public String getGenre() {
		return genre;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal albums get equal hash codes.
		return Objects.hash(id, url, cover, artists, title, format, year, genre, assignedMedias, nextAlbumId,
				nextAlbumUrl, previousAlbumId, previousAlbumUrl, releaseLinks);
	}

	/**
	 * @return The next album ID
	 */
	public String getNextAlbumId() {
		return nextAlbumId;
	}

	public String getPreviousAlbumId() {
		return previousAlbumId;
	}

	/**
	 * Links to other releases, grouped by key
	 * 
	 * @return release links
	 */
	public Map<String, LinkedList<ReleaseLink>> getReleaseLinks() {
		return releaseLinks;
	}

	public String getUrl() {
		return url;
	}

	public String getYear() {
		return year;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("Album{") //
				.append("id='").append(id).append('\'') //
				.append(", url='").append(url).append('\'') //
				.append(", cover='").append(cover).append('\'') //
				.append(", artists=").append(artists) //
				.append(", title='").append(title).append('\'') //
				.append(", format='").append(format).append('\'') //
				.append(", year='").append(year).append('\'') //
				.append(", genre='").append(genre).append('\'') //
				.append(", assignedMedias='").append(assignedMedias).append('\'') //
				.append(", nextAlbumId='").append(nextAlbumId).append('\'') //
				.append(", nextAlbumUrl='").append(nextAlbumUrl).append('\'') //
				.append(", previousAlbumId='").append(previousAlbumId).append('\'') //
				.append(", previousAlbumUrl='").append(previousAlbumUrl).append('\'') //
				.append(", releaseLinks=").append(releaseLinks) //
				.append('}');
		return str.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The Parcel constructor reads these values back one for one in this order; adding or
		// moving a field needs the same change in both places.
		dest.writeString(id);
		dest.writeString(url);
		dest.writeMap(artists);
		dest.writeString(assignedMedias);
		dest.writeString(format);
		dest.writeString(genre);
		dest.writeString(cover);
		dest.writeMap(releaseLinks);
		dest.writeString(nextAlbumId);
		dest.writeString(nextAlbumUrl);
		dest.writeString(previousAlbumId);
		dest.writeString(previousAlbumUrl);
		dest.writeString(title);
		dest.writeString(year);
	}

	private Album(final String id, final String url, final Map<String, String> artists, final String cover,
			final String title, final String format, final String genre, final String year,
			final String nextAlbumId, final String nextAlbumUrl, final String previousAlbumId,
			final String previousAlbumUrl, final String assignedMedias,
			final Map<String, LinkedList<ReleaseLink>> releaseLinks) {
		// Requires a non-null id and removes every '/' from it, e.g. '123/' becomes '123'.
		this.id = id.replaceAll("/", "");
		this.url = url;
		this.artists = artists;
		this.assignedMedias = assignedMedias;
		this.format = format;
		this.genre = genre;
		this.cover = cover;
		this.releaseLinks = releaseLinks;
		this.nextAlbumId = nextAlbumId;
		this.nextAlbumUrl = nextAlbumUrl;
		this.previousAlbumId = previousAlbumId;
		this.previousAlbumUrl = previousAlbumUrl;
		this.title = title;
		this.year = year;
	}

	@SuppressWarnings("unchecked")
	public Album(final Parcel in) {
		// Reads in exactly the order writeToParcel writes. The id arrives already stripped of '/',
		// because the written value came from the private constructor.
		id = in.readString();
		url = in.readString();
		// Both maps are created as HashMaps and filled by readMap. After a round trip, the artist
		// order seen by getArtistNames therefore follows HashMap iteration, not the original map's
		// order.
		artists = new HashMap<String, String>();
		releaseLinks = new HashMap<String, LinkedList<ReleaseLink>>();
		in.readMap(artists, MusikSammler.getInstance().getClassLoader());
		assignedMedias = in.readString();
		format = in.readString();
		genre = in.readString();
		cover = in.readString();
		// The class loader from MusikSammler.getInstance() is passed so readMap can create the
		// ReleaseLink values inside the groups.
		in.readMap(releaseLinks, MusikSammler.getInstance().getClassLoader());
		// The parcel gives each group back as an ArrayList, so it is copied into a LinkedList again.
		for (final Map.Entry entry : releaseLinks.entrySet()) {
			entry.setValue(new LinkedList<ReleaseLink>((List<ReleaseLink>) entry.getValue()));
		}
		nextAlbumId = in.readString();
		nextAlbumUrl = in.readString();
		previousAlbumId = in.readString();
		previousAlbumUrl = in.readString();
		title = in.readString();
		year = in.readString();
	}
}
