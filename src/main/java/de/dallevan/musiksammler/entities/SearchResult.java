/*
 * Shared parcelable view of a search hit: id, image and title.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcelable;

public interface SearchResult extends Parcelable {
    String getId();

    String getImage();

    String getTitle();
}
