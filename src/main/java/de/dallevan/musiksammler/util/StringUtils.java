package de.dallevan.musiksammler.util;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convenience methods similar to those known from org.apache.commons.lang3.StringUtils.
 */
public final class StringUtils {

	/**
	 * Digits at the very end of the string, optionally followed by slashes.
	 */
	private static final Pattern TRAILING_ID_PATTERN = Pattern.compile("(\\d+)/*$");
	/**
	 * Greedy ".*" makes the captured group the last segment before a trailing slash.
	 */
	private static final Pattern TRAILING_SEGMENT_PATTERN = Pattern.compile(".*/(.*)/$");
	private static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");

	public static String toAbsoluteUrl(final String url) {
		// Strips an existing base prefix and one leading slash before prefixing, so both
		// "/artist/x" and an already absolute URL yield the same result. url must not be null.
		return "https://www.musik-sammler.de/" + url.replaceAll("https://www.musik-sammler.de/", "").replaceAll("^/", "");
	}

	public static String trimOrEmpty(final String string) {
		return isMeaningful(string) ? string.trim() : "";
	}

	public static boolean isBlank(final String string) {
		// Whitespace-only strings count as blank.
		return string == null || "".equalsIgnoreCase(string.trim());
	}

	public static boolean isNumeric(final String string) {
		return isNotBlank(string) && DIGITS_PATTERN.matcher(string).matches();
	}

	public static boolean hasText(final CharSequence string) {
		return string != null && isNotBlank(String.valueOf(string));
	}

	public static boolean isNotBlank(final String string) {
		return string != null && !"".equalsIgnoreCase(string.trim());
	}

	public static boolean isMeaningful(final String string) {
		// Also rejects the literal text "null", for example from serialized empty values.
		return string != null && !"null".equalsIgnoreCase(string.trim()) && !"".equalsIgnoreCase(string.trim());
	}

	/**
	 * Tries to extract an id given as trailing digits from a string like a release url ending with a number
	 *
	 * @param urlWithId a string ending with a number, optionally followed by slashes
	 * @return the id or the original string if no id could be extracted
	 */
	public static String extractTrailingId(final String urlWithId) {
		if (urlWithId == null) {
			return null;
		}

		final Matcher matcher = TRAILING_ID_PATTERN.matcher(urlWithId);
		// Example: "release/123/" yields "123". Without trailing digits the input is returned
		// unchanged.
		return matcher.find() ? matcher.group(1) : urlWithId;
	}

	/**
	 * Tries to extract the segment after "/artist/" from a string
	 *
	 * @param urlWithArtistName a url
	 * @return the artist name with a trailing "/all" and "/" removed
	 */
	public static String extractArtistName(final String urlWithArtistName) {
		if (urlWithArtistName == null) {
			return null;
		}

		// Example: ".../artist/name/all/" has the trailing slash removed first, then "/all",
		// giving "name".
		return urlWithArtistName.replace("https://www.musik-sammler.de/artist/", "").replaceAll("/artist/", "").replaceAll("/$", "").replaceAll("/all$", "");
	}

	/**
	 * Tries to extract the last segment of a string ending with a slash.
	 *
	 * @param urlWithSegments String ending with "/"
	 * @return the extracted segment or the original string if nothing could be extracted
	 */
	public static String extractTrailingSegment(final String urlWithSegments) {
		if (urlWithSegments == null) {
			return null;
		}

		final Matcher matcher = TRAILING_SEGMENT_PATTERN.matcher(urlWithSegments);
		// Example: "a/b/c/" yields "c". A string without a trailing slash is returned unchanged.
		return matcher.find() ? matcher.group(1) : urlWithSegments;
	}

	/**
	 * Returns a String where all HTML formattings such as &lt;i&gt; and &amp;auml; are converted to unicode or stripped.
	 *
	 * @param string string to strip html codes from
	 * @return String
	 */
	@SuppressWarnings("deprecation")
	public static String stripHtml(final String string) {
		// Null passes through as null, and entities such as &auml; are decoded.
		return string != null ? Html.fromHtml(string).toString() : string;
	}

	/**
	 * Converts HTML to styled text that keeps its links, for a TextView with LinkMovementMethod.
	 *
	 * @param html HTML text, may be null
	 * @return the styled text, empty for null
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence toLinkedText(final String html) {
		return html == null ? "" : Html.fromHtml(html);
	}
}
