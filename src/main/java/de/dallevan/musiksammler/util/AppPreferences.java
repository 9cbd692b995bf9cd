/*
 * Reads and writes the app's settings in the default SharedPreferences of the MusikSammler
 * instance. It keeps four format-filter flags and an integer sort order, separately for the
 * collection and the shopping list, plus the jukebox amount, format and sampler flag, and a flag
 * recorded after a database upgrade. Each setter writes with commit(), which writes synchronously
 * and returns whether it succeeded. Each getter supplies its own default when the key was never
 * written. getFormatCategory stores nothing; it maps a free-text format to one of the four
 * category names the filters stand for.
 */
package de.dallevan.musiksammler.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dallevan.musiksammler.MusikSammler;

import java.util.Locale;

/**
 * Helper class for the app's shared preferences.
 */
public final class AppPreferences {

	/**
	 * values needs at least four entries, in the order Vinyl, CD, DVD, other; a shorter array
	 * throws ArrayIndexOutOfBoundsException while the edit is being built, so commit is never
	 * reached and nothing is saved.
	 */
	public static boolean setCollectionFilters(final boolean[] values) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance())
				.edit()
				.putBoolean("filterVinyl", values[0])
				.putBoolean("filterCd", values[1])
				.putBoolean("filterDvd", values[2])
				.putBoolean("filterOther", values[3])
				.commit();
	}


	/**
	 * Always returns a new four-element array; a flag that was never saved reads as false, so with
	 * nothing stored every format is off.
	 */
	public static boolean[] getCollectionFilters() {
		final boolean[] values = new boolean[4];
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());


		values[0] = settings.getBoolean("filterVinyl", false);
		values[1] = settings.getBoolean("filterCd", false);
		values[2] = settings.getBoolean("filterDvd", false);
		values[3] = settings.getBoolean("filterOther", false);

		return values;
	}

	public static boolean setCollectionOrder(final int value) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).edit().putInt("orderCollectionBy", value).commit();
	}

	public static int getCollectionOrder() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getInt("orderCollectionBy", 0);
	}

	public static boolean setShoppingListFilters(final boolean[] values) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance())
				.edit()
				.putBoolean("shoppingListFilterVinyl", values[0])
				.putBoolean("shoppingListFilterCd", values[1])
				.putBoolean("shoppingListFilterDvd", values[2])
				.putBoolean("shoppingListFilterOther", values[3])
				.commit();
	}

	/**
	 * Same index layout as the collection flags but under separate keys; ShoppingListDatabase adds
	 * one format name for each true entry, so all false means its search adds no format condition.
	 */
	public static boolean[] getShoppingListFilters() {
		final boolean[] values = new boolean[4];
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance());

		values[0] = settings.getBoolean("shoppingListFilterVinyl", false);
		values[1] = settings.getBoolean("shoppingListFilterCd", false);
		values[2] = settings.getBoolean("shoppingListFilterDvd", false);
		values[3] = settings.getBoolean("shoppingListFilterOther", false);

		return values;
	}

	public static boolean setShoppingListOrder(final int value) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).edit().putInt("orderShoppingListBy", value).commit();
	}

	/**
	 * Default 0; ShoppingListDatabase sorts by release year ascending for 1, descending for 2 and
	 * by artist name for any other value.
	 */
	public static int getShoppingListOrder() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getInt("orderShoppingListBy", 0);
	}

	/**
	 * format must not be null because replaceAll is called on it; every "Video" in it is stored as
	 * "DVD".
	 */
	public static boolean setJukeboxSettings(final String amount, final String format, final boolean inclSampler) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance())
				.edit()
				.putString("jukeboxAmount", amount)
				.putString("jukeboxFormat", format.replaceAll("Video", "DVD"))
				.putBoolean("jukeboxInclSampler", inclSampler)
				.commit();
	}

	public static String getJukeboxAmount() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getString("jukeboxAmount", "10");
	}

	/**
	 * Returns null when no format was ever saved, so callers must handle a missing jukebox format.
	 */
	public static String getJukeboxFormat() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getString("jukeboxFormat", null);
	}

	public static boolean isJukeboxInclSampler() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getBoolean("jukeboxInclSampler", false);
	}

	/**
	 * Returns the category of the given format.
	 *
	 * @param format format
	 * @return category
	 */
	public static String getFormatCategory(final String format) {
		if (StringUtils.isNotBlank(format)) {
			// Only the part before the first '+' counts, then every number followed by '-' is
			// dropped and the rest is lower-cased; for example "2-LP+DVD" becomes "2-LP", then
			// "LP", then "lp".
			final String formatFixed = format.replaceAll("\\+.*", "").replaceAll("[0-9]+\\-", "").trim().toLowerCase(Locale.US);

			// assign category
			if ((formatFixed.contains("dualdisc") || formatFixed.contains("cd")) && !formatFixed.contains("vcd") && !formatFixed.contains("video")) {
				return "CD";
			} else {
				if (formatFixed.contains("dvd") || formatFixed.contains("blu-ray")) {
					return "DVD";
				} else {
					// A double quote in the text, as in a size given in inches, is enough to count
					// as Vinyl; "2-LP+DVD" reaches this test as "lp" and returns Vinyl.
					if (formatFixed.contains("lp") ||
							formatFixed.contains("pic") ||
							formatFixed.contains("\"") ||
							formatFixed.contains("flexidisk")) {
						return "Vinyl";
					}
				}
			}
		}

		// Reached for blank input and for any text that matched none of the three tests, for
		// example "vcd".
		return "Sonstige"; // default format category for all releases
	}

	public static boolean setUpdatedAfterDbUpgrade(final boolean value) {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).edit()
				.putBoolean("updatedAfterDbUpgrade", value)
				.commit();
	}

	public static boolean isUpdatedAfterDbUpgrade() {
		return PreferenceManager.getDefaultSharedPreferences(MusikSammler.getInstance()).getBoolean("updatedAfterDbUpgrade", false);
	}
}
