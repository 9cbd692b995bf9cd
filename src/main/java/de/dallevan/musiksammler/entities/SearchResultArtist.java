/*
 * Represents one artist hit from a search. Instances come from SearchResultArtistBuilder, which
 * strips HTML from the title and turns the image path into an absolute address, or from the Parcel
 * constructor through CREATOR. Unlike the album and release results, the id is stored exactly as
 * given, with no extraction. equals and hashCode cover id, title and image, and the parcel order
 * is image, title, id.
 */
package de.dallevan.musiksammler.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public class SearchResultArtist implements SearchResult {
    private final String id;
    private final String title;
    private final String image;

    /**
     * Parameters come in the order image, title, id, the reverse of the field declarations; the
     * builder passes them in that order, and swapping two here would silently mix up the three
     * strings.
     */
    public SearchResultArtist(final String image, final String title, final String id) {
        this.id = id;
        this.title = title;
        this.image = image;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final SearchResultArtist that = (SearchResultArtist) o;
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(image, that.image);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, image);
    }

    @Override
    public String toString() {
        return "SearchResultArtist{" + "id='" + id + '\'' + ", title='" + title + '\'' + ", image='" + image + '\'' + '}';
    }

    @Override
    @SuppressLint("WrongConstant")
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(id);
    }

    public static final Creator<SearchResultArtist> CREATOR = new Creator<SearchResultArtist>() {
        @Override
        public SearchResultArtist createFromParcel(final Parcel source) {
            return new SearchResultArtist(source);
        }

        @Override
        public SearchResultArtist[] newArray(final int size) {
            return new SearchResultArtist[size];
        }
    };

    /**
     * Mirrors writeToParcel's order image, title, id; both sides must change together.
     */
    public SearchResultArtist(final Parcel src) {
        image = src.readString();
        title = src.readString();
        id = src.readString();
    }

    public static class SearchResultArtistBuilder {
        private String id;
        private String title;
        private String image;

        public SearchResult build() {
            return new SearchResultArtist(image, title, id);
        }

        public SearchResultArtistBuilder setId(final String id) {
            this.id = id;
            return this;
        }

        public SearchResultArtistBuilder setImage(final String image) {
            // The prefix has no trailing slash, so the path supplies its own leading separator; a
            // null path becomes the prefix followed by "null".
            this.image = "https://www.musik-sammler.de" + image;
            return this;
        }

        public SearchResultArtistBuilder setTitle(final String title) {
            // Only the title is cleaned with StringUtils.stripHtml; id is taken as given and image
            // only gets the prefix.
            this.title = StringUtils.stripHtml(title);
            return this;
        }
    }
}
