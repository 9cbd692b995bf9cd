/*
 * Models one music release: its catalogue data, the user's own collection details and its discs.
 * It turns a release into database column maps, a sort order and Android parcels. ReleaseBuilder
 * gathers values, passing most text through StringUtils.trimOrEmpty. Its build() strips format and
 * year from the characteristics and takes the first picture as the cover, then fills a Release
 * through the private constructor and the setters. getArtistName joins the keys of the artist map,
 * and the column maps, the search text and compareTo all build on it. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order.
 */
package de.dallevan.musiksammler.entities;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.dallevan.musiksammler.MusikSammler;
import de.dallevan.musiksammler.util.AppPreferences;
import de.dallevan.musiksammler.util.StringUtils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Sorting uses compareTo, which orders by artist with samplers last. Implementing Parcelable lets
 * Android pass a Release between components. The catalogue fields are final; the collection
 * details further down can still change after construction.
 */
public final class Release implements Comparable<Release>, Parcelable {
    /**
     * Android looks up this static CREATOR by name to rebuild a parceled Release. createFromParcel
     * hands the parcel to the Parcel constructor, which reads the fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Release> CREATOR = new Parcelable.Creator<Release>() {
        @Override
        public Release createFromParcel(Parcel source) {
            return new Release(source);
        }

        @Override
        public Release[] newArray(int size) {
            return new Release[size];
        }
    };
    /**
     * One shared German collator is used by compareTo for artist names and titles. At TERTIARY
     * strength, differences in base letter, accent and case all count, so names that differ only
     * by an umlaut or by case do not compare equal.
     */
    private static final Collator COLLATOR = Collator.getInstance(Locale.GERMAN);

    static {
        // The strength is set in the static initializer, so it is in place before any compareTo
        // call uses the collator.
        COLLATOR.setStrength(Collator.TERTIARY);
    }

    private final String url;
    private final String id;
    private final String albumId;
    private final String albumUrl;
    /**
     * Maps each artist name to its id. getArtistName joins the keys and toBasicContentValues joins
     * the values, both with " / ". The order of the joined text follows the map's own iteration
     * order.
     */
    private final Map<String, String> artists;
    private final String title;
    private final String format;
    private final String characteristics;
    private final String releaseYear;
    private final String originalReleaseYear;
    private final String runningTime;
    private final String label;
    private final String labelCode;
    private final String labelId;
    private final String company;
    private final String manufacturingCountry;
    private final String genre;
    private final String ean;
    private final String catalog;
    private final String systemInfo;
    private final String responsible;
    /**
     * toContentValues loops over this collection to count tracks, so it must not be null when rows
     * are written.
     */
    private final Collection<Disc> discs;
    /**
     * Holds the picture addresses left after build() took the first one as the cover.
     */
    private final List<String> pictures;
    private final String furtherInformation;
    /**
     * From here on, the fields are the user's collection details. They are not final, and the
     * setters and setDetails change them, yet equals and hashCode still include them.
     */
    private boolean inCollection;
    private boolean onShoppingList;
    private String cover;
    private String price;
    private String date;
    private String place;
    private String comment;
    private String soundCarrierCondition;
    private String coverCondition;
    private String numberInCollection;
    private boolean imported;
    private boolean firstPress;
    private String rentName;

    /**
     * Builds the search_data value for toContentValues. It joins artist, title, catalog, label,
     * format, characteristics, genre, both years, EAN and buy date with single spaces. The text is
     * lower-cased with Locale.US so the result does not depend on the device's locale rules.
     */
    private String buildSearchText() {
        return new StringBuilder(getArtistName())
                .append(" ")
                .append(title)
                .append(" ")
                .append(catalog)
                .append(" ")
                .append(label)
                .append(" ")
                .append(format)
                .append(" ")
                .append(characteristics)
                .append(" ")
                .append(genre)
                .append(" ")
                .append(releaseYear)
                .append(" ")
                .append(originalReleaseYear)
                .append(" ")
                .append(ean)
                .append(" ")
                .append(date)
                .toString()
                .toLowerCase(Locale.US);
    }

    public final String getReleaseYear() {
        return releaseYear;
    }

    public final String getResponsible() {
        return responsible;
    }

    public final String getRunningTime() {
        return runningTime;
    }

    /**
     * Writes a smaller row than toContentValues. It adds artist_id and stores search_data as the
     * toString text rather than buildSearchText. Unlike toContentValues, it applies the article
     * stripping to the artist name without first checking for blank, and title must not be null
     * because toLowerCase is called on it.
     */
    public ContentValues toBasicContentValues() {
        ContentValues values = new ContentValues();
        values.put("release_id", id);
        String nameOfArtist = getArtistName();
        values.put("artist_name", nameOfArtist);
        // The name is lower-cased before leading articles are removed, so each pattern can be
        // lower case. For example, "The Beatles" becomes "the beatles" and then "beatles". Each
        // replaceAll runs on the previous result, so an earlier strip can expose a later article.
        values.put(
                "sort_artist_name",
                nameOfArtist
                        .toLowerCase(Locale.US)
                        .replaceAll("^the ", "")
                        .replaceAll("^der ", "")
                        .replaceAll("^die ", "")
                        .replaceAll("^das ", "")
                        .replaceAll("^a ", "")
        );
        // The ids are joined like the names, so several artists give "a / b".
        values.put("artist_id", TextUtils.join(" / ", getArtists().values()));
        values.put("catalog", catalog);
        values.put("album_title", title);
        values.put(
                "album_sort_title",
                title
                        .toLowerCase(Locale.US)
                        .replaceAll("^the ", "")
                        .replaceAll("^der ", "")
                        .replaceAll("^die ", "")
                        .replaceAll("^das ", "")
                        .replaceAll("^a ", "")
        );
        // Only this method runs the cover through StringUtils.toAbsoluteUrl; toContentValues
        // stores cover as it is.
        values.put("cover", StringUtils.toAbsoluteUrl(cover));
        values.put("ean", ean);
        values.put("release_year", releaseYear);
        values.put("characteristics", characteristics);
        // Here search_data receives the whole Release{...} text from toString, in mixed case, not
        // the lower-case text from buildSearchText.
        values.put("search_data", toString());
        values.put("format", format);
        // The format category comes from AppPreferences.getFormatCategory, so main_format follows
        // whatever grouping that preference code applies.
        values.put("main_format", AppPreferences.getFormatCategory(format));
        return values;
    }

    public final String getSoundCarrierCondition() {
        return soundCarrierCondition;
    }

    public final String getSystemInfo() {
        return systemInfo;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns true as soon as any one of comment, date, collection number, place or price is not
     * blank. The two condition fields and the import and first-press flags do not count toward the
     * result.
     */
    public boolean hasOptionalDetails() {
        return StringUtils.isNotBlank(comment)
                || StringUtils.isNotBlank(date)
                || StringUtils.isNotBlank(numberInCollection)
                || StringUtils.isNotBlank(place)
                || StringUtils.isNotBlank(price);
    }

    public boolean isFirstPress() {
        return firstPress;
    }

    public boolean isImported() {
        return imported;
    }

    public boolean isInCollection() {
        return inCollection;
    }

    public boolean isOnShoppingList() {
        return onShoppingList;
    }

    /**
     * A release counts as rented exactly when a non-blank borrower name is set, so clearing
     * rentName to null or blank ends the rental.
     */
    public boolean isRented() {
        return StringUtils.isNotBlank(rentName);
    }

    public void setRentName(String rentName) {
        this.rentName = rentName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCoverCondition(String coverCondition) {
        this.coverCondition = coverCondition;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFirstPress(boolean firstPress) {
        this.firstPress = firstPress;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public void setInCollection(boolean inCollection) {
        this.inCollection = inCollection;
    }

    public void setNumberInCollection(String numberInCollection) {
        this.numberInCollection = numberInCollection;
    }

    public void setOnShoppingList(boolean onShoppingList) {
        this.onShoppingList = onShoppingList;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Replaces all purchase and condition details in one call. rentName and the collection and
     * shopping-list flags stay as they were.
     */
    public void setDetails(String price, String date, String place,
                           String comment, String soundCarrierCondition, String coverCondition,
                           String numberInCollection, boolean isImport, boolean isFirstPress) {
        this.price = price;
        this.date = date;
        this.place = place;
        this.comment = comment;
        this.soundCarrierCondition = soundCarrierCondition;
        this.coverCondition = coverCondition;
        this.numberInCollection = numberInCollection;
        imported = isImport;
        firstPress = isFirstPress;
    }

    public void setSoundCarrierCondition(String soundCarrierCondition) {
        this.soundCarrierCondition = soundCarrierCondition;
    }

    public final String getId() {
        return id;
    }

    /**
     * Sorts by artist first. When the artist texts match ignoring case, samplers sort by title
     * with the collator, and all others sort by originalReleaseYear. That year is compared as
     * text, so "1999" comes before "2001", and originalReleaseYear must not be null for this
     * comparison.
     */
    @Override
    public int compareTo(Release other) {
        // compare artists
        if (!getArtistName().equalsIgnoreCase(other.getArtistName())) {
            // The sampler name is tested before any article stripping, so "Various
            // Artists/Sampler" sorts after every other artist whichever side it is on.
            if (getArtistName().equalsIgnoreCase("Various Artists/Sampler"))
                return 1;
            else if (other.getArtistName().equalsIgnoreCase("Various Artists/Sampler"))
                return -1;
            else {
                // These patterns are capitalised and case-sensitive, unlike the lower-case ones
                // used for the sort columns. So "The Who" compares as "Who", while "the Who" keeps
                // its article.
                String artist1 = getArtistName()
                        .replaceAll("^The ", "")
                        .replaceAll("^Der ", "")
                        .replaceAll("^Die ", "")
                        .replaceAll("^Das ", "")
                        .replaceAll("^A ", "");
                String artist2 = other.getArtistName()
                        .replaceAll("^The ", "")
                        .replaceAll("^Der ", "")
                        .replaceAll("^Die ", "")
                        .replaceAll("^Das ", "")
                        .replaceAll("^A ", "");
                // The collator, not plain String order, decides between different artists, so
                // German letters sort next to their base letters.
                return COLLATOR.compare(artist1, artist2);
            }
        } else {
            // same artist(s)
            if (getArtistName().equalsIgnoreCase("Various Artists/Sampler"))
                // sort by title
                return COLLATOR.compare(title, other.getTitle());
            else
                // sort by original release year
                return originalReleaseYear.compareToIgnoreCase(other.getOriginalReleaseYear());
        }
    }

    public final String getAlbumId() {
        return albumId;
    }

    /**
     * Joins the artist names with " / ". For keys "A" and "B", the builder holds "A / B / " and
     * returns "A / B". A null or empty map gives an empty string.
     */
    public final String getArtistName() {
        StringBuilder sb = new StringBuilder();
        if (artists != null) {
            for (String artistName : artists.keySet()) {
                sb.append(artistName);
                sb.append(" / ");
            }
        }
        // Removes the trailing three-character separator only when something was appended. With no
        // artists, the length is 0 and the empty text is returned as it is.
        return sb.length() > 3 ? sb.substring(0, sb.length() - 3) : sb.toString();
    }

    public Map<String, String> getArtists() {
        return artists;
    }

    /**
     * Compares every field, including the mutable collection details, the disc collection and the
     * picture list. Two releases with the same id but different prices are therefore not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Release release = (Release) o;
        return inCollection == release.inCollection &&
                onShoppingList == release.onShoppingList &&
                imported == release.imported &&
                firstPress == release.firstPress &&
                Objects.equals(url, release.url) &&
                Objects.equals(id, release.id) &&
                Objects.equals(albumId, release.albumId) &&
                Objects.equals(albumUrl, release.albumUrl) &&
                Objects.equals(artists, release.artists) &&
                Objects.equals(title, release.title) &&
                Objects.equals(format, release.format) &&
                Objects.equals(characteristics, release.characteristics) &&
                Objects.equals(releaseYear, release.releaseYear) &&
                Objects.equals(originalReleaseYear, release.originalReleaseYear) &&
                Objects.equals(runningTime, release.runningTime) &&
                Objects.equals(label, release.label) &&
                Objects.equals(labelCode, release.labelCode) &&
                Objects.equals(labelId, release.labelId) &&
                Objects.equals(company, release.company) &&
                Objects.equals(manufacturingCountry, release.manufacturingCountry) &&
                Objects.equals(genre, release.genre) &&
                Objects.equals(ean, release.ean) &&
                Objects.equals(catalog, release.catalog) &&
                Objects.equals(systemInfo, release.systemInfo) &&
                Objects.equals(responsible, release.responsible) &&
                Objects.equals(discs, release.discs) &&
                Objects.equals(pictures, release.pictures) &&
                Objects.equals(furtherInformation, release.furtherInformation) &&
                Objects.equals(cover, release.cover) &&
                Objects.equals(price, release.price) &&
                Objects.equals(date, release.date) &&
                Objects.equals(place, release.place) &&
                Objects.equals(comment, release.comment) &&
                Objects.equals(soundCarrierCondition, release.soundCarrierCondition) &&
                Objects.equals(coverCondition, release.coverCondition) &&
                Objects.equals(numberInCollection, release.numberInCollection) &&
                Objects.equals(rentName, release.rentName);
    }

    public final String getCatalog() {
        return catalog;
    }

    public final String getTitle() {
        return title;
    }

    public final String getCharacteristics() {
        return characteristics;
    }

    /**
     * Hashes the same fields that equals compares, which keeps the two consistent. Because setters
     * change hashed fields, a Release must not be changed while it is a key in a hash map or an
     * element of a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                url, id, albumId, albumUrl, artists, title, format, characteristics,
                releaseYear, originalReleaseYear, runningTime, label, labelCode, labelId,
                company, manufacturingCountry, genre, ean, catalog, systemInfo, responsible,
                discs, pictures, furtherInformation, inCollection, onShoppingList, cover, price,
                date, place, comment, soundCarrierCondition, coverCondition, numberInCollection,
                imported, firstPress, rentName
        );
    }

    /**
     * Builds the full database row. It derives sort keys, the search text, the main genre, a
     * padded collection number, a track count and a sortable buy date from the fields. Title,
     * genre and discs must not be null here, because the code calls methods on them directly.
     */
    public ContentValues toContentValues() {
        // The pattern pads a numeric collection number to seven digits, so "42" is stored as
        // "0000042" and text ordering matches numeric ordering.
        DecimalFormat sevenDigits = new DecimalFormat("0000000");
        ContentValues values = new ContentValues();
        values.put("release_id", id);
        String nameOfArtist = getArtistName();
        values.put("artist_name", nameOfArtist);
        // A blank artist name gets an empty sort key, and any other name is stripped the same way
        // as in toBasicContentValues.
        if (StringUtils.isNotBlank(nameOfArtist))
            values.put(
                    "sort_artist_name",
                    nameOfArtist
                            .toLowerCase(Locale.US)
                            .replaceAll("^the ", "")
                            .replaceAll("^der ", "")
                            .replaceAll("^die ", "")
                            .replaceAll("^das ", "")
                            .replaceAll("^a ", "")
            );
        else
            values.put("sort_artist_name", "");
        values.put("album_title", title);
        values.put(
                "album_sort_title",
                title
                        .toLowerCase(Locale.US)
                        .replaceAll("^the ", "")
                        .replaceAll("^der ", "")
                        .replaceAll("^die ", "")
                        .replaceAll("^das ", "")
                        .replaceAll("^a ", "")
        );
        values.put("format", format);
        values.put("catalog", catalog);
        values.put("ean", ean);
        values.put("country", manufacturingCountry);
        values.put("label", label);
        values.put("release_year", releaseYear);
        // When no original year is known, the release year stands in, so original_release_year is
        // filled whenever release_year is.
        if (StringUtils.isNotBlank(originalReleaseYear))
            values.put("original_release_year", originalReleaseYear);
        else
            values.put("original_release_year", releaseYear);
        values.put("cover", cover);
        // Prefixes are prepended in order, so first press ends up before import. With both flags
        // and empty characteristics, the text becomes "Erstauflage, Import, ", and the trailing ",
        // " is then cut to give "Erstauflage, Import".
        String myCharacteristics = characteristics == null ? "" : characteristics;
        if (imported)
            myCharacteristics = "Import, " + myCharacteristics;
        if (firstPress)
            myCharacteristics = "Erstauflage, " + myCharacteristics;
        values.put("characteristics", myCharacteristics.replaceAll(", $", ""));
        values.put("comment", comment);
        values.put("buy_price", price);
        values.put("buy_date", date);
        values.put("search_data", buildSearchText());
        values.put("borrower", rentName);
        // Samplers are recognised only by this exact artist text, ignoring case. A map whose
        // single key is that name matches, but a joined name of several artists does not.
        boolean isSampler = getArtistName().equalsIgnoreCase("Various Artists/Sampler");
        values.put("is_sampler", isSampler ? 1 : 0);
        String mainGenre;
        // The main genre is the part before the first colon, so "Rock: Hard Rock" gives "Rock".
        // The test is > 0, so a colon at index 0 or no colon keeps the whole genre. The full text
        // always goes to sub_genres.
        if (genre.indexOf(":") > 0)
            mainGenre = genre.substring(0, genre.indexOf(":"));
        else
            mainGenre = genre;
        values.put("main_genre", mainGenre);
        values.put("sub_genres", genre);
        // Only values that StringUtils.isNumeric accepts are parsed and padded; any other value,
        // including null, is stored unchanged.
        values.put("collection_nr", StringUtils.isNumeric(numberInCollection) ? sevenDigits.format(Integer.parseInt(numberInCollection)) : numberInCollection);
        values.put("runtime", runningTime);
        int mediaSongs = 0;
        // Counts tracks across all discs. A disc whose track collection is null adds nothing, so
        // two discs with 10 and 12 tracks give 22.
        for (Disc d : discs) {
            Collection<Track> tracks = d.getTracks();
            if (tracks != null)
                mediaSongs += tracks.size();
        }
        values.put("media_songs", mediaSongs);
        values.put("additional_information", furtherInformation);
        values.put("main_format", AppPreferences.getFormatCategory(format));
        // Reorders a day.month.year date (two, two and four digits) into year-month-day, so the
        // text sorts in time order. Dates in any other shape are stored unchanged, and a null date
        // stays null.
        values.put("sort_buy_date", date == null ? null : date.replaceAll("([0-9]{2})\\.([0-9]{2})\\.([0-9]{4})", "$3-$2-$1"));
        values.put("is_first_press", firstPress ? 1 : 0);
        values.put("is_import", imported ? 1 : 0);

        return values;
    }

    public final String getFormat() {
        return format;
    }

    public final String getComment() {
        return comment;
    }

    public String getCompany() {
        return company;
    }

    public final String getCover() {
        return cover;
    }

    public final String getCoverCondition() {
        return coverCondition;
    }

    public final String getDate() {
        return date;
    }

    public Collection<Disc> getDiscs() {
        return discs;
    }

    public final String getEan() {
        return ean;
    }

    public final String getFurtherInformation() {
        return furtherInformation;
    }

    public final String getGenre() {
        return genre;
    }

    public final String getLabel() {
        return label;
    }

    public final String getManufacturingCountry() {
        return manufacturingCountry;
    }

    public final String getNumberInCollection() {
        return numberInCollection;
    }

    public final String getOriginalReleaseYear() {
        return originalReleaseYear;
    }

    public final String getPlace() {
        return place;
    }

    public final String getPrice() {
        return price;
    }

    /**
     * Lists every field with its value. toBasicContentValues stores this text as search_data.
     */
    @Override
    public String toString() {
        return "Release{" +
                "url='" + url + '\'' +
                ", id='" + id + '\'' +
                ", albumId='" + albumId + '\'' +
                ", albumUrl='" + albumUrl + '\'' +
                ", artists=" + artists +
                ", title='" + title + '\'' +
                ", format='" + format + '\'' +
                ", characteristics='" + characteristics + '\'' +
                ", releaseYear='" + releaseYear + '\'' +
                ", originalReleaseYear='" + originalReleaseYear + '\'' +
                ", runningTime='" + runningTime + '\'' +
                ", label='" + label + '\'' +
                ", labelCode='" + labelCode + '\'' +
                ", labelId='" + labelId + '\'' +
                ", company='" + company + '\'' +
                ", manufacturingCountry='" + manufacturingCountry + '\'' +
                ", genre='" + genre + '\'' +
                ", ean='" + ean + '\'' +
                ", catalog='" + catalog + '\'' +
                ", systemInfo='" + systemInfo + '\'' +
                ", responsible='" + responsible + '\'' +
                ", discs=" + discs +
                ", pictures=" + pictures +
                ", furtherInformation='" + furtherInformation + '\'' +
                ", inCollection=" + inCollection +
                ", onShoppingList=" + onShoppingList +
                ", cover='" + cover + '\'' +
                ", price='" + price + '\'' +
                ", date='" + date + '\'' +
                ", place='" + place + '\'' +
                ", comment='" + comment + '\'' +
                ", soundCarrierCondition='" + soundCarrierCondition + '\'' +
                ", coverCondition='" + coverCondition + '\'' +
                ", numberInCollection='" + numberInCollection + '\'' +
                ", isImport=" + imported +
                ", isFirstPress=" + firstPress +
                ", rentName='" + rentName + '\'' +
                '}';
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract for the Parcel constructor. Cover comes third, and
     * rentName comes before the two flags. Adding or moving a field means changing both methods in
     * the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.id);
        dest.writeString(this.cover);
        dest.writeString(this.albumId);
        dest.writeString(this.albumUrl);
        dest.writeMap(this.artists);
        dest.writeString(this.title);
        dest.writeString(this.format);
        dest.writeString(this.characteristics);
        dest.writeString(this.releaseYear);
        dest.writeString(this.originalReleaseYear);
        dest.writeString(this.runningTime);
        dest.writeString(this.label);
        dest.writeString(this.labelCode);
        dest.writeString(this.labelId);
        dest.writeString(this.company);
        dest.writeString(this.manufacturingCountry);
        dest.writeString(this.genre);
        dest.writeString(this.ean);
        dest.writeString(this.catalog);
        dest.writeString(this.systemInfo);
        dest.writeString(this.responsible);
        // Parcel.writeList takes a List, so the disc Collection is first copied into a new
        // ArrayList.
        dest.writeList(new ArrayList<>(this.discs));
        dest.writeList(this.pictures);
        dest.writeString(this.furtherInformation);
        // The booleans travel as the strings "true" and "false". The reader turns them back with
        // Boolean.parseBoolean, which yields false for anything else.
        dest.writeString(Boolean.toString(this.inCollection));
        dest.writeString(Boolean.toString(this.onShoppingList));
        dest.writeString(this.price);
        dest.writeString(this.date);
        dest.writeString(this.place);
        dest.writeString(this.comment);
        dest.writeString(this.soundCarrierCondition);
        dest.writeString(this.coverCondition);
        dest.writeString(this.numberInCollection);
        dest.writeString(this.rentName);
        dest.writeString(Boolean.toString(this.imported));
        dest.writeString(Boolean.toString(this.firstPress));
    }

    public List<String> getPicturesList() {
        return pictures;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch shifts every later
     * value.
     */
    public Release(Parcel in) {
        this.url = in.readString();
        this.id = in.readString();
        this.cover = in.readString();
        this.albumId = in.readString();
        this.albumUrl = in.readString();
        // The artists arrive in a new HashMap. Its key order, and so the joined artist name and
        // the sort key, need not match the map that was written.
        this.artists = new HashMap<>();
        // The class loader comes from the MusikSammler instance, so that instance must exist
        // whenever a parcel is read.
        in.readMap(this.artists, MusikSammler.getInstance().getClassLoader());
        this.title = in.readString();
        this.format = in.readString();
        this.characteristics = in.readString();
        this.releaseYear = in.readString();
        this.originalReleaseYear = in.readString();
        this.runningTime = in.readString();
        this.label = in.readString();
        this.labelCode = in.readString();
        this.labelId = in.readString();
        this.company = in.readString();
        this.manufacturingCountry = in.readString();
        this.genre = in.readString();
        this.ean = in.readString();
        this.catalog = in.readString();
        this.systemInfo = in.readString();
        this.responsible = in.readString();
        // Discs are read into a fresh ArrayList before being stored, because the discs field
        // itself is final and typed as a Collection.
        ArrayList<Disc> discs = new ArrayList<>();
        in.readList(discs, MusikSammler.getInstance().getClassLoader());
        this.discs = discs;
        this.pictures = new ArrayList<>();
        in.readList(this.pictures, MusikSammler.getInstance().getClassLoader());
        this.furtherInformation = in.readString();
        this.inCollection = Boolean.parseBoolean(in.readString());
        this.onShoppingList = Boolean.parseBoolean(in.readString());
        this.price = in.readString();
        this.date = in.readString();
        this.place = in.readString();
        this.comment = in.readString();
        this.soundCarrierCondition = in.readString();
        this.coverCondition = in.readString();
        this.numberInCollection = in.readString();
        this.rentName = in.readString();
        this.imported = Boolean.parseBoolean(in.readString());
        this.firstPress = Boolean.parseBoolean(in.readString());
    }

    /**
     * Only ReleaseBuilder.build calls this constructor, and it takes the arguments by position
     * with id before url. The map and lists are kept as the same objects passed in. Price, date,
     * place, comment, conditions, collection number and the import and first-press flags are not
     * parameters, so build() sets them afterwards.
     */
    private Release(
            final String id,
            final String url,
            final Map<String, String> artists,
            final String albumId,
            final String albumUrl,
            final String title,
            final String catalog,
            final String characteristics,
            final String ean,
            final String format,
            final String genre,
            final String label,
            final String labelCode,
            final String labelId,
            final String company,
            final String manufacturingCountry,
            final String originalReleaseYear,
            final String releaseYear,
            final String responsible,
            final String runningTime,
            final String systemInfo,
            final String furtherInformation,
            final List<Disc> discs,
            final boolean inCollection,
            final boolean onShoppingList,
            final String rentName,
            final List<String> pictures,
            final String cover
    ) {
        this.id = id;
        this.url = url;
        this.artists = artists;
        this.albumId = albumId;
        this.albumUrl = albumUrl;
        this.title = title;
        this.catalog = catalog;
        this.characteristics = characteristics;
        this.ean = ean;
        this.format = format;
        this.genre = genre;
        this.label = label;
        this.labelCode = labelCode;
        this.labelId = labelId;
        this.company = company;
        this.manufacturingCountry = manufacturingCountry;
        this.originalReleaseYear = originalReleaseYear;
        this.releaseYear = releaseYear;
        this.responsible = responsible;
        this.runningTime = runningTime;
        this.systemInfo = systemInfo;
        this.furtherInformation = furtherInformation;
        this.discs = discs;
        this.inCollection = inCollection;
        this.onShoppingList = onShoppingList;
        this.rentName = rentName;
        this.pictures = pictures;
        this.cover = cover;
    }

    /**
     * Collects the values one at a time through chained with-methods and returns this for each.
     * Most text setters pass the value through StringUtils.trimOrEmpty. The id is derived once
     * from the url given to the constructor.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ReleaseBuilder {

        private final String id;
        private final String url;
        private String price;
        private String date;
        private String place;
        private String comment;
        private String soundCarrierCondition;
        private String coverCondition;
        private String numberInCollection;
        private boolean imported;
        private boolean firstPress;
        private String rentName;
        private String albumId;
        private String albumUrl;
        private Map<String, String> artists;
        private String title;
        private String format;

        private String characteristics;
        private String responsible;
        private String releaseYear;
        private String originalReleaseYear;
        private String runningTime;
        private String label;
        private String labelCode;
        private String labelId;
        private String company;
        private String manufacturingCountry;
        private String genre;
        private String ean;
        private String catalog;
        private String systemInfo;
        private String furtherInformation;
        private boolean inCollection;
        private boolean onShoppingList;
        /**
         * Starts as an empty list, so a release built without withDiscs still gives
         * toContentValues something to loop over.
         */
        private List<Disc> discs = new ArrayList<>();
        /**
         * This list is handed to the Release itself, and build() first removes the cover picture
         * from it.
         */
        private final List<String> pictures = new ArrayList<>();

        /**
         * The id is taken from the url with StringUtils.extractTrailingId, so the id and the url
         * always come from the same string.
         */
        public ReleaseBuilder(String url) {
            id = StringUtils.extractTrailingId(url);
            this.url = url;
        }

        /**
         * A null picture is skipped. Any other value is prefixed with the site's base address, so
         * picture paths are expected to be site-relative paths.
         */
        public ReleaseBuilder addPicture(String picture) {
            if (picture != null) {
                this.pictures.add("https://www.musik-sammler.de" + picture);
            }
            return this;
        }

        public ReleaseBuilder withPlace(String place) {
            this.place = StringUtils.trimOrEmpty(place);
            return this;
        }

        public ReleaseBuilder withPrice(String price) {
            this.price = StringUtils.trimOrEmpty(price);
            return this;
        }

        public ReleaseBuilder withReleaseYear(String releaseYear) {
            this.releaseYear = StringUtils.trimOrEmpty(releaseYear);
            return this;
        }

        public ReleaseBuilder withResponsible(String responsible) {
            this.responsible = StringUtils.trimOrEmpty(responsible);
            return this;
        }

        public ReleaseBuilder withRunningTime(String runningTime) {
            this.runningTime = StringUtils.trimOrEmpty(runningTime);
            return this;
        }

        public ReleaseBuilder withSoundCarrierCondition(String condition) {
            this.soundCarrierCondition = StringUtils.trimOrEmpty(condition);
            return this;
        }

        public ReleaseBuilder withSystemInfo(String systemInfo) {
            this.systemInfo = StringUtils.trimOrEmpty(systemInfo);
            return this;
        }

        public ReleaseBuilder withTitle(String title) {
            this.title = StringUtils.trimOrEmpty(title);
            return this;
        }

        /**
         * Like the id, the album id is pulled out with StringUtils.extractTrailingId rather than
         * trimmed.
         */
        public ReleaseBuilder withAlbumId(String albumId) {
            this.albumId = StringUtils.extractTrailingId(albumId);
            return this;
        }

        public ReleaseBuilder withAlbumUrl(String albumUrl) {
            this.albumUrl = StringUtils.trimOrEmpty(albumUrl);
            return this;
        }

        /**
         * Stores the caller's map itself, so later changes to that map show up in the built
         * Release.
         */
        public ReleaseBuilder withArtists(Map<String, String> artists) {
            this.artists = artists;
            return this;
        }

        public ReleaseBuilder withRentName(String rentName) {
            this.rentName = StringUtils.trimOrEmpty(rentName);
            return this;
        }

        /**
         * Produces the Release in three steps. It cleans the characteristics, takes the cover from
         * the pictures, and then applies the collection details through setters after the
         * constructor.
         */
        public Release build() {
            // strip format and release year from the characteristics
            String characteristics = this.characteristics;
            // Format and year are removed from the characteristics only when both characteristics
            // and year are set. With format "CD" and year "1999", "CD, 1999, Digipak" becomes
            // "Digipak". Otherwise the characteristics are kept as given.
            if (this.characteristics != null && releaseYear != null)
                characteristics = this.characteristics
                        .replace(format + ", ", "")
                        .replace(releaseYear + ", ", "")
                        .replace(releaseYear, "");

            // the first picture becomes the cover
            String firstPicture = null;
            // remove(0) takes the cover out of the picture list, so the list given to the Release
            // holds only the other pictures. With no pictures, the cover stays null.
            if (!pictures.isEmpty()) {
                firstPicture = pictures.remove(0);
            }

            // The arguments must match the private constructor's positional order: id, url, then
            // artists.
            Release release = new Release(id, url, artists, albumId, albumUrl, title, catalog, characteristics, ean, format, genre, label, labelCode, labelId, company, manufacturingCountry, originalReleaseYear, releaseYear, responsible, runningTime, systemInfo, furtherInformation, discs, inCollection, onShoppingList, rentName, pictures, firstPicture);
            // These values are not constructor parameters, so they are applied through the setters
            // once the object exists.
            release.setComment(comment);
            release.setPrice(price);
            release.setDate(date);
            release.setPlace(place);
            release.setSoundCarrierCondition(soundCarrierCondition);
            release.setCoverCondition(coverCondition);
            release.setNumberInCollection(numberInCollection);
            release.setImported(imported);
            release.setFirstPress(firstPress);
            return release;
        }

        public ReleaseBuilder withCatalog(String catalog) {
            this.catalog = StringUtils.trimOrEmpty(catalog);
            return this;
        }

        public ReleaseBuilder withCharacteristics(String characteristics) {
            this.characteristics = StringUtils.trimOrEmpty(characteristics);
            return this;
        }

        public ReleaseBuilder withComment(String comment) {
            this.comment = StringUtils.trimOrEmpty(comment);
            return this;
        }

        public ReleaseBuilder withCompany(String company) {
            this.company = StringUtils.trimOrEmpty(company);
            return this;
        }

        public ReleaseBuilder withCoverCondition(String condition) {
            this.coverCondition = StringUtils.trimOrEmpty(condition);
            return this;
        }

        /**
         * Unlike the other text setters, the date is stored exactly as given, without trimming.
         */
        public ReleaseBuilder withDate(String date) {
            this.date = date;
            return this;
        }

        /**
         * Replaces the default empty list with the caller's list; passing null would leave discs
         * null for toContentValues.
         */
        public ReleaseBuilder withDiscs(List<Disc> discs) {
            this.discs = discs;
            return this;
        }

        public ReleaseBuilder withEan(String ean) {
            this.ean = StringUtils.trimOrEmpty(ean);
            return this;
        }

        public ReleaseBuilder withFormat(String format) {
            this.format = StringUtils.trimOrEmpty(format);
            return this;
        }

        public ReleaseBuilder withFurtherInformation(String furtherInformation) {
            this.furtherInformation = StringUtils.trimOrEmpty(furtherInformation);
            return this;
        }

        public ReleaseBuilder withGenre(String genre) {
            this.genre = StringUtils.trimOrEmpty(genre);
            return this;
        }

        public ReleaseBuilder withInCollection(boolean inCollection) {
            this.inCollection = inCollection;
            return this;
        }

        public ReleaseBuilder withFirstPress(boolean firstPress) {
            this.firstPress = firstPress;
            return this;
        }

        public ReleaseBuilder withImported(boolean imported) {
            this.imported = imported;
            return this;
        }

        public ReleaseBuilder withLabel(String label) {
            this.label = StringUtils.trimOrEmpty(label);
            return this;
        }

        public ReleaseBuilder withLabelCode(String labelCode) {
            this.labelCode = StringUtils.trimOrEmpty(labelCode);
            return this;
        }

        public ReleaseBuilder withLabelId(String labelId) {
            this.labelId = StringUtils.trimOrEmpty(labelId);
            return this;
        }

        public ReleaseBuilder withManufacturingCountry(String manufacturingCountry) {
            this.manufacturingCountry = StringUtils.trimOrEmpty(manufacturingCountry);
            return this;
        }

        public ReleaseBuilder withNumberInCollection(String numberInCollection) {
            this.numberInCollection = StringUtils.trimOrEmpty(numberInCollection);
            return this;
        }

        public ReleaseBuilder withOnShoppingList(boolean onShoppingList) {
            this.onShoppingList = onShoppingList;
            return this;
        }

        public ReleaseBuilder withOriginalReleaseYear(String originalReleaseYear) {
            this.originalReleaseYear = StringUtils.trimOrEmpty(originalReleaseYear);
            return this;
        }
    }

}
