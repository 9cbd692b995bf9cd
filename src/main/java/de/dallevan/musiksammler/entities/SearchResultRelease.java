/*
 * Represents one release hit from a search with title, barcode, catalog number, year, country,
 * image and characteristics. SearchResultReleaseBuilder gathers the values, strips HTML from title
 * and catalog and prefixes the image path; build then calls the public constructor, which
 * normalises the id with StringUtils.extractTrailingId. The Parcel constructor restores fields
 * directly, so an id that was normalised once is not processed again after a round trip.
 * writeToParcel and the Parcel constructor keep the same eight-field order, and equals and
 * hashCode cover the same eight fields.
 */
package de.dallevan.musiksammler.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public final class SearchResultRelease implements SearchResult {
    private final String id;
    private final String title;
    private final String ean;
    private final String catalog;
    private final String year;
    private final String country;
    private final String image;
    private final String characteristics;

    /**
     * Eight String parameters in a row, so the compiler cannot catch swapped arguments; the
     * builder's build passes them in exactly this order.
     */
    public SearchResultRelease(final String id, final String title, final String ean, final String catalog, final String year,
            final String country, final String image, final String characteristics) {
        // Only the id is transformed here; every other value is stored as handed in.
        this.id = StringUtils.extractTrailingId(id);
        this.title = title;
        this.ean = ean;
        this.catalog = catalog;
        this.year = year;
        this.country = country;
        this.image = image;
        this.characteristics = characteristics;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImage() {
        return image;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCharacteristics() {
        return characteristics;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final SearchResultRelease that = (SearchResultRelease) o;
        // All eight fields take part, matching hashCode, so two hits with the same id but
        // different titles are not equal.
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && Objects.equals(ean, that.ean)
                && Objects.equals(catalog, that.catalog) && Objects.equals(year, that.year) && Objects.equals(country, that.country) && Objects
                .equals(image, that.image) && Objects.equals(characteristics, that.characteristics);
    }

    public String getEan() {
        return ean;
    }

    public String getYear() {
        return year;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, ean, catalog, year, country, image, characteristics);
    }

    @Override
    public String toString() {
        return "SearchResultMedia{" + "id='" + id + '\'' + ", title='" + title + '\'' + ", ean='" + ean + '\'' + ", catalog='" + catalog + '\''
                + ", year='" + year + '\'' + ", country='" + country + '\'' + ", image='" + image + '\'' + ", characteristics='" + characteristics
                + '\'' + '}';
    }

    @Override
    @SuppressLint("WrongConstant")
    public int describeContents() {
        return 2;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This order, with image first, id seventh and characteristics last, must match the Parcel
        // constructor.
        dest.writeString(image);
        dest.writeString(title);
        dest.writeString(ean);
        dest.writeString(catalog);
        dest.writeString(year);
        dest.writeString(country);
        dest.writeString(id);
        dest.writeString(characteristics);
    }

    public static final Creator<SearchResultRelease> CREATOR = new Creator<SearchResultRelease>() {
        @Override
        public SearchResultRelease createFromParcel(final Parcel source) {
            return new SearchResultRelease(source);
        }

        @Override
        public SearchResultRelease[] newArray(final int size) {
            return new SearchResultRelease[size];
        }
    };

    /**
     * Reads the eight strings back in writeToParcel's order; a change on one side only would shift
     * values into the wrong fields.
     */
    public SearchResultRelease(final Parcel src) {
        image = src.readString();
        title = src.readString();
        ean = src.readString();
        catalog = src.readString();
        year = src.readString();
        country = src.readString();
        id = src.readString();
        characteristics = src.readString();
    }

    /**
     * Setters may be called in any order or skipped; unset fields reach the constructor as null,
     * and the raw value from setId is normalised there.
     */
    public static class SearchResultReleaseBuilder {
        private String id;
        private String title;
        private String ean;
        private String catalog;
        private String year;
        private String country;
        private String image;
        private String characteristics;

        public SearchResult build() {
            return new SearchResultRelease(id, title, ean, catalog, year, country, image, characteristics);
        }

        public SearchResultReleaseBuilder setCatalog(final String catalog) {
            // The catalog goes through StringUtils.stripHtml, like the title; ean, year, country
            // and characteristics are stored unchanged.
            this.catalog = StringUtils.stripHtml(catalog);
            return this;
        }

        public SearchResultReleaseBuilder setCharacteristics(final String characteristics) {
            this.characteristics = characteristics;
            return this;
        }

        public SearchResultReleaseBuilder setCountry(final String country) {
            this.country = country;
            return this;
        }

        public SearchResultReleaseBuilder setEan(final String ean) {
            this.ean = ean;
            return this;
        }

        public SearchResultReleaseBuilder setId(final String id) {
            this.id = id;
            return this;
        }

        public SearchResultReleaseBuilder setImage(final String image) {
            // Same base address as the other search builders, without a trailing slash; a null
            // path yields the prefix followed by "null".
            this.image = "https://www.musik-sammler.de" + image;
            return this;
        }

        public SearchResultReleaseBuilder setTitle(final String title) {
            this.title = StringUtils.stripHtml(title);
            return this;
        }

        public SearchResultReleaseBuilder setYear(final String year) {
            this.year = year;
            return this;
        }
    }
}
