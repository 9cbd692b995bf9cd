/*
 * Represents one album hit from a search. SearchResultAlbumBuilder cleans the title and turns the
 * image path into an absolute address, and the public constructor normalises the id through
 * StringUtils.extractTrailingId. The Parcel constructor stores the already normalised id as it is
 * read, so a round trip does not run the extraction again. writeToParcel and the Parcel
 * constructor share the order image, title, id.
 */
package de.dallevan.musiksammler.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public class SearchResultAlbum implements SearchResult {
    private final String id;
    private final String title;
    private final String image;

    public SearchResultAlbum(final String id, final String title, final String image) {
        // Every id passed in here, including the raw one from the builder, goes through
        // StringUtils.extractTrailingId.
        this.id = StringUtils.extractTrailingId(id);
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
        final SearchResultAlbum that = (SearchResultAlbum) o;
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
        return "SearchResultAlbum{" + "id='" + id + '\'' + ", title='" + title + '\'' + ", image='" + image + '\'' + '}';
    }

    @Override
    @SuppressLint("WrongConstant")
    public int describeContents() {
        return 1;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(id);
    }

    public static final Creator<SearchResultAlbum> CREATOR = new Creator<SearchResultAlbum>() {
        @Override
        public SearchResultAlbum createFromParcel(final Parcel source) {
            return new SearchResultAlbum(source);
        }

        @Override
        public SearchResultAlbum[] newArray(final int size) {
            return new SearchResultAlbum[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; changing only one side would swap values
     * between the three string fields.
     */
    public SearchResultAlbum(final Parcel src) {
        image = src.readString();
        title = src.readString();
        id = src.readString();
    }

    public static class SearchResultAlbumBuilder {
        private String id;
        private String title;
        private String image;

        public SearchResult build() {
        return new SearchResultAlbum(id, title, image);
        }

        public SearchResultAlbumBuilder setId(final String id) {
            this.id = id;
            return this;
        }

        public SearchResultAlbumBuilder setImage(final String image) {
            // The base address has no trailing slash, so the separator has to come from the path
            // itself; a null path gives the prefix followed by "null".
            this.image = "https://www.musik-sammler.de" + image;
            return this;
        }

        public SearchResultAlbumBuilder setTitle(final String title) {
            // The title is cleaned by StringUtils.stripHtml; setId stores its raw input, which the
            // constructor normalises later.
            this.title = StringUtils.stripHtml(title);
            return this;
        }
    }
}
