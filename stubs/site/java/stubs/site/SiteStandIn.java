// Stand-in for the website (www.musik-sammler.de, updates.example, cdn.records-app.example) used by tests and StartApp; start: stubs.site.SiteStandIn.start().
package stubs.site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.site.Data.Channel;
import stubs.site.Data.Owned;
import stubs.site.Data.Release;
import stubs.site.Data.User;

/**
 * HTTPS on 127.0.0.1:443 for SITE and updates.example (told apart by the Host header), HTTP on 127.0.0.1:80 for
 * cdn.records-app.example. The JVM reaches it through -Djdk.net.hosts.file=stubs/site/hosts and
 * -Djavax.net.ssl.trustStore=target/site-truststore.jks; no app code names it.
 *
 * <p>Key and trust store, made by the build under target/ (these exact commands were tested with JDK 17 keytool; the
 * key store is PKCS12, the JDK default, and the trust store JKS, so it loads without javax.net.ssl.trustStorePassword;
 * genkeypair fails if the key store already holds the alias, so make them only when missing):
 * <pre>
 * keytool -genkeypair -keystore target/site-keystore.jks -storepass changeit -keypass changeit -alias site
 *         -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.musik-sammler.de, O=Stand-in"
 *         -ext "SAN=dns:www.musik-sammler.de,dns:updates.example"
 * keytool -exportcert -keystore target/site-keystore.jks -storepass changeit -alias site -file target/site.cer
 * keytool -importcert -noprompt -storetype JKS -keystore target/site-truststore.jks -storepass changeit -alias site
 *         -file target/site.cer
 * </pre>
 *
 * <p>Properties: site.keystore (default target/site-keystore.jks, password changeit), site.data (default
 * stubs/site/site-data.txt). Test hooks, put into
 * System.getProperties() because Robolectric loads this class once per sandbox: "site.standin.reset" (Runnable: back to
 * the data file), "site.standin.apply" (Consumer&lt;String&gt;: apply one data-file line, e.g. an unread message),
 * "site.standin.dump" (Supplier&lt;String&gt;: the accounts' state as data-file lines).
 */
public final class SiteStandIn {

    static final String SITE = "https://www.musik-sammler.de";
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ARTIST = Pattern.compile("/artist/([^/]+)(?:/all)?/?");
    private static final Pattern ALBUM = Pattern.compile("/album/(\\d+)/?");
    private static final Pattern RELEASE = Pattern.compile("/release/(\\d+)/?");
    private static final Pattern ACTION = Pattern.compile("/release/(\\d+)/(add-to-collection|update-purchase-data"
            + "|remove-from-collection|add-to-buylist|remove-from-buylist)/?");
    private static final Pattern BUYLIST = Pattern.compile("/buylist/([^/]+)(?:/page-(\\d+))?/?");
    private static final Pattern BUYLIST_DELETE = Pattern.compile("/buylist/([^/]+)/delete/(\\d+)/?");
    private static final Pattern RENT = Pattern.compile("/rentallist/(add|remove)/(\\d+)/?");
    private static final Pattern COVER = Pattern.compile("/cover/(release|album)/(\\d+)(?:_\\d+)?(?:_75|_300|_t)?\\.jpg");
    private static final Pattern ARTIST_IMAGE = Pattern.compile("/gfx/artist/([a-z0-9-]+)(?:_75|_300)?\\.jpg");
    private static final Pattern FLAG_PNG = Pattern.compile("/gfx/countrys/([^/]+)\\.png");
    private static final Pattern FLAG_SVG = Pattern.compile("/flags/4x3/([a-z]+)\\.svg");
    private static final Pattern DATE_ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    private static final Pattern DATE_DE = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4}");

    private static Path dataFile;
    private static Data data;

    private SiteStandIn() {
    }

    /** Starts both listeners, once per JVM whatever the class loader. */
    public static void start() {
        Properties props = System.getProperties();
        // a string literal is the same object in every class loader: a JVM-wide lock nobody else takes
        synchronized ("stubs.site.SiteStandIn.start") {
            if (props.getProperty("site.standin") != null) {
                return;
            }
            dataFile = Paths.get(System.getProperty("site.data", "stubs/site/site-data.txt"));
            reset();
            Exception[] failure = new Exception[1];
            // the JDK server threads inherit daemon status from the thread that starts them
            Thread starter = new Thread(() -> {
                try {
                    listen();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }, "site-standin-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            if (failure[0] != null) {
                throw new IllegalStateException("site stand-in could not start: " + failure[0], failure[0]);
            }
            props.put("site.standin.reset", (Runnable) SiteStandIn::reset);
            props.put("site.standin.apply", (Consumer<String>) line -> {
                synchronized (LOCK) {
                    data.apply(line);
                }
            });
            props.put("site.standin.dump", (Supplier<String>) () -> {
                synchronized (LOCK) {
                    return data.dump();
                }
            });
            props.setProperty("site.standin", "https://127.0.0.1:443 http://127.0.0.1:80");
        }
    }

    /** All state back to the data file: catalogue, accounts, sessions. */
    static void reset() {
        try {
            Data fresh = Data.load(dataFile);
            synchronized (LOCK) {
                data = fresh;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void listen() throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("site.keystore", "target/site-keystore.jks")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "site-standin");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> serve(ex, true));
        https.setExecutor(pool);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        http.createContext("/", ex -> serve(ex, false));
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    // --- dispatch -------------------------------------------------------------------------------

    private static void serve(HttpExchange ex, boolean tls) {
        Reply r;
        Req q = null;
        try {
            q = new Req(ex);
            synchronized (LOCK) {
                r = !tls ? cdn(q) : q.host.equals("updates.example") ? updates(q) : site(q);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            Headers h = ex.getResponseHeaders();
            if (r.type != null) {
                h.set("Content-Type", r.type);
            }
            if (r.location != null) {
                h.set("Location", r.location);
            }
            if (r.cookie != null) {
                h.add("Set-Cookie", r.cookie);
            }
            byte[] body = r.body;
            String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (body.length > 0 && data.encoding.equals("deflate") && accepted != null && accepted.contains("deflate")) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(packed)) {
                    out.write(body);
                }
                body = packed.toByteArray();
                h.set("Content-Encoding", "deflate");
            }
            ex.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** cdn.records-app.example: flag PNGs by country code or lower-cased country name. */
    private static Reply cdn(Req q) {
        Matcher m = FLAG_PNG.matcher(q.path);
        if (m.matches()) {
            String x = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            Set<String> known = countryCodes(data);
            data.releases.values().forEach(r -> known.add(r.country.toLowerCase(Locale.ROOT)));
            if (known.contains(x)) {
                return new Reply(200, "image/png", Assets.image("flag:" + x, "png"));
            }
        }
        return Reply.notFound();
    }

    /** updates.example: the channel feeds and the APK files. */
    private static Reply updates(Req q) {
        for (Channel c : data.channels.values()) {
            if (q.path.equals(c.name.equals("stable") ? "/app.json" : "/" + c.name + "-app.json")) {
                return new Reply(200, "application/json; charset=utf-8", Assets.feed(c).getBytes(StandardCharsets.US_ASCII));
            }
            if (q.path.equals("/" + Assets.apkName(c))) {
                return new Reply(200, "application/vnd.android.package-archive", Assets.apk(c));
            }
        }
        return Reply.notFound();
    }

    private static Reply site(Req q) {
        Data d = data;
        String p = q.path;
        Matcher m;
        // static files and load_pictures.php: no session
        if ((m = COVER.matcher(p)).matches()) {
            int id = Integer.parseInt(m.group(2));
            boolean known = m.group(1).equals("release") ? d.releases.containsKey(id) : d.albums.containsKey(id);
            return known ? new Reply(200, "image/jpeg", Assets.image(p.replaceAll("(_75|_300|_t)\\.jpg$", ".jpg"), "jpg"))
                    : Reply.notFound();
        }
        if ((m = ARTIST_IMAGE.matcher(p)).matches()) {
            return d.artists.containsKey(m.group(1))
                    ? new Reply(200, "image/jpeg", Assets.image("/gfx/artist/" + m.group(1) + ".jpg", "jpg")) : Reply.notFound();
        }
        if ((m = FLAG_PNG.matcher(p)).matches()) {
            return countryCodes(d).contains(m.group(1))
                    ? new Reply(200, "image/png", Assets.image("flag:" + m.group(1), "png")) : Reply.notFound();
        }
        if ((m = FLAG_SVG.matcher(p)).matches()) {
            return countryCodes(d).contains(m.group(1)) ? Reply.text(200, "image/svg+xml; charset=utf-8", Assets.svg(m.group(1)))
                    : Reply.notFound();
        }
        if (p.equals("/load_pictures.php")) {
            String mid = q.param("mid");
            Release r = mid.matches("\\d+") ? d.releases.get(Integer.parseInt(mid)) : null;
            return Reply.text(200, "application/json; charset=utf-8", Assets.pictures(r));
        }
        // pages: a session is started by the sign-in and the export page only, since the app takes
        // any stored cookie for a signed-in account
        String sid = q.sid;
        String cookie = null;
        if ((sid == null || !d.sessions.containsKey(sid)) && (q.post && p.equals("/login/") || p.equals("/export/"))) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            StringBuilder b = new StringBuilder();
            for (byte x : bytes) {
                b.append(String.format("%02x", x));
            }
            sid = b.toString();
            d.sessions.put(sid, "");
            cookie = "PHPSESSID=" + sid + "; Path=/; Max-Age=2592000";
        }
        Reply r = page(q, d, sid);
        r.cookie = cookie;
        return r;
    }

    private static Reply page(Req q, Data d, String sid) {
        User u = d.users.get(d.sessions.get(sid));
        Pages pages = new Pages(d, u);
        String p = q.path;
        Matcher m;
        if (p.equals("/")) {
            if (u != null && !u.policyConfirmed) {
                return Reply.redirect(SITE + "/datenschutz/");
            }
            if (u != null && q.param("do").equals("msg")) {
                u.messages.forEach(x -> x.read = true);
                return Reply.html(pages.messages());
            }
            return Reply.html(pages.start());
        }
        if (p.equals("/login/")) {
            if (q.post) {
                User who = d.users.get(Data.key(q.value("login")));
                if (who != null && who.password.equals(q.value("password"))) {
                    d.sessions.put(sid, Data.key(who.login));
                    String to = q.value("requesturi");
                    return Reply.redirect(SITE + (to.startsWith("/") ? to : "/"));
                }
                d.sessions.put(sid, "");
                return Reply.html(new Pages(d, null).simple("Anmeldung", "Benutzername oder Passwort falsch."));
            }
            return Reply.html(pages.simple("Anmeldung", u == null ? "Bitte melde dich an." : "Du bist angemeldet."));
        }
        if (p.equals("/datenschutz/")) {
            if (q.post && u != null) {
                u.policyConfirmed = true;
                return Reply.redirect(SITE + "/");
            }
            return Reply.html(pages.policy());
        }
        if (p.equals("/search") || p.startsWith("/search/")) {
            String raw = p.length() > 8 ? p.substring(8) : "";
            return Reply.html(pages.search(URLDecoder.decode(raw, StandardCharsets.UTF_8)));
        }
        if ((m = ARTIST.matcher(p)).matches()) {
            String slug = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            return slug.equals(Data.VA_ID) || d.artists.containsKey(slug) ? Reply.html(pages.artist(slug)) : Reply.notFound();
        }
        if ((m = ALBUM.matcher(p)).matches()) {
            Data.Album al = d.albums.get(Integer.parseInt(m.group(1)));
            return al != null ? Reply.html(pages.album(al)) : Reply.notFound();
        }
        if ((m = RELEASE.matcher(p)).matches()) {
            Release r = d.releases.get(Integer.parseInt(m.group(1)));
            return r != null ? Reply.html(pages.release(r)) : Reply.notFound();
        }
        if ((m = ACTION.matcher(p)).matches()) {
            Release r = d.releases.get(Integer.parseInt(m.group(1)));
            if (r == null) {
                return Reply.notFound();
            }
            if (u != null) {
                releaseAction(q, d, u, r, m.group(2));
            }
            return Reply.redirect(SITE + "/release/" + r.id + "/");
        }
        if ((m = BUYLIST_DELETE.matcher(p)).matches()) {
            User owner = d.bySlug(m.group(1));
            if (owner == null) {
                return Reply.notFound();
            }
            int blid = Integer.parseInt(m.group(2));
            if (owner == u) {
                u.buylist.removeIf(w -> w[0] == blid);
            }
            return Reply.redirect(SITE + "/buylist/" + owner.slug() + "/");
        }
        if ((m = BUYLIST.matcher(p)).matches()) {
            User owner = d.bySlug(m.group(1));
            int page = m.group(2) == null ? 1 : Math.max(1, Integer.parseInt(m.group(2)));
            return owner != null ? Reply.html(pages.buylist(owner, page)) : Reply.notFound();
        }
        if (p.equals("/rentallist/") || p.equals("/rentallist")) {
            return Reply.html(pages.rentals());
        }
        if ((m = RENT.matcher(p)).matches()) {
            int id = Integer.parseInt(m.group(2));
            if (u != null && m.group(1).equals("remove")) {
                u.rentals.remove(id);
            } else if (u != null && u.collection.containsKey(id) && !q.value("rentName").isBlank()) {
                u.rentals.put(id, q.value("rentName").trim());
            }
            return Reply.redirect(SITE + "/rentallist/");
        }
        if (p.equals("/export/") || p.equals("/export")) {
            return Reply.html(pages.export());
        }
        if (p.equals("/export/download/collection/") || p.equals("/export/download/collection")) {
            if (u == null) {
                return new Reply(403, null, new byte[0]);
            }
            return Reply.text(200, "text/csv; charset=utf-8", Assets.csv(d, u));
        }
        return Reply.notFound();
    }

    /** The release actions of E-site.md section 6, for a signed-in account. */
    private static void releaseAction(Req q, Data d, User u, Release r, String action) {
        switch (action) {
            case "add-to-collection":
                if (q.post && q.form.containsKey("formSubmit")) {
                    u.collection.put(r.id, purchase(q));
                } else {
                    u.collection.putIfAbsent(r.id, new Owned());
                }
                break;
            case "update-purchase-data":
                if (q.form.containsKey("formSubmit") && u.collection.containsKey(r.id)) {
                    u.collection.put(r.id, purchase(q));
                }
                break;
            case "remove-from-collection":
                u.collection.remove(r.id);
                u.rentals.remove(r.id);
                break;
            case "add-to-buylist":
                if (u.wish(r.id) == null) {
                    u.buylist.add(new int[] {d.nextBlid++, r.id});
                }
                break;
            default: // remove-from-buylist
                u.buylist.removeIf(w -> w[1] == r.id);
        }
    }

    /** The purchase form: price "12,50", purchaseDate yyyy-mm-dd, import/firstPress last value wins. */
    private static Owned purchase(Req q) {
        Owned o = new Owned();
        String price = q.value("price").replace(',', '.').trim();
        try {
            o.price = price.isEmpty() ? "" : new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            o.price = "";
        }
        String date = q.value("purchaseDate").trim();
        Matcher m = DATE_ISO.matcher(date);
        o.date = m.matches() ? m.group(3) + "." + m.group(2) + "." + m.group(1) : DATE_DE.matcher(date).matches() ? date : "";
        o.seller = q.value("seller");
        o.comment = q.value("comment");
        o.condMedia = q.value("conditionMedia");
        o.condCover = q.value("conditionCover");
        o.collNo = q.value("collectionNumber");
        o.imported = q.value("import").equals("1");
        o.firstPress = q.value("firstPress").equals("1");
        return o;
    }

    private static Set<String> countryCodes(Data d) {
        Set<String> codes = new HashSet<>();
        d.releases.values().forEach(r -> codes.add(r.cc));
        d.artists.values().forEach(a -> codes.add(a.cc));
        codes.remove("");
        return codes;
    }

    // --- plumbing -------------------------------------------------------------------------------

    private static final class Req {
        final String method, host, path;
        final boolean post;
        final Map<String, List<String>> params = new HashMap<>(), form = new HashMap<>();
        String sid;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            post = method.equalsIgnoreCase("POST");
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()).replaceAll("/{2,}", "/");
            parse(uri.getRawQuery(), params);
            if (post) {
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            }
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String c : header.split("[;,]")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("PHPSESSID")) {
                        sid = kv[1].trim().replace("\"", "");
                    }
                }
            }
        }

        private static void parse(String s, Map<String, List<String>> into) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    into.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        /** Last value of a form field, "" if absent. */
        String value(String name) {
            List<String> v = form.get(name);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location, cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String body) {
            return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return text(200, "text/html; charset=utf-8", html);
        }

        static Reply redirect(String location) {
            Reply r = new Reply(302, null, new byte[0]);
            r.location = location;
            return r;
        }

        static Reply notFound() {
            return text(404, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>404</title></head>"
                    + "<body><p>Seite nicht gefunden</p></body></html>\n");
        }
    }
}
