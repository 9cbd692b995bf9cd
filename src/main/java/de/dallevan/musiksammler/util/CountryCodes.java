/*
 * Holds a fixed table from German country names to short lowercase codes, and turns German
 * release-description words into English for users whose language is not German. The table is
 * filled once by a static initializer when the class loads and, being private, can be read only
 * inside this class. toEnglish does not touch the table: it leaves text unchanged for blank input
 * or a German language setting, and otherwise replaces a fixed list of German terms and
 * lower-cases the result.
 */
package de.dallevan.musiksammler.util;

import de.dallevan.musiksammler.MusikSammler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CountryCodes {

	/**
	 * A plain HashMap filled only during class initialisation; a put with a key already present
	 * replaces the earlier value, and get returns null for any name not listed. Lookups are exact
	 * and case-sensitive, so a key must match in spelling, umlauts, ß and punctuation, as with
	 * "Weißrussland / Belarus", character for character.
	 */
	private static final Map<String, String> COUNTRY_CODES = new HashMap<>();

	static {
		// The unknown entry has its own code "xxx", so a lookup of "Unbekannt" returns a value,
		// whereas an unlisted name gives null.
		COUNTRY_CODES.put("Unbekannt", "xxx");
		COUNTRY_CODES.put("Puerto Rico", "pr");
		COUNTRY_CODES.put("Brunei", "bru");
		COUNTRY_CODES.put("Fidschi", "fji");
		COUNTRY_CODES.put("Papua-Neuguinea", "png");
		COUNTRY_CODES.put("Paraguay", "py");
		COUNTRY_CODES.put("Kanada", "cdn");
		COUNTRY_CODES.put("Myanmar", "mya");
		COUNTRY_CODES.put("Sudan", "sud");
		COUNTRY_CODES.put("Antigua und Barbuda", "ag");
		COUNTRY_CODES.put("Albanien", "al");
		COUNTRY_CODES.put("San Marino", "rsm");
		COUNTRY_CODES.put("Argentinien", "ra");
		COUNTRY_CODES.put("Botswana", "rb");
		COUNTRY_CODES.put("Kongo-Brazzaville", "rcb");
		COUNTRY_CODES.put("Armenien", "ar");
		COUNTRY_CODES.put("China", "rc");
		COUNTRY_CODES.put("Guinea (Republik)", "rg");
		COUNTRY_CODES.put("Chile", "rch");
		COUNTRY_CODES.put("Haiti", "rh");
		COUNTRY_CODES.put("Indonesien", "ri");
		COUNTRY_CODES.put("Aserbaidschan", "az");
		COUNTRY_CODES.put("Guinea-Bissau", "gnb");
		COUNTRY_CODES.put("Libanon", "rl");
		COUNTRY_CODES.put("Madagaskar", "rm");
		COUNTRY_CODES.put("Niger", "rn");
		COUNTRY_CODES.put("Usbekistan", "uzb");
		COUNTRY_CODES.put("Rumänien", "ro");
		COUNTRY_CODES.put("Philippinen", "rp");
		// Code lengths range from one letter, as here, to three letters, so no code can be assumed
		// to have a fixed width.
		COUNTRY_CODES.put("Österreich", "a");
		COUNTRY_CODES.put("Bangladesch", "bd");
		COUNTRY_CODES.put("Belgien", "b");
		COUNTRY_CODES.put("Irland", "irl");
		COUNTRY_CODES.put("Togo", "rt");
		COUNTRY_CODES.put("Burundi", "ru");
		COUNTRY_CODES.put("Kuba", "c");
		COUNTRY_CODES.put("Deutschland", "d");
		COUNTRY_CODES.put("Burkina Faso", "bf");
		COUNTRY_CODES.put("Bulgarien", "bg");
		COUNTRY_CODES.put("Spanien", "e");
		COUNTRY_CODES.put("Frankreich", "f");
		COUNTRY_CODES.put("Gabun", "g");
		COUNTRY_CODES.put("Ungarn", "h");
		COUNTRY_CODES.put("Irak", "irq");
		COUNTRY_CODES.put("Italien", "i");
		COUNTRY_CODES.put("Japan", "j");
		COUNTRY_CODES.put("Kambodscha", "k");
		COUNTRY_CODES.put("Luxemburg", "l");
		COUNTRY_CODES.put("Thailand", "tha");
		COUNTRY_CODES.put("Malta", "m");
		COUNTRY_CODES.put("Norwegen", "n");
		COUNTRY_CODES.put("Südafrika", "sa");
		COUNTRY_CODES.put("Barbados", "bds");
		COUNTRY_CODES.put("Brasilien", "br");
		COUNTRY_CODES.put("Portugal", "p");
		COUNTRY_CODES.put("Bahamas", "bs");
		COUNTRY_CODES.put("Schweden", "s");
		COUNTRY_CODES.put("Weißrussland / Belarus", "by");
		COUNTRY_CODES.put("Belize", "bz");
		COUNTRY_CODES.put("Slowakei", "sk");
		COUNTRY_CODES.put("Sambia", "z");
		COUNTRY_CODES.put("Senegal", "sn");
		COUNTRY_CODES.put("Somalia", "sp");
		COUNTRY_CODES.put("Kongo-Kinshasa", "cd");
		COUNTRY_CODES.put("Schweiz", "ch");
		// The key includes the parenthesised French name with the typographic apostrophe ’ rather
		// than the ASCII one, so input written with a plain apostrophe will not match it.
		COUNTRY_CODES.put("Elfenbeinküste (République de Côte d’Ivoire)", "ci");
		COUNTRY_CODES.put("Seychellen", "sy");
		COUNTRY_CODES.put("Cookinseln", "ck");
		COUNTRY_CODES.put("Kuwait", "kwt");
		COUNTRY_CODES.put("Sri Lanka", "cl");
		COUNTRY_CODES.put("Kolumbien", "co");
		COUNTRY_CODES.put("Costa Rica", "cr");
		COUNTRY_CODES.put("Kamerun", "tc");
		COUNTRY_CODES.put("Serbien", "cs");
		COUNTRY_CODES.put("Russland", "rus");
		COUNTRY_CODES.put("Kap Verde", "cv");
		COUNTRY_CODES.put("Tadschikistan", "tj");
		COUNTRY_CODES.put("Zypern (Republik)", "cy");
		COUNTRY_CODES.put("Tschechische Republik", "cz");
		COUNTRY_CODES.put("Turkmenistan", "tm");
		COUNTRY_CODES.put("Palau", "pal");
		COUNTRY_CODES.put("Tunesien", "tn");
		COUNTRY_CODES.put("Singapur", "sgp");
		COUNTRY_CODES.put("Türkei", "tr");
		COUNTRY_CODES.put("Trinidad und Tobago", "tt");
		COUNTRY_CODES.put("Dänemark", "dk");
		COUNTRY_CODES.put("Ukraine", "ua");
		COUNTRY_CODES.put("Algerien", "dz");
		COUNTRY_CODES.put("Ruanda", "rwa");
		COUNTRY_CODES.put("Ecuador", "ec");
		COUNTRY_CODES.put("Australien", "aus");
		COUNTRY_CODES.put("Palästina", "aut");
		COUNTRY_CODES.put("Jugoslawien", "yug");
		COUNTRY_CODES.put("Syrien", "syr");
		COUNTRY_CODES.put("El Salvador", "es");
		COUNTRY_CODES.put("Ägypten", "et");
		// Keys are not limited to single states: this entry, like "Unbekannt", shows that any
		// label the table should code can be listed.
		COUNTRY_CODES.put("Europäische Union", "eu");
		COUNTRY_CODES.put("Kiribati", "kir");
		COUNTRY_CODES.put("Vietnam", "vn");
		COUNTRY_CODES.put("Gambia", "wag");
		COUNTRY_CODES.put("Vanuatu", "vu");
		COUNTRY_CODES.put("Jemen", "yem");
		COUNTRY_CODES.put("Afghanistan", "afg");
		COUNTRY_CODES.put("Sierra Leone", "wal");
		COUNTRY_CODES.put("Französisch-Polynesien", "fpo");
		COUNTRY_CODES.put("Grönland", "gro");
		COUNTRY_CODES.put("Montenegro", "mne");
		COUNTRY_CODES.put("Nigeria", "wan");
		COUNTRY_CODES.put("Liechtenstein", "fl");
		COUNTRY_CODES.put("Färöer", "fr");
		COUNTRY_CODES.put("Dominica", "wd");
		COUNTRY_CODES.put("Bhutan", "bht");
		COUNTRY_CODES.put("Grenada", "wg");
		COUNTRY_CODES.put("St. Lucia", "wl");
		COUNTRY_CODES.put("Großbritannien", "gb");
		COUNTRY_CODES.put("Samoa", "ws");
		COUNTRY_CODES.put("Georgien", "ge");
		COUNTRY_CODES.put("St. Vincent", "wv");
		// The key contains the literal text "&amp;", not "&". Lookups must pass the still-escaped
		// form, or unescaped input will miss it.
		COUNTRY_CODES.put("Bosnien &amp; Herzegowina", "bih");
		COUNTRY_CODES.put("Mosambik", "moc");
		COUNTRY_CODES.put("Ghana", "gh");
		COUNTRY_CODES.put("Guatemala", "gca");
		COUNTRY_CODES.put("Äquatorialguinea", "gq");
		COUNTRY_CODES.put("Griechenland", "gr");
		COUNTRY_CODES.put("Mauretanien", "rim");
		COUNTRY_CODES.put("Namibia", "nam");
		COUNTRY_CODES.put("Hongkong", "hk");
		COUNTRY_CODES.put("Honduras", "hn");
		COUNTRY_CODES.put("Kroatien", "hr");
		COUNTRY_CODES.put("Französisch-Guayana", "gua");
		COUNTRY_CODES.put("Slowenien", "slo");
		COUNTRY_CODES.put("Venezuela", "yv");
		COUNTRY_CODES.put("Dominikanische Republik", "dom");
		COUNTRY_CODES.put("Israel", "il");
		COUNTRY_CODES.put("Iran", "ir");
		COUNTRY_CODES.put("Guyana", "guy");
		COUNTRY_CODES.put("Island", "is");
		COUNTRY_CODES.put("Suriname", "sme");
		COUNTRY_CODES.put("Kenia", "eak");
		COUNTRY_CODES.put("Tonga", "ton");
		COUNTRY_CODES.put("Jamaika", "ja");
		COUNTRY_CODES.put("Süd-Korea", "rko");
		COUNTRY_CODES.put("Uganda", "eau");
		COUNTRY_CODES.put("Vereinigte Arabische Emirate", "uae");
		COUNTRY_CODES.put("Zaire", "zr");
		COUNTRY_CODES.put("Malaysia", "mal");
		COUNTRY_CODES.put("Tansania", "eat");
		COUNTRY_CODES.put("Kosovo", "rks");
		COUNTRY_CODES.put("Simbabwe", "zw");
		COUNTRY_CODES.put("Komoren", "com");
		COUNTRY_CODES.put("USA", "usa");
		COUNTRY_CODES.put("Nord-Korea", "kp");
		COUNTRY_CODES.put("Estland", "est");
		COUNTRY_CODES.put("Kirgisistan", "ks");
		COUNTRY_CODES.put("Kasachstan", "kz");
		COUNTRY_CODES.put("Mali", "rmm");
		COUNTRY_CODES.put("Liberia", "lb");
		COUNTRY_CODES.put("Äthiopien", "eth");
		COUNTRY_CODES.put("Nepal", "nep");
		COUNTRY_CODES.put("Laos", "lao");
		COUNTRY_CODES.put("Libyen", "lar");
		COUNTRY_CODES.put("Taiwan", "tai");
		COUNTRY_CODES.put("Litauen", "lt");
		COUNTRY_CODES.put("Lettland", "lv");
		COUNTRY_CODES.put("Marokko", "ma");
		COUNTRY_CODES.put("Monaco", "mc");
		COUNTRY_CODES.put("Moldawien", "md");
		COUNTRY_CODES.put("Bolivien", "bol");
		COUNTRY_CODES.put("Mazedonien", "mk");
		COUNTRY_CODES.put("UDSSR", "uds");
		COUNTRY_CODES.put("Malediven", "mv");
		COUNTRY_CODES.put("Malawi", "mw");
		COUNTRY_CODES.put("Jordanien", "jor");
		COUNTRY_CODES.put("Tschad", "tcd");
		COUNTRY_CODES.put("Andorra", "and");
		COUNTRY_CODES.put("Uruguay", "rou");
		COUNTRY_CODES.put("Angola", "ang");
		COUNTRY_CODES.put("Indien", "ind");
		COUNTRY_CODES.put("Niederlande", "nl");
		COUNTRY_CODES.put("Mexiko", "mex");
		COUNTRY_CODES.put("Benin", "rpb");
		COUNTRY_CODES.put("Antarktis", "ant");
		COUNTRY_CODES.put("Neuseeland", "nz");
		COUNTRY_CODES.put("DDR", "ddr");
		COUNTRY_CODES.put("Saudi-Arabien", "ksa");
		COUNTRY_CODES.put("Oman", "om");
		COUNTRY_CODES.put("Tschechoslowakei", "css");
		COUNTRY_CODES.put("Nicaragua", "nic");
		COUNTRY_CODES.put("Finnland", "fin");
		COUNTRY_CODES.put("Panama", "pa");
		COUNTRY_CODES.put("Mongolei", "mgl");
		COUNTRY_CODES.put("Peru", "pe");
		COUNTRY_CODES.put("Pakistan", "pk");
		COUNTRY_CODES.put("Polen", "pl");
		COUNTRY_CODES.put("Bahrain", "brn");
	}

	/**
	 * Returns the text either unchanged or translated term by term. Only the German words listed
	 * below are translated, and other words pass through, though they are still lower-cased.
	 */
	public static String toEnglish(final String text) {
		// Null, empty and whitespace-only input are returned as given, so null stays null and
		// blank text is neither trimmed nor lower-cased.
		if(StringUtils.isBlank(text)) {
			return text;
		}

		// When the app language code is "de" in any letter case, the German text is kept exactly
		// as given, with no lower-casing.
		if("de".equalsIgnoreCase(MusikSammler.getInstance().getLanguageCode())) {
			return text;
		}

		// Each replaceAll treats its first argument as a regular expression, but none of these
		// contains a special character, so each acts as a case-sensitive substring replacement,
		// even inside longer words. Because "Blaues" is capitalised, it does not match inside
		// "Hellblaues", which has its own entry. Example: "Rotes Vinyl, 180 Gramm" becomes "red
		// Vinyl, 180 gram" after the replacements, then "red vinyl, 180 gram" after the final
		// lower-casing, which also lowers words that were never translated.
		return text
				.replaceAll("Eigenproduktion", "self-released")
				.replaceAll("Erstauflage", "first press")
				.replaceAll("Fehlpressung", "false pressing")
				.replaceAll("Nummeriert", "numbered")
				.replaceAll("Test-Pressung", "test pressing")
				.replaceAll("Pappschuber", "cardboard slipcover")
				.replaceAll("Plastikschuber", "slipcase")
				.replaceAll("Gramm", "gram")
				.replaceAll("Blaues", "blue")
				.replaceAll("Braunes", "brown")
				.replaceAll("Gelbes", "yellow")
				.replaceAll("Graues", "grey")
				.replaceAll("Grünes", "green")
				.replaceAll("Hellblaues", "light blue")
				.replaceAll("Lila", "purple")
				.replaceAll("Rosa", "rose")
				.replaceAll("Rotes", "red")
				.replaceAll("Silbernes", "silver")
				.replaceAll("Türkises", "cyan")
				.replaceAll("Violettes", "violet")
				.replaceAll("Weißes", "white")
				.toLowerCase(Locale.ENGLISH);
	}
}
