// Stand-in for the website used by tests and StartApp: collection CSV, JSON, images and APK bytes (start: SiteStandIn.start()).
package stubs.site;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import stubs.site.Data.Album;
import stubs.site.Data.Channel;
import stubs.site.Data.Release;
import stubs.site.Data.User;

/** Everything that is not an HTML page. */
final class Assets {

    private static final String[] CSV_HEADER = {"Interpret", "Album-ID", "Titel", "Format", "EAN", "Label",
            "Katalog-Nr.", "Jahr", "Orig. Jahr", "Land", "Genre", "Subgenres", "Merkmale", "Infos", "Kaufpreis",
            "Kaufdatum", "Gekauft bei", "Kommentar", "Sammlungs-Nr.", "Link", "Cover", "Laufzeit", "Songs"};
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    private Assets() {
    }

    /** The account's collection as the 23-column export: all fields quoted, header first, no blank line. */
    static String csv(Data d, User u) {
        StringBuilder b = new StringBuilder();
        csvRow(b, List.of(CSV_HEADER));
        u.collection.forEach((id, o) -> {
            Release r = d.releases.get(id);
            Album al = d.albums.get(r.albumId);
            List<String> attrs = new ArrayList<>();
            if (o.firstPress) {
                attrs.add("Erstauflage");
            }
            if (o.imported) {
                attrs.add("Import");
            }
            attrs.addAll(r.attributes);
            String genre = r.genre;
            csvRow(b, List.of(d.artistNames(al), Integer.toString(al.id), al.title, r.format, r.ean, r.label, r.catalog,
                    r.year, r.origYear, r.cc.isEmpty() ? "k.A." : r.cc.toUpperCase(Locale.ROOT),
                    genre.contains(":") ? genre.substring(0, genre.indexOf(':')).trim() : genre, genre,
                    String.join(", ", attrs), r.info, o.price, o.date, o.seller, o.comment, o.collNo,
                    SiteStandIn.SITE + "/release/" + r.id + "/", SiteStandIn.SITE + "/cover/release/" + r.id + "_75.jpg",
                    r.runtime, Integer.toString(r.trackCount())));
        });
        return b.toString();
    }

    private static void csvRow(StringBuilder b, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            // opencsv's default escape character is the backslash, and a field may not span lines
            String f = fields.get(i).replace('\\', '/').replaceAll("[\\r\\n]+", " ");
            b.append(i > 0 ? "," : "").append('"').append(f.replace("\"", "\"\"")).append('"');
        }
        b.append('\n');
    }

    /** load_pictures.php: the gallery as a 0-based JSON array; [] for an unknown id. */
    static String pictures(Release r) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; r != null && i < r.pictures; i++) {
            b.append(i > 0 ? ", " : "").append("{\"index\": ").append(i).append(", \"name\": ").append(json(r.picture(i))).append('}');
        }
        return b.append(']').toString();
    }

    /** app.json / beta-app.json: a one-element array, ASCII only. */
    static String feed(Channel c) {
        return "[{\"versionCode\": " + c.versionCode + ", \"versionName\": " + json(c.versionName) + ", \"release\": "
                + json(c.release) + ", \"forceUpdate\": " + c.force + ", \"fileName\": "
                + json("https://updates.example/" + apkName(c)) + ", \"info\": [{\"de\": " + json(c.de) + ", \"en\": "
                + json(c.en) + "}]}]\n";
    }

    static String apkName(Channel c) {
        return "MusikSammler-" + c.versionName + ".apk";
    }

    /** Any bytes will do: the app only stores the download. */
    static byte[] apk(Channel c) {
        return ("Stand-in APK " + c.versionName + " (" + c.versionCode + ")\n").getBytes(StandardCharsets.US_ASCII);
    }

    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20 || ch > 0x7e) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /** A small solid JPEG or PNG whose colour comes from key; the same key always gives the same bytes. */
    static byte[] image(String key, String type) {
        return IMAGES.computeIfAbsent(type + ":" + key, k -> {
            int h = key.hashCode();
            BufferedImage img = new BufferedImage(16, type.equals("png") ? 12 : 16, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color((h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff).getRGB();
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, type, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    /** A 4x3 flag: three stripes coloured from the code. */
    static String svg(String cc) {
        int h = cc.hashCode();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"640\" height=\"480\" "
                + "viewBox=\"0 0 640 480\">\n" + String.format("<rect width=\"640\" height=\"160\" fill=\"#%06x\"/>\n", h & 0xffffff)
                + String.format("<rect y=\"160\" width=\"640\" height=\"160\" fill=\"#%06x\"/>\n", (h >> 4) & 0xffffff)
                + String.format("<rect y=\"320\" width=\"640\" height=\"160\" fill=\"#%06x\"/>\n", (h >> 8) & 0xffffff)
                + "</svg>\n";
    }
}
