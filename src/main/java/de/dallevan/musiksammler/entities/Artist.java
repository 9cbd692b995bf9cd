/*
 * Holds an artist's profile, outside links and grouped album links, assembled through
 * ArtistBuilder and carried between Android components as a Parcelable. The builder derives the id
 * through StringUtils.extractArtistName and falls back to a URL built from the raw id. It collects
 * related and wikipedia links in lists and album links in a key-sorted TreeMap. build then turns
 * the link lists into arrays and passes everything to the private constructor. writeToParcel and
 * the Parcel constructor share one field order, and equals and hashCode use the Arrays helpers for
 * the two array fields so that content decides.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class Artist implements Parcelable {
	/**
	 * Chained setters each return the builder. Values never set stay null, except artistInfo,
	 * which the constructor turns into ''.
	 */
	public static class ArtistBuilder {
		private final String id;
		private final String url;
		private final List<String> relatedLinks = new ArrayList<String>();
		private final List<String> wikipediaLinks = new ArrayList<String>();
		/**
		 * The TreeMap keeps groups sorted by key while building. This map object itself is passed
		 * to the built Artist, so later addAlbumLink calls change that Artist too.
		 */
		private final Map<String, LinkedList<AlbumLink>> albumLinks = new TreeMap<String, LinkedList<AlbumLink>>();
		private String name;
		private String country;
		private String assignedAlbums;
		private String assignedMedias;
		private String officialHomepageLink;
		private String facebookLink;
		private String artistInfo;
		private List<String> images = new ArrayList<String>();

		/**
		 * @param id
		 *            artist ID
		 * @param url
		 *            artist URL, derived from the id when null
		 */
		public ArtistBuilder(final String id, final String url) {
			// The id is the result of extractArtistName, but the fallback URL below appends the
			// raw id argument, so the two can differ whenever extraction changes the text.
			this.id = StringUtils.extractArtistName(id);
			if (url != null) {
				this.url = url;
			} else {
				this.url = "https://www.musik-sammler.de/album/" + id;
			}
		}

		/**
		 * Appends link under releaseId, creating the list on first use. Order within a group is
		 * insertion order, and duplicates are kept.
		 */
		public ArtistBuilder addAlbumLink(final String releaseId, final AlbumLink link) {
			LinkedList<AlbumLink> links = albumLinks.get(releaseId);
			if (links == null) {
				links = new LinkedList<AlbumLink>();
				albumLinks.put(releaseId, links);
			}
			links.add(link);
			return this;
		}

		/**
		 * Null links are skipped here; addWikipediaLink adds whatever it receives.
		 */
		public ArtistBuilder addRelatedLink(final String link) {
			if (link != null) {
				relatedLinks.add(link);
			}
			return this;
		}

		public ArtistBuilder setArtistInfo(final String artistInfo) {
			this.artistInfo = artistInfo;
			return this;
		}

		public ArtistBuilder setAssignedAlbums(final String assignedAlbums) {
			this.assignedAlbums = assignedAlbums;
			return this;
		}

		public ArtistBuilder setAssignedMedias(final String assignedMedias) {
			this.assignedMedias = assignedMedias;
			return this;
		}

		public Artist build() {
			// The link lists are copied into new arrays at this point, so links added to the
			// builder later do not reach this Artist. By contrast, the album link map and the
			// images list are passed as they are.
			return new Artist(id, url, name, images, country, assignedAlbums, assignedMedias, officialHomepageLink,
					facebookLink, wikipediaLinks.toArray(new String[0]), relatedLinks.toArray(new String[0]),
					artistInfo, albumLinks);
		}

		public ArtistBuilder setCountry(final String country) {
			this.country = country;
			return this;
		}

		public ArtistBuilder setFacebookLink(final String facebookLink) {
			this.facebookLink = facebookLink;
			return this;
		}

		public ArtistBuilder setName(final String name) {
			this.name = name;
			return this;
		}

		public ArtistBuilder setOfficialHomepageLink(final String officialHomepageLink) {
			this.officialHomepageLink = officialHomepageLink;
			return this;
		}

		public ArtistBuilder addWikipediaLink(final String link) {
			wikipediaLinks.add(link);
			return this;
		}
	}

	public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
		@Override
		public Artist createFromParcel(final Parcel source) {
			return new Artist(source);
		}

		@Override
		public Artist[] newArray(final int size) {
			return new Artist[size];
		}
	};
	private String[] relatedLinks = new String[] {};

	private final String id;

	private final String url;

	private final String name;
	private String[] wikipediaLinks = new String[] {};

	private final Map<String, LinkedList<AlbumLink>> albumLinks;
	private final List<String> images;
	private final String artistInfo;
	private final String assignedAlbums;
	private final String assignedMedias;
	private final String country;
	private final String facebookLink;
	private final String officialHomepageLink;

	/**
	 * @return string representation of assigned albums
	 */
	public String getAssignedAlbums() {
		return assignedAlbums;
	}

	/**
	 * @return artist info, empty if none was set
	 */
	public String getArtistInfo() {
		return artistInfo;
	}

	/**
	 * @return album links, grouped by key
	 */
	public Map<String, LinkedList<AlbumLink>> getAlbumLinks() {
		return albumLinks;
	}

	/**
	 * @return string representation of assigned medias
	 */
	public String getAssignedMedias() {
		return assignedMedias;
	}

	public String getCountry() {
		return country;
	}

	public String getFacebookLink() {
		return facebookLink;
	}

	/**
	 * @return the artist id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the artist name
	 */
	public String getName() {
		return name;
	}

	public String getOfficialHomepageLink() {
		return officialHomepageLink;
	}

	public String[] getRelatedLinks() {
		return relatedLinks;
	}

	/**
	 * @return the artist URL
	 */
	public String getUrl() {
		return url;
	}

	public String[] getWikipediaLinks() {
		return wikipediaLinks;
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
		if (Artist.class != obj.getClass()) {
			return false;
		}
		final Artist other = (Artist) obj;
		// Arrays.equals is used for the two arrays because Objects.equals would only compare array
		// references. The other fields, including the album link map and images list, compare by
		// content.
		if (!Objects.equals(id, other.id) //
				|| !Objects.equals(url, other.url) //
				|| !Objects.equals(name, other.name) //
				|| !Objects.equals(images, other.images) //
				|| !Objects.equals(country, other.country) //
				|| !Objects.equals(assignedAlbums, other.assignedAlbums) //
				|| !Objects.equals(assignedMedias, other.assignedMedias) //
				|| !Objects.equals(officialHomepageLink, other.officialHomepageLink) //
				|| !Objects.equals(facebookLink, other.facebookLink) //
				|| !Arrays.equals(relatedLinks, other.relatedLinks) //
				|| !Arrays.equals(wikipediaLinks, other.wikipediaLinks) //
				|| !Objects.equals(artistInfo, other.artistInfo) //
				|| !Objects.equals(albumLinks, other.albumLinks) //
		) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The arrays are mixed in separately with Arrays.hashCode and the factor 31, so equal
		// contents give equal hashes, as equals requires. Passing the arrays to Objects.hash would
		// hash their references instead.
		int result = Objects.hash(id, url, name, images, country, assignedAlbums, assignedMedias,
				officialHomepageLink, facebookLink, artistInfo, albumLinks);
		result = 31 * result + Arrays.hashCode(relatedLinks);
		result = 31 * result + Arrays.hashCode(wikipediaLinks);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The Parcel constructor matches this order one for one: the album link map goes first and
		// the two arrays go last.
		dest.writeMap(albumLinks);
		dest.writeList(images);
		dest.writeString(artistInfo);
		dest.writeString(assignedAlbums);
		dest.writeString(assignedMedias);
		dest.writeString(country);
		dest.writeString(facebookLink);
		dest.writeString(id);
		dest.writeString(url);
		dest.writeString(name);
		dest.writeString(officialHomepageLink);
		dest.writeStringArray(relatedLinks);
		dest.writeStringArray(wikipediaLinks);
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("Artist{") //
				.append("id='").append(id).append('\'') //
				.append(", url='").append(url).append('\'') //
				.append(", name='").append(name).append('\'') //
				.append(", images=").append(images) //
				.append(", country='").append(country).append('\'') //
				.append(", assignedAlbums='").append(assignedAlbums).append('\'') //
				.append(", assignedMedias='").append(assignedMedias).append('\'') //
				.append(", officialHomepageLink='").append(officialHomepageLink).append('\'') //
				.append(", facebookLink='").append(facebookLink).append('\'') //
				.append(", relatedLinks=").append(Arrays.toString(relatedLinks)) //
				.append(", wikipediaLinks=").append(Arrays.toString(wikipediaLinks)) //
				.append(", artistInfo='").append(artistInfo).append('\'') //
				.append(", albumLinks=").append(albumLinks) //
				.append('}');
		return str.toString();
	}

	private Artist(final String id, final String url, final String name, final List<String> images,
			final String country, final String assignedAlbums, final String assignedMedias,
			final String officialHomepageLink, final String facebookLink, final String[] wikipediaLinks,
			final String[] relatedLinks, final String artistInfo, final Map<String, LinkedList<AlbumLink>> albumLinks) {
		this.id = id;
		this.url = url;
		this.name = name;
		this.images = images;
		this.country = country;
		this.assignedAlbums = assignedAlbums;
		this.assignedMedias = assignedMedias;
		this.officialHomepageLink = officialHomepageLink;
		this.facebookLink = facebookLink;
		this.wikipediaLinks = wikipediaLinks;
		this.relatedLinks = relatedLinks;
		// A null artistInfo becomes '', so getArtistInfo returns '' rather than null for a built
		// Artist, and '' is what gets parceled.
		this.artistInfo = artistInfo == null ? "" : artistInfo;
		this.albumLinks = albumLinks;
	}

	@SuppressWarnings("unchecked")
	public Artist(final Parcel in) {
		// Read order mirrors writeToParcel. The map comes back as a HashMap, so the key sorting
		// from the builder's TreeMap is lost after a round trip.
		albumLinks = new HashMap<String, LinkedList<AlbumLink>>();
		// The class loader from MusikSammler.getInstance() is passed so readMap can create the
		// AlbumLink values.
		in.readMap(albumLinks, MusikSammler.getInstance().getClassLoader());
		// The parcel gives each group back as an ArrayList, so it is copied into a LinkedList again.
		for (final Map.Entry entry : albumLinks.entrySet()) {
			entry.setValue(new LinkedList<AlbumLink>((List<AlbumLink>) entry.getValue()));
		}
		images = new ArrayList<String>();
		// Images come back as a new ArrayList filled in the order they were written.
		in.readList(images, MusikSammler.getInstance().getClassLoader());
		artistInfo = in.readString();
		assignedAlbums = in.readString();
		assignedMedias = in.readString();
		country = in.readString();
		facebookLink = in.readString();
		id = in.readString();
		url = in.readString();
		name = in.readString();
		officialHomepageLink = in.readString();
		// the arrays are created from the parcel, their length is only known there
		relatedLinks = in.createStringArray();
		wikipediaLinks = in.createStringArray();
	}
}
