/*
 * Holds one release as a list entry: identifiers, cover address, format, year, origin, barcode,
 * catalog and label data, a track string, an optional alias and an in-collection flag. Instances
 * come either from ReleaseLinkBuilder, which cleans some inputs and derives the release id from
 * the URL, or from the Parcel constructor through CREATOR when the object crosses an Android
 * Parcel. Everything except alias and inCollection is final, and equals and hashCode cover the
 * same fourteen fields, so the two stay consistent. writeToParcel and the Parcel constructor share
 * one field order, and the two must be kept in step.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public final class ReleaseLink implements Parcelable {
    private final String releaseId;
    private final String url;
    private final String cover;
    private final String format;
    private final String year;
    private final String country;
    private final String flag;
    private final String ean;
    private final String catalog;
    private final String company;
    private final String characteristics;
    private final String tracks;
    /**
     * alias is the only string field left out of the constructor; it is mutable, may be null, and
     * build fills it in after construction.
     */
    private String alias;
    private boolean inCollection;

    /**
     * Private, so outside code creates links through ReleaseLinkBuilder; every field except alias
     * is passed here.
     */
    private ReleaseLink(final String releaseId, final String url, final String cover,
            final String format,
            final String year, final String country, final String flag, final String ean,
            final String catalog, final String company, final String characteristics,
            final String tracks, final boolean inCollection) {
        this.releaseId = releaseId;
        this.url = url;
        this.cover = cover;
        this.format = format;
        this.year = year;
        this.country = country;
        this.flag = flag;
        this.ean = ean;
        this.catalog = catalog;
        this.company = company;
        this.characteristics = characteristics;
        this.tracks = tracks;
        this.inCollection = inCollection;
    }

    /**
     * Reports a missing alias as an empty string instead of null, e.g. a link built without
     * setAlias returns "".
     */
    public String getAlias() {
        return (null == alias) ? "" : alias;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getCharacteristics() {
        return characteristics;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final ReleaseLink that = (ReleaseLink) o;
        // Compares the stored alias field, not getAlias, so a null alias and an empty alias count
        // as different here even though both read back as "".
        return (inCollection == that.inCollection) && Objects.equals(releaseId, that.releaseId) && Objects
                .equals(url, that.url) && Objects.equals(cover, that.cover) && Objects
                .equals(format, that.format) && Objects.equals(alias, that.alias) && Objects
                .equals(year, that.year) && Objects.equals(country, that.country) && Objects
                .equals(flag, that.flag) && Objects.equals(ean, that.ean) && Objects.equals(catalog, that.catalog)
                && Objects.equals(company, that.company) && Objects.equals(tracks, that.tracks) && Objects
                .equals(characteristics, that.characteristics);
    }

    public String getCompany() {
        return company;
    }

    public String getCover() {
        return cover;
    }

    public String getEan() {
        return ean;
    }

    @Override
    public int hashCode() {
        // Hashes the same fourteen fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(releaseId, url, cover, format, alias, year, country, flag, ean, catalog, company, tracks,
                characteristics, inCollection);
    }

    public String getFlag() {
        return flag;
    }

    public String getFormat() {
        return format;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getYear() {
        return year;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "ReleaseLink{" + "releaseId='" + releaseId + '\'' + ", url='" + url + '\'' + ", cover='" + cover + '\''
                + ", format='" + format + '\'' + ", alias='" + alias + '\'' + ", year='" + year + '\'' + ", country='"
                + country + '\'' + ", flag='" + flag + '\'' + ", ean='" + ean + '\'' + ", catalog='" + catalog + '\''
                + ", company='" + company + '\'' + ", tracks='" + tracks + '\'' + ", characteristics='" + characteristics
                + '\'' + ", inCollection=" + inCollection + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field; inserting or moving one call shifts every later value into the wrong field on
        // read.
        dest.writeString(alias);
        dest.writeString(catalog);
        dest.writeString(characteristics);
        dest.writeString(country);
        dest.writeString(ean);
        dest.writeString(format);
        dest.writeString(cover);
        // The flag travels as the string "true" or "false", and the Parcel constructor turns it
        // back with Boolean.parseBoolean.
        dest.writeString(Boolean.toString(inCollection));
        dest.writeString(company);
        dest.writeString(releaseId);
        dest.writeString(url);
        dest.writeString(year);
        dest.writeString(tracks);
        dest.writeString(flag);
    }

    /**
     * Android looks up this public static field by name to recreate single instances and arrays
     * from a Parcel.
     */
    public static final Creator<ReleaseLink> CREATOR = new Creator<ReleaseLink>() {
        @Override
        public ReleaseLink createFromParcel(final Parcel source) {
            return new ReleaseLink(source);
        }

        @Override
        public ReleaseLink[] newArray(final int size) {
            return new ReleaseLink[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; alias is assigned directly here,
     * so the HTML stripping in the builder is not applied again.
     */
    public ReleaseLink(final Parcel src) {
        alias = src.readString();
        catalog = src.readString();
        characteristics = src.readString();
        country = src.readString();
        ean = src.readString();
        format = src.readString();
        cover = src.readString();
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other text or
        // null gives false.
        inCollection = Boolean.parseBoolean(src.readString());
        company = src.readString();
        releaseId = src.readString();
        url = src.readString();
        year = src.readString();
        tracks = src.readString();
        flag = src.readString();
    }

    /**
     * Collects values through chained setters and hands them to the private constructor; url and
     * releaseId are fixed when the builder is created, and every other field stays null or false
     * until its setter runs.
     */
    public static class ReleaseLinkBuilder {
        private final String url;
        private final String releaseId;
        private String cover;
        private String format;
        private String year;
        private String country;
        private String flag;
        private String ean;
        private String catalog;
        private String company;
        private String characteristics;
        private String tracks;
        private boolean inCollection;
        private String alias;

        public ReleaseLinkBuilder(final String url) {
            this.url = url;
            // The id is derived from the URL here through StringUtils.extractTrailingId, so it
            // cannot be set separately.
            releaseId = StringUtils.extractTrailingId(url);
        }

        public ReleaseLinkBuilder setAlias(final String alias) {
            // Runs the alias through StringUtils.stripHtml before storing it.
            this.alias = StringUtils.stripHtml(alias);
            return this;
        }

        public ReleaseLink build() {
            final ReleaseLink releaseLink = new ReleaseLink(releaseId, url, cover, format, year, country, flag, ean,
                    catalog, company, characteristics, tracks, inCollection);
            // alias is not a constructor parameter, so it is applied afterwards; without this call
            // the built link would report an empty alias.
            releaseLink.setAlias(alias);
            return releaseLink;
        }

        public ReleaseLinkBuilder setCatalog(final String catalog) {
            this.catalog = catalog;
            return this;
        }

        public ReleaseLinkBuilder setCharacteristics(final String text) {
            // Trims and drops a trailing comma
            characteristics = text.trim().replaceAll(",$", "");
            return this;
        }

        public ReleaseLinkBuilder setCompany(final String company) {
            this.company = company;
            return this;
        }

        public ReleaseLinkBuilder setCountry(final String country) {
            this.country = country;
            return this;
        }

        public ReleaseLinkBuilder setCover(final String cover) {
            // Prefixes the given path with the site's base address, which ends in a slash, so the
            // stored cover is an absolute address; a null argument becomes the prefix followed by
            // "null".
            this.cover = "https://www.musik-sammler.de/" + cover;
            return this;
        }

        public ReleaseLinkBuilder setEan(final String ean) {
            this.ean = ean;
            return this;
        }

        public ReleaseLinkBuilder setFlag(final String flag) {
            this.flag = flag;
            return this;
        }

        public ReleaseLinkBuilder setFormat(final String format) {
            this.format = format;
            return this;
        }

        public ReleaseLinkBuilder setInCollection(final boolean inCollection) {
            this.inCollection = inCollection;
            return this;
        }

        public ReleaseLinkBuilder setTracks(final String tracklist) {
            this.tracks = tracklist;
            return this;
        }

        public ReleaseLinkBuilder setYear(final String year) {
            this.year = year;
            return this;
        }
    }
}
