// Stand-in for the website used by tests and StartApp: catalogue and per-account state, read from stubs/site/site-data.txt (start: SiteStandIn.start()).
package stubs.site;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Everything the stand-in knows. The record format is described at the top of site-data.txt. */
final class Data {

    static final String VA_ID = Integer.toString(Integer.MIN_VALUE);
    static final String VA_NAME = "Various Artists/Sampler";

    static final class Artist {
        String slug, name, location, cc, bio, facebook, wikipedia, homepage;
        List<String> related;
    }

    static final class Album {
        int id;
        String title, category, type, year, genre;
        List<String> artists; // slugs; empty for Various Artists
        boolean cover;
        boolean va() { return artists.isEmpty(); }
    }

    static final class Release {
        int id, albumId, pictures;
        String format, year, cc, country, label, labelId, labelCode, company, catalog, ean, origYear, runtime,
                systemInfo, genre, subtitle, info;
        List<String> attributes;
        final List<Disc> discs = new ArrayList<>();
        int trackCount() { return discs.stream().mapToInt(d -> d.tracks.size()).sum(); }
        String picture(int i) { return "/cover/release/" + id + (i == 0 ? "" : "_" + (i + 1)) + ".jpg"; }
    }

    static final class Disc {
        String name;
        final List<Track> tracks = new ArrayList<>();
    }

    static final class Track {
        String side, no, title, time, artist;
        List<String> flags;
    }

    static final class Owned {
        String price = "", date = "", seller = "", comment = "", condMedia = "", condCover = "", collNo = "";
        boolean imported, firstPress;
    }

    static final class Message {
        String from, subject, body;
        boolean read;
    }

    static final class User {
        String login, password;
        boolean policyConfirmed;
        final List<Message> messages = new ArrayList<>();
        final Map<Integer, Owned> collection = new LinkedHashMap<>();
        final List<int[]> buylist = new ArrayList<>(); // {blid, releaseId}; releaseId 0: not released yet
        final Map<Integer, String> announced = new LinkedHashMap<>(); // blid -> "Artist: Title" of those
        final Map<Integer, String> rentals = new LinkedHashMap<>();

        String slug() { return login.replaceAll("\\s", "").toLowerCase(Locale.ROOT); }
        long unread() { return messages.stream().filter(m -> !m.read).count(); }
        int[] wish(int releaseId) {
            return buylist.stream().filter(w -> w[1] == releaseId).findFirst().orElse(null);
        }
    }

    static final class Channel {
        String name, versionName, release, de, en;
        int versionCode;
        boolean force;
    }

    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<Integer, Album> albums = new LinkedHashMap<>();
    final Map<Integer, Release> releases = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>(); // key: login lower-cased
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // PHPSESSID -> login lower-cased, "" = anonymous
    int nextBlid = 1;
    String encoding = ""; // content coding the site answers with where the request accepts it
    private Disc lastDisc;

    static Data load(Path file) throws IOException {
        Data d = new Data();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            try {
                d.apply(line);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + n + ": " + e.getMessage() + ": " + line, e);
            }
        }
        return d;
    }

    /** Applies one data-file line; also the test hook "site.standin.apply". */
    void apply(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] f = line.split("\\|", -1);
        switch (f[0].trim()) {
            case "artist": {
                Artist a = new Artist();
                a.slug = f(f, 1); a.name = f(f, 2); a.location = f(f, 3); a.cc = f(f, 4).toLowerCase(Locale.ROOT);
                a.bio = f(f, 5); a.facebook = f(f, 6); a.wikipedia = f(f, 7); a.homepage = f(f, 8);
                a.related = list(f(f, 9));
                artists.put(a.slug, a);
                break;
            }
            case "album": {
                Album al = new Album();
                al.id = Integer.parseInt(f(f, 1)); al.title = f(f, 2); al.artists = list(f(f, 3));
                al.category = f(f, 4); al.type = f(f, 5); al.year = f(f, 6); al.genre = f(f, 7);
                al.cover = !"no".equals(f(f, 8));
                al.artists.forEach(this::artist);
                albums.put(al.id, al);
                break;
            }
            case "release": {
                Release r = new Release();
                r.id = Integer.parseInt(f(f, 1)); r.albumId = album(Integer.parseInt(f(f, 2))).id;
                r.format = f(f, 3); r.year = f(f, 4); r.cc = f(f, 5).toLowerCase(Locale.ROOT); r.country = f(f, 6);
                r.label = f(f, 7); r.labelId = f(f, 8); r.labelCode = f(f, 9); r.company = f(f, 10);
                r.catalog = f(f, 11); r.ean = f(f, 12); r.attributes = list(f(f, 13)); r.origYear = f(f, 14);
                r.runtime = f(f, 15); r.systemInfo = f(f, 16);
                r.genre = f(f, 17).isEmpty() ? albums.get(r.albumId).genre : f(f, 17);
                r.pictures = Math.max(1, f(f, 18).isEmpty() ? 1 : Integer.parseInt(f(f, 18)));
                r.subtitle = f(f, 19); r.info = f(f, 20);
                if (albums.containsKey(r.id)) {
                    throw new IllegalArgumentException("release ids must not be album ids");
                }
                releases.put(r.id, r);
                break;
            }
            case "disc":
                lastDisc = new Disc();
                lastDisc.name = f(f, 2);
                release(Integer.parseInt(f(f, 1))).discs.add(lastDisc);
                break;
            case "track": {
                Track t = new Track();
                t.side = f(f, 1); t.no = f(f, 2); t.title = f(f, 3); t.time = f(f, 4); t.artist = f(f, 5);
                t.flags = list(f(f, 6));
                if (!t.artist.isEmpty()) {
                    artist(t.artist);
                }
                lastDisc.tracks.add(t);
                break;
            }
            case "user": {
                User u = users.computeIfAbsent(key(f(f, 1)), k -> new User());
                u.login = f(f, 1); u.password = f(f, 2); u.policyConfirmed = yes(f(f, 3));
                break;
            }
            case "message": {
                Message m = new Message();
                m.from = f(f, 2); m.subject = f(f, 3); m.body = f(f, 4); m.read = yes(f(f, 5));
                user(f(f, 1)).messages.add(m);
                break;
            }
            case "owned": {
                Owned o = new Owned();
                o.price = f(f, 3); o.date = f(f, 4); o.seller = f(f, 5); o.comment = f(f, 6); o.condMedia = f(f, 7);
                o.condCover = f(f, 8); o.collNo = f(f, 9); o.imported = yes(f(f, 10)); o.firstPress = yes(f(f, 11));
                user(f(f, 1)).collection.put(release(Integer.parseInt(f(f, 2))).id, o);
                break;
            }
            case "wish": {
                User u = user(f(f, 1));
                int blid = Integer.parseInt(f(f, 2)), rid = "0".equals(f(f, 3)) ? 0 : release(Integer.parseInt(f(f, 3))).id;
                if (rid == 0) {
                    u.buylist.add(new int[] {blid, 0});
                    u.announced.put(blid, f(f, 4));
                } else if (u.wish(rid) == null) {
                    u.buylist.add(new int[] {blid, rid});
                }
                nextBlid = Math.max(nextBlid, blid + 1);
                break;
            }
            case "lent":
                user(f(f, 1)).rentals.put(release(Integer.parseInt(f(f, 2))).id, f(f, 3));
                break;
            case "encoding":
                encoding = f(f, 1);
                break;
            case "update": {
                Channel c = new Channel();
                c.name = f(f, 1); c.versionCode = Integer.parseInt(f(f, 2)); c.versionName = f(f, 3);
                c.release = f(f, 4); c.force = yes(f(f, 5)); c.de = f(f, 6); c.en = f(f, 7);
                channels.put(c.name, c);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record type " + f[0]);
        }
    }

    /** The accounts' state as data-file lines; the test hook "site.standin.dump". */
    String dump() {
        StringBuilder b = new StringBuilder();
        for (User u : users.values()) {
            b.append(String.join("|", "user", u.login, u.password, yn(u.policyConfirmed))).append('\n');
            for (Message m : u.messages) {
                b.append(String.join("|", "message", u.login, m.from, m.subject, m.body, yn(m.read))).append('\n');
            }
            u.collection.forEach((id, o) -> b.append(String.join("|", "owned", u.login, id.toString(), o.price,
                    o.date, o.seller, o.comment, o.condMedia, o.condCover, o.collNo, yn(o.imported),
                    yn(o.firstPress))).append('\n'));
            for (int[] w : u.buylist) {
                b.append("wish|").append(u.login).append('|').append(w[0]).append('|').append(w[1])
                        .append(w[1] == 0 ? "|" + u.announced.get(w[0]) : "").append('\n');
            }
            u.rentals.forEach((id, name) -> b.append(String.join("|", "lent", u.login, id.toString(), name))
                    .append('\n'));
        }
        return b.toString();
    }

    // --- look-ups -------------------------------------------------------------------------------

    Artist artist(String slug) {
        Artist a = artists.get(slug);
        if (a == null) {
            throw new IllegalArgumentException("unknown artist " + slug);
        }
        return a;
    }

    Album album(int id) {
        Album a = albums.get(id);
        if (a == null) {
            throw new IllegalArgumentException("unknown album " + id);
        }
        return a;
    }

    Release release(int id) {
        Release r = releases.get(id);
        if (r == null) {
            throw new IllegalArgumentException("unknown release " + id);
        }
        return r;
    }

    User user(String login) {
        User u = users.get(key(login));
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + login);
        }
        return u;
    }

    /** Owner of a buy list slug ("Test User" -> "testuser"), or null. */
    User bySlug(String slug) {
        return users.values().stream().filter(u -> u.slug().equalsIgnoreCase(slug)).findFirst().orElse(null);
    }

    List<Release> releasesOf(Album al) {
        List<Release> l = new ArrayList<>();
        releases.values().stream().filter(r -> r.albumId == al.id).forEach(l::add);
        return l;
    }

    /** Albums of an artist (slug), or all Various Artists albums for the pseudo id, by year then id. */
    List<Album> albumsOf(String slug) {
        List<Album> l = new ArrayList<>();
        albums.values().stream().filter(a -> VA_ID.equals(slug) ? a.va() : a.artists.contains(slug)).forEach(l::add);
        l.sort((x, y) -> x.year.equals(y.year) ? Integer.compare(x.id, y.id) : x.year.compareTo(y.year));
        return l;
    }

    /** Display names of the album's artists, joined " / "; Various Artists/Sampler for a sampler. */
    String artistNames(Album al) {
        if (al.va()) {
            return VA_NAME;
        }
        List<String> names = new ArrayList<>();
        al.artists.forEach(s -> names.add(artists.get(s).name));
        return String.join(" / ", names);
    }

    // --- helpers --------------------------------------------------------------------------------

    static String key(String login) {
        return login.trim().toLowerCase(Locale.ROOT);
    }

    private static String f(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static List<String> list(String s) {
        List<String> l = new ArrayList<>();
        Arrays.stream(s.split(";")).map(String::trim).filter(x -> !x.isEmpty()).forEach(l::add);
        return l;
    }

    private static boolean yes(String s) {
        return s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("true");
    }

    private static String yn(boolean b) {
        return b ? "yes" : "no";
    }
}
