/*
 * Records which borrower has a release, keyed by a release id derived from the entry URL;
 * instances are immutable and compare by id, borrower and URL.
 */
package de.dallevan.musiksammler.entities;

import de.dallevan.musiksammler.util.StringUtils;

import java.util.Objects;

public class RentalEntry {
    private final String releaseId;
    private final String borrower;
    private final String url;

    public RentalEntry(final String url, final String borrower) {
        // releaseId comes from the URL through StringUtils.extractTrailingId; the borrower name
        // goes through StringUtils.stripHtml before it is stored.
        releaseId = StringUtils.extractTrailingId(url);
        this.url = url;
        this.borrower = StringUtils.stripHtml(borrower);
    }

    public String getBorrower() {
        return borrower;
    }

    public String getReleaseId() {
        return releaseId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final RentalEntry that = (RentalEntry) o;
        return Objects.equals(releaseId, that.releaseId) && Objects.equals(borrower, that.borrower) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(releaseId, borrower, url);
    }

    @Override
    public String toString() {
        return "LentItem{" + "releaseId='" + releaseId + '\'' + ", borrower='" + borrower + '\'' + ", url='" + url + '\'' + '}';
    }
}
