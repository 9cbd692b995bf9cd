/*
 * Describes one track of a release: number, artist with artist id, title, a time string, and five
 * boolean flags (instrumental, live, bonusTrack, hiddenTrack, cover). The constructor that takes
 * every field is private, so new tracks come from Builder, while CREATOR rebuilds them from an
 * Android Parcel. All fields are final, and every one of them takes part in equals, hashCode and
 * toString. The parcel layout writes the five strings first and then the five flags as "true" or
 * "false" text, and the Parcel constructor must read them in that same order.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Track implements Parcelable {
    private final String number;
    private final String artist;
    private final String artistId;
    private final String title;
    private final String time;
    private final boolean instrumental;
    private final boolean live;
    private final boolean bonusTrack;
    private final boolean hiddenTrack;
    private final boolean cover;

    public String getArtist() {
        return artist;
    }

    public String getNumber() {
        return number;
    }

    public String getTime() {
        return time;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final Track track = (Track) o;
        // Compares the flags first, then the strings with Objects.equals, so two null fields count
        // as equal.
        return (instrumental == track.instrumental) && (live == track.live) && (bonusTrack == track.bonusTrack) && (hiddenTrack == track.hiddenTrack)
                && (cover == track.cover) && Objects.equals(number, track.number) && Objects.equals(artist, track.artist) && Objects
                .equals(artistId, track.artistId) && Objects.equals(title, track.title) && Objects.equals(time, track.time);
    }

    public boolean isBonusTrack() {
        return bonusTrack;
    }

    public boolean isCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHiddenTrack() {
        return hiddenTrack;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, artist, artistId, title, time, instrumental, live, bonusTrack, hiddenTrack, cover);
    }

    public boolean isInstrumental() {
        return instrumental;
    }

    public boolean isLive() {
        return live;
    }

    @Override
    public String toString() {
        return "Track{" + "number='" + number + '\'' + ", artist='" + artist + '\'' + ", artistId='" + artistId + '\'' + ", title='" + title + '\''
                + ", time='" + time + '\'' + ", instrumental=" + instrumental + ", live=" + live + ", bonusTrack=" + bonusTrack + ", hiddenTrack="
                + hiddenTrack + ", cover=" + cover + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order is artist, artistId, number, title, time, then the five flags; it differs from
        // the field declaration order, and the Parcel constructor follows this list, not the
        // declarations.
        dest.writeString(artist);
        dest.writeString(artistId);
        dest.writeString(number);
        dest.writeString(title);
        dest.writeString(time);
        // Flags travel as "true" or "false" strings and are decoded by Boolean.parseBoolean on
        // read.
        dest.writeString(Boolean.toString(instrumental));
        dest.writeString(Boolean.toString(live));
        dest.writeString(Boolean.toString(bonusTrack));
        dest.writeString(Boolean.toString(hiddenTrack));
        dest.writeString(Boolean.toString(cover));
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(final Parcel source) {
            return new Track(source);
        }

        @Override
        public Track[] newArray(final int size) {
            return new Track[size];
        }
    };

    /**
     * The parameter order starts artist, artistId, number, unlike the field order; Builder.build
     * passes arguments in this order, and a swap among the five adjacent strings or the five
     * adjacent booleans would compile without notice.
     */
    private Track(final String artist, final String artistId, final String number, final String title, final String time, final boolean instrumental,
            final boolean live, final boolean bonusTrack, final boolean hiddenTrack, final boolean cover) {
        this.artist = artist;
        this.artistId = artistId;
        this.number = number;
        this.title = title;
        this.time = time;
        this.instrumental = instrumental;
        this.live = live;
        this.bonusTrack = bonusTrack;
        this.hiddenTrack = hiddenTrack;
        this.cover = cover;
    }

    public Track(final Parcel src) {
        artist = src.readString();
        artistId = src.readString();
        number = src.readString();
        title = src.readString();
        time = src.readString();
        // A missing or unexpected string reads as false, since parseBoolean returns true only for
        // "true", ignoring case.
        instrumental = Boolean.parseBoolean(src.readString());
        live = Boolean.parseBoolean(src.readString());
        bonusTrack = Boolean.parseBoolean(src.readString());
        hiddenTrack = Boolean.parseBoolean(src.readString());
        cover = Boolean.parseBoolean(src.readString());
    }

    /**
     * Each setter returns the builder for chaining; skipped setters leave strings null and flags
     * false in the built Track.
     */
    public static class Builder {
        private String number;
        private String artist;
        private String artistId;
        private String title;
        private String time;
        private boolean instrumental;
        private boolean live;
        private boolean bonusTrack;
        private boolean hiddenTrack;
        private boolean cover;

        public Builder setArtist(final String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setArtistId(final String artistId) {
            this.artistId = artistId;
            return this;
        }

        public Builder setBonusTrack(final boolean bonusTrack) {
            this.bonusTrack = bonusTrack;
            return this;
        }

        /**
         * Each call creates a new Track from the current values, so one builder can produce
         * several tracks, and later setter calls do not affect tracks already built.
         */
        public Track build() {
            return new Track(artist, artistId, number, title, time, instrumental, live, bonusTrack, hiddenTrack, cover);
        }

        public Builder setCover(final boolean cover) {
            this.cover = cover;
            return this;
        }

        public Builder setHiddenTrack(final boolean hiddenTrack) {
            this.hiddenTrack = hiddenTrack;
            return this;
        }

        public Builder setInstrumental(final boolean instrumental) {
            this.instrumental = instrumental;
            return this;
        }

        public Builder setLive(final boolean live) {
            this.live = live;
            return this;
        }

        public Builder setNumber(final String number) {
            this.number = number;
            return this;
        }

        public Builder setTime(final String time) {
            this.time = time;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }
    }
}
