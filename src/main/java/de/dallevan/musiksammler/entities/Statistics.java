/*
 * Holds collection figures: an item count, a shopping list count, spent money as text, and two
 * maps from format labels to values. The counts arrive as long and are kept as decimal strings;
 * the maps start empty, and the setters replace them by reference. Instances cross Android
 * components through writeToParcel and the Parcel constructor, which share the order count,
 * shoppingListCount, spentMoney, formats, mainFormats.
 */
package de.dallevan.musiksammler.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class Statistics implements Parcelable {
    /**
     * The getters return this map itself, so changes a caller makes to it change this object and
     * its equals and hashCode.
     */
    private Map<String, String> formats = new HashMap<>();
    private Map<String, String> mainFormats = new HashMap<>();
    private String count;
    /**
     * Stays null until setShoppingListCount is called, because the long constructor only sets
     * count.
     */
    private String shoppingListCount;
    private String spentMoney;

    public Statistics(final long count) {
        // Stored as text, e.g. 42 becomes "42".
        this.count = String.valueOf(count);
    }

    public String getCount() {
        return count;
    }

    public Map<String, String> getFormats() {
        return formats;
    }

    public Map<String, String> getMainFormats() {
        return mainFormats;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((null == o) || (getClass() != o.getClass())) {
            return false;
        }
        final Statistics that = (Statistics) o;
        return Objects.equals(count, that.count) && Objects.equals(shoppingListCount, that.shoppingListCount)
                && Objects.equals(mainFormats, that.mainFormats) && Objects.equals(spentMoney, that.spentMoney)
                && Objects.equals(formats, that.formats);
    }

    public String getShoppingListCount() {
        return shoppingListCount;
    }

    public String getSpentMoney() {
        return spentMoney;
    }

    public void setFormats(final Map<String, String> formats) {
        this.formats = formats;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, shoppingListCount, mainFormats, spentMoney, formats);
    }

    public void setMainFormats(final Map<String, String> mainFormats) {
        this.mainFormats = mainFormats;
    }

    public void setShoppingListCount(final long shoppingListCount) {
        this.shoppingListCount = Long.toString(shoppingListCount);
    }

    public void setSpentMoney(final String spentMoney) {
        this.spentMoney = spentMoney;
    }

    @Override
    public String toString() {
        return "Statistics{" + "count='" + count + "', shoppingListCount='" + shoppingListCount + "', mainFormats=" + mainFormats + ", spentMoney='"
                + spentMoney + '\'' + ", formats=" + formats + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(count);
        dest.writeString(shoppingListCount);
        dest.writeString(spentMoney);
        // Maps are written after the three strings; the Parcel constructor reads them back at the
        // same position and in the same order.
        dest.writeMap(formats);
        dest.writeMap(mainFormats);
    }

    public static final Creator<Statistics> CREATOR = new Creator<Statistics>() {
        @Override
        public Statistics createFromParcel(final Parcel source) {
            return new Statistics(source);
        }

        @Override
        public Statistics[] newArray(final int size) {
            return new Statistics[size];
        }
    };

    public Statistics(final Parcel src) {
        count = src.readString();
        shoppingListCount = src.readString();
        spentMoney = src.readString();
        // The class loader resolves the classes of the stored keys and values; readHashMap returns
        // a raw HashMap, which is assigned here without a type check.
        formats = src.readHashMap(Statistics.class.getClassLoader());
        mainFormats = src.readHashMap(Statistics.class.getClassLoader());
    }
}
