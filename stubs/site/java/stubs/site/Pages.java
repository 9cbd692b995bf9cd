// Stand-in for the website used by tests and StartApp: renders the site's HTML pages from state (start: SiteStandIn.start()).
package stubs.site;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.site.Data.Album;
import stubs.site.Data.Artist;
import stubs.site.Data.Disc;
import stubs.site.Data.Owned;
import stubs.site.Data.Release;
import stubs.site.Data.Track;
import stubs.site.Data.User;

/**
 * HTML in the structure the app's Jericho parsers walk (shared/gaps/E-site.md). The shared layout has no h1, table,
 * small, colspan, callout, coll-row or discography class, and no span holding an i.
 */
final class Pages {

    static final int PAGE_SIZE = 3;
    private static final String SITE = SiteStandIn.SITE;
    private static final String[] EXPORT_FIELDS = {"media_ean", "media_label", "media_catalog", "media_year",
            "media_oyear", "media_country", "main_genre", "sub_genres", "media_attributes", "media_info", "buy_price",
            "buy_date", "buy_place", "buy_comment", "collection_nr", "media_link", "cover_link", "runtime", "media_songs"};
    private static final String[] CONDITIONS = {"k.A.", "M", "NM", "VG+", "VG", "G+", "G", "F", "P"};

    private final Data d;
    private final User u; // the viewer, null when signed out

    Pages(Data d, User u) {
        this.d = d;
        this.u = u;
    }

    // --- layout ---------------------------------------------------------------------------------

    String layout(String title, String head, String main) {
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html>\n<html lang=\"de\">\n<head>\n<meta charset=\"utf-8\">\n<title>").append(esc(title))
                .append(" | Sammlung</title>\n").append(head).append("</head>\n<body>\n<header class=\"top-bar\">\n")
                .append("<div class=\"top-bar-left\"><a href=\"/\">Sammlung</a> <a href=\"/search/\">Suche</a></div>\n")
                .append("<div class=\"top-bar-right\">\n");
        if (u == null) {
            b.append("<form id=\"login\" method=\"post\" action=\"/login/\">")
                    .append("<input type=\"text\" name=\"login\" placeholder=\"Benutzername\">")
                    .append("<input type=\"password\" name=\"password\" placeholder=\"Passwort\">")
                    .append("<input type=\"hidden\" name=\"requesturi\" value=\"/\">")
                    .append("<input type=\"hidden\" name=\"ts\" value=\"\">")
                    .append("<button type=\"submit\">Anmelden</button></form>\n");
        } else {
            long unread = u.unread();
            b.append("<a href=\"/?do=msg\" title=\"Nachrichten\"><span class=\"notifyIcon\">\u2709");
            if (unread > 0) {
                b.append("<span class=\"numberAlert\">").append(unread).append("</span>");
            }
            b.append("</span></a>\n<a href=\"/buylist/").append(attr(u.slug())).append("\">Einkaufsliste</a>\n")
                    .append("<a href=\"/rentallist/\">Verliehen</a>\n<a href=\"/export/\">Export</a>\n")
                    .append("Angemeldet als ").append(esc(u.login)).append('\n');
        }
        b.append("</div>\n</header>\n<main>\n").append(main).append("</main>\n")
                .append("<footer><p>Stand-in</p></footer>\n</body>\n</html>\n");
        return b.toString();
    }

    String simple(String title, String text) {
        return layout(title, "", "<h2>" + esc(title) + "</h2>\n<p>" + esc(text) + "</p>\n");
    }

    String start() {
        StringBuilder b = new StringBuilder("<h2>Willkommen</h2>\n");
        if (u == null) {
            b.append("<p>Bitte melde dich an.</p>\n");
        } else {
            b.append("<p>Hallo ").append(esc(u.login)).append(", du hast ").append(u.unread())
                    .append(" ungelesene Nachrichten und ").append(u.collection.size())
                    .append(" Tontr\u00e4ger in deiner Sammlung.</p>\n");
        }
        return layout("Startseite", "", b.toString());
    }

    String messages() {
        StringBuilder b = new StringBuilder("<h2>Nachrichten</h2>\n<ul class=\"messages\">\n");
        for (Data.Message m : u.messages) {
            b.append("<li><strong>").append(esc(m.subject)).append("</strong> von ").append(esc(m.from))
                    .append(": ").append(esc(m.body)).append("</li>\n");
        }
        return layout("Nachrichten", "", b.append("</ul>\n").toString());
    }

    String policy() {
        StringBuilder b = new StringBuilder("<h2>Datenschutzerkl\u00e4rung</h2>\n<p>Wir speichern nur, was f\u00fcr "
                + "deine Sammlung n\u00f6tig ist.</p>\n");
        if (u != null && !u.policyConfirmed) {
            b.append("<form method=\"post\" action=\"/datenschutz/\"><button type=\"submit\" name=\"confirm\" "
                    + "value=\"1\">Zustimmen</button></form>\n");
        }
        return layout("Datenschutz", "", b.toString());
    }

    String export() {
        if (u == null) {
            return simple("Export", "Bitte melde dich an, um deine Sammlung zu exportieren.");
        }
        StringBuilder b = new StringBuilder("<h2>Export</h2>\n<form method=\"post\" action=\"/export/download/collection/\">\n");
        for (String c : EXPORT_FIELDS) {
            b.append("<label><input type=\"checkbox\" name=\"export[").append(c).append("]\" value=\"1\" checked> ")
                    .append(c).append("</label>\n");
        }
        b.append("<input type=\"hidden\" name=\"type\" value=\"csv\"><button type=\"submit\">CSV</button>\n</form>\n");
        return layout("Export", "", b.toString());
    }

    // --- search ---------------------------------------------------------------------------------

    String search(String q) {
        StringBuilder b = new StringBuilder("<h2>Suche: ").append(esc(q)).append("</h2>\n");
        String n = q.trim().toLowerCase(Locale.ROOT);
        if (!n.isEmpty()) {
            List<Release> hits = new ArrayList<>();
            for (Artist a : d.artists.values()) {
                if (a.name.toLowerCase(Locale.ROOT).contains(n)) {
                    b.append("<div class=\"grid-x grid-padding-x coll-row\">\n<div class=\"cell small-3\"><a href=\"/artist/")
                            .append(a.slug).append("/\"><img src=\"/gfx/artist/").append(a.slug)
                            .append("_75.jpg\" alt=\"\"></a> <span class=\"primary label\">Interpret</span></div>\n")
                            .append("<div class=\"cell small-9\"><a href=\"/artist/").append(a.slug).append("/\">")
                            .append(esc(a.name)).append("</a></div>\n</div>\n");
                }
            }
            for (Album al : d.albums.values()) {
                String t = d.artistNames(al) + " - " + al.title;
                if (t.toLowerCase(Locale.ROOT).contains(n)) {
                    b.append("<div class=\"grid-x grid-padding-x coll-row\">\n<div class=\"cell small-3\"><a href=\"/album/")
                            .append(al.id).append("/\"><img src=\"/cover/album/").append(al.id)
                            .append("_75.jpg\" alt=\"\"></a> <span class=\"secondary label\">Album</span></div>\n")
                            .append("<div class=\"cell small-9\">").append(esc(t)).append("</div>\n</div>\n");
                    hits.addAll(d.releasesOf(al));
                }
            }
            for (Release r : d.releases.values()) {
                if (!hits.contains(r) && (r.ean.contains(n) || r.catalog.toLowerCase(Locale.ROOT).contains(n))) {
                    hits.add(r);
                }
            }
            for (Release r : hits) {
                Album al = d.albums.get(r.albumId);
                b.append("<div class=\"grid-x grid-padding-x coll-row\">\n<div class=\"cell small-5 medium-3 large-2\">")
                        .append("<a href=\"/release/").append(r.id).append("/\"><img src=\"/cover/release/").append(r.id)
                        .append("_75.jpg\" alt=\"\"></a> <span class=\"success label\">Tontr\u00e4ger</span></div>\n")
                        .append("<div class=\"cell small-7 small-offset-0 medium-9 medium-offset-0 large-5 large-offset-0\">")
                        .append("<a href=\"/release/").append(r.id).append("/\">").append(esc(d.artistNames(al)))
                        .append(" - ").append(esc(al.title)).append("</a></div>\n")
                        .append("<div class=\"cell small-7 small-offset-5 medium-7 medium-offset-0 large-3 large-offset-0\">")
                        .append("EAN: ").append(esc(ka(r.ean))).append(", Kat.-Nr.: ").append(esc(ka(r.catalog))).append("</div>\n")
                        .append("<div class=\"cell small-7 small-offset-5 medium-2 medium-offset-0 large-2 large-offset-0\">")
                        .append("Jahr: ").append(esc(ka(r.year))).append(" Land: ")
                        .append(r.cc.isEmpty() ? "k.A." : r.cc.toUpperCase(Locale.ROOT)).append("</div>\n")
                        .append("<div class=\"cell small-10 small-offset-2 medium-9 medium-offset-3 large-10 large-offset-2\">")
                        .append("<span>").append(esc(r.format)).append("</span>");
                for (String a : r.attributes) {
                    b.append(" <span>").append(esc(a)).append("</span>");
                }
                b.append("</div>\n</div>\n");
            }
        }
        return layout("Suche", "", b.toString());
    }

    // --- artist ---------------------------------------------------------------------------------

    /** The artist page; slug is a known artist or the Various Artists pseudo id. */
    String artist(String slug) {
        boolean va = Data.VA_ID.equals(slug);
        Artist a = va ? null : d.artists.get(slug);
        String name = va ? Data.VA_NAME : a.name;
        List<Album> albums = d.albumsOf(slug);
        int releases = albums.stream().mapToInt(al -> d.releasesOf(al).size()).sum();
        StringBuilder b = new StringBuilder("<h1 itemprop=\"name\">").append(esc(name)).append("</h1>\n")
                .append("<table class=\"artist-info\"><tbody>\n");
        if (!va) {
            b.append("<tr><th>Herkunft</th><td><span class=\"flag-icon flag-icon-").append(a.cc).append("\" title=\"")
                    .append(attr(a.location)).append("\"></span> ").append(esc(a.location)).append("</td></tr>\n");
        }
        b.append("<tr><th>Alben</th><td>").append(albums.size()).append("</td></tr>\n")
                .append("<tr><th>Tontr\u00e4ger</th><td>").append(releases).append("</td></tr>\n</tbody></table>\n");
        if (!va) {
            b.append("<div class=\"bio\"><div id=\"biography\"><b>").append(esc(a.bio)).append("</b></div></div>\n")
                    .append("<div class=\"links-group\">");
            link(b, a.facebook, "Facebook");
            link(b, a.wikipedia, "Wikipedia");
            link(b, a.homepage, "Offizielle Homepage");
            for (String r : a.related) {
                b.append("<a href=\"").append(attr(r)).append("\" rel=\"nofollow noopener noreferrer\">")
                        .append(esc(r)).append("</a> ");
            }
            b.append("</div>\n");
        }
        Map<String, List<Album>> byCategory = new LinkedHashMap<>();
        albums.forEach(al -> byCategory.computeIfAbsent(va ? "Sampler" : al.category, k -> new ArrayList<>()).add(al));
        b.append("<div id=\"discographyContent\">\n");
        byCategory.forEach((category, list) -> {
            b.append("<h3 class=\"discography-header\">").append(esc(category)).append(" (").append(list.size())
                    .append(")</h3>\n<ul class=\"discography divided-list no-bullet\">\n");
            for (Album al : list) {
                long owned = u == null ? 0 : d.releasesOf(al).stream().filter(r -> u.collection.containsKey(r.id)).count();
                b.append("<li><a href=\"/album/").append(al.id).append("/\">").append(al.cover ? "<img data-src=\"cover/album/"
                        + al.id + "_75.jpg\" src=\"cover/album/" + al.id + "_75.jpg\" alt=\"\">" : "").append("</a>\n")
                        .append("<a href=\"/album/").append(al.id).append("/\" title=\"").append(attr(al.title))
                        .append(" (").append(al.year).append(")\"><span>").append(esc(al.title)).append("</span></a>\n")
                        .append("<span class=\"label secondary\">").append(d.releasesOf(al).size())
                        .append(" Tontr\u00e4ger</span>");
                if (owned > 0) {
                    b.append(" <span class=\"label success\">").append(owned).append("x in deiner Sammlung</span>");
                }
                b.append("</li>\n");
            }
            b.append("</ul>\n");
        });
        b.append("</div>\n");
        return layout(name, "<link rel=\"canonical\" href=\"" + SITE + "/artist/" + slug + "/\">\n", b.toString());
    }

    private static void link(StringBuilder b, String href, String title) {
        if (!href.isEmpty()) {
            b.append("<a href=\"").append(attr(href)).append("\" title=\"").append(title).append("\" rel=\"nofollow\">")
                    .append(title).append("</a> ");
        }
    }

    // --- album ----------------------------------------------------------------------------------

    String album(Album al) {
        StringBuilder b = new StringBuilder("<h1>");
        if (al.va()) {
            b.append("<span itemprop=\"byArtist\"><a href=\"/?do=browse&amp;char=VA\">").append(Data.VA_NAME).append("</a></span>");
        } else {
            for (int i = 0; i < al.artists.size(); i++) {
                Artist a = d.artists.get(al.artists.get(i));
                b.append(i > 0 ? " / " : "").append("<span itemprop=\"byArtist\"><a href=\"/artist/").append(a.slug)
                        .append("/\">").append(esc(a.name)).append("</a></span>");
            }
        }
        List<Release> releases = d.releasesOf(al);
        b.append(" - <span itemprop=\"name\">").append(esc(al.title)).append("</span> <small>(").append(esc(al.year))
                .append(")</small></h1>\n<table class=\"album-info\"><tbody>\n<tr><th>Typ:</th><td>").append(esc(al.type))
                .append("</td></tr>\n<tr><th>Genre(s):</th><td>").append(esc(al.genre)).append("</td></tr>\n")
                .append("</tbody></table>\n<div class=\"cell\"><h2>").append(releases.size()).append(" Tontr\u00e4ger</h2></div>\n");
        List<Album> siblings = d.albumsOf(al.va() ? Data.VA_ID : al.artists.get(0));
        int pos = siblings.indexOf(al);
        if (siblings.size() > 1) {
            b.append("<div class=\"callout secondary\">");
            if (pos > 0) {
                Album p = siblings.get(pos - 1);
                b.append("<div class=\"left\"><a href=\"/album/").append(p.id).append("/\">\u00ab ").append(esc(p.title)).append("</a></div>");
            }
            if (pos < siblings.size() - 1) {
                Album n = siblings.get(pos + 1);
                b.append("<div class=\"right\"><a href=\"/album/").append(n.id).append("/\">").append(esc(n.title)).append(" \u00bb</a></div>");
            }
            b.append("</div>\n");
        }
        for (String group : new String[] {"CD", "Vinyl", "DVD", "Sonstige"}) {
            List<Release> in = new ArrayList<>();
            releases.stream().filter(r -> group.equals(category(r.format))).forEach(in::add);
            if (in.isEmpty()) {
                continue;
            }
            b.append("<h3 class=\"discography-header\">").append(group).append("</h3>\n<ul class=\"discography divided-list no-bullet\">\n");
            for (Release r : in) {
                b.append("<li><a href=\"/release/").append(r.id).append("/\" title=\"").append(attr(r.format)).append(", ")
                        .append(attr(ka(r.year))).append("\"><img src=\"cover/release/").append(r.id).append("_75.jpg\" alt=\"\"></a>\n")
                        .append("<span class=\"flag-icon flag-icon-").append(r.cc).append("\" title=\"").append(attr(r.country))
                        .append("\"></span>");
                for (String a : r.attributes) {
                    b.append(" <span class=\"label tender-label\">").append(esc(a)).append("</span>");
                }
                if (u != null && u.collection.containsKey(r.id)) {
                    b.append(" <span class=\"label success\">In deiner Sammlung</span>");
                }
                b.append("\n<div><strong>Plattenfirma:</strong> ").append(esc(r.company)).append("</div>\n<div class=\"media-info\">")
                        .append(r.trackCount()).append(" Tracks<br>\n");
                if (!r.ean.isEmpty()) {
                    b.append("<strong>EAN</strong>: ").append(esc(r.ean)).append("<br>\n");
                }
                b.append("<strong>Kat.-Nr.</strong>: ").append(esc(ka(r.catalog))).append("<br>\n</div>\n<em>")
                        .append(esc(r.format)).append("</em>");
                if (!r.subtitle.isEmpty()) {
                    b.append("\n<a href=\"/release/").append(r.id).append("/\">").append(esc(r.subtitle)).append("</a>");
                }
                b.append("</li>\n");
            }
            b.append("</ul>\n");
        }
        String head = "<link rel=\"canonical\" href=\"" + SITE + "/album/" + al.id + "/\">\n<meta property=\"og:image\" content=\""
                + SITE + "/cover/album/" + al.id + "_300.jpg\">\n";
        return layout(d.artistNames(al) + " - " + al.title, head, b.toString());
    }

    /** The app's format category (AppPreferences.getFormatCategory), used as album-page group. */
    static String category(String format) {
        String f = format.replaceAll("\\+.*", "").replaceAll("[0-9]*-", "").trim().toLowerCase(Locale.ROOT);
        if ((f.contains("dualdisc") || f.contains("cd")) && !f.contains("vcd") && !f.contains("video")) {
            return "CD";
        } else if (f.contains("dvd") || f.contains("blu-ray")) {
            return "DVD";
        } else if (f.contains("lp") || f.contains("pic") || f.contains("\"") || f.contains("vinyl")) {
            return "Vinyl";
        }
        return "Sonstige";
    }

    // --- release --------------------------------------------------------------------------------

    String release(Release r) {
        Album al = d.albums.get(r.albumId);
        String url = SITE + "/release/" + r.id + "/";
        Owned o = u == null ? null : u.collection.get(r.id);
        boolean wished = u != null && u.wish(r.id) != null;
        String lentTo = u == null ? null : u.rentals.get(r.id);
        StringBuilder b = new StringBuilder("<ol class=\"breadcrumbs\" itemscope itemtype=\"http://schema.org/BreadcrumbList\">\n")
                .append("<li><a href=\"/\"><span itemprop=\"name\">Startseite</span></a></li>\n");
        if (al.va()) {
            b.append("<li><span itemprop=\"name\">").append(Data.VA_NAME).append("</span></li>\n");
        }
        for (String s : al.artists) {
            b.append("<li><a href=\"/artist/").append(s).append("/\"><span itemprop=\"name\">")
                    .append(esc(d.artists.get(s).name)).append("</span></a></li>\n");
        }
        b.append("<li><a href=\"/album/").append(al.id).append("/\"><span itemprop=\"name\">").append(esc(al.title))
                .append("</span></a></li>\n<li class=\"current\"><span itemprop=\"name\">").append(esc(r.format)).append(", ")
                .append(esc(ka(r.year))).append(" (ID: ").append(r.id).append(")</span></li>\n</ol>\n");
        StringBuilder small = new StringBuilder(esc(r.format)).append(", ").append(esc(ka(r.year)));
        r.attributes.forEach(a -> small.append(", ").append(esc(a)));
        b.append("<h1>").append(esc(d.artistNames(al))).append(" - ").append(esc(al.title)).append(" <small>").append(small)
                .append("</small></h1>\n<div class=\"release-actions\">\n")
                .append(o != null
                        ? "<span><a href=\"" + url + "remove-from-collection/\"><i class=\"fa fa-trash\"></i> Aus der Sammlung entfernen</a></span>\n"
                        : "<span><a href=\"" + url + "add-to-collection/\"><i class=\"fa fa-plus\"></i> In die Sammlung</a></span>\n")
                .append(wished
                        ? "<span><a href=\"" + url + "remove-from-buylist/\"><i class=\"fa fa-trash\"></i> Von der Einkaufsliste entfernen</a></span>\n"
                        : "<span><a href=\"" + url + "add-to-buylist/\"><i class=\"fa fa-shopping-cart\"></i> Auf die Einkaufsliste</a></span>\n")
                .append(lentTo != null
                        ? "<span><a href=\"" + SITE + "/rentallist/remove/" + r.id + "/\"><i class=\"fa fa-trash\"></i> Zur\u00fcckgegeben</a></span>\n"
                        : "<span><a href=\"" + SITE + "/rentallist/\"><i class=\"fa fa-handshake-o\"></i> Verleihen</a></span>\n")
                .append("</div>\n");
        if (lentTo != null) {
            b.append("<table class=\"loan\"><tbody><tr><td colspan=\"4\">Dieser Tontr\u00e4ger ist derzeit verliehen an: ")
                    .append(esc(lentTo)).append("</td></tr></tbody></table>\n");
        }
        b.append("<div id=\"coverMain\">\n<ul id=\"imageGallery\">\n");
        for (int i = 0; i < r.pictures; i++) {
            String p = r.picture(i);
            b.append("<li data-src=\"").append(p).append("\"><img src=\"").append(p.replace(".jpg", "_300.jpg"))
                    .append("\" alt=\"\"></li>\n");
        }
        b.append("</ul>\n<table class=\"release-info\"><tbody>\n");
        row(b, "Herstellungsland", esc(ka(r.country)));
        row(b, "Zeit", esc(ka(r.runtime)));
        row(b, "EAN-Nr.", esc(ka(r.ean)));
        row(b, "Label/Labelcode", r.label.isEmpty() ? "k.A." : "<a href=\"/label/" + ka(r.labelId) + "/\">" + esc(r.label)
                + "</a> / " + esc(ka(r.labelCode)));
        row(b, "Plattenfirma/Katalog-Nr.", esc(ka(r.company)) + " / " + esc(ka(r.catalog)));
        row(b, "Musikrichtung", esc(ka(r.genre)));
        row(b, "Orig. Release", esc(ka(r.origYear)));
        row(b, "Systeminfo", esc(ka(r.systemInfo)));
        b.append("</tbody></table>\n</div>\n");
        Owned p = o != null ? o : new Owned();
        b.append("<form id=\"purchase\" method=\"post\" action=\"").append(url).append(o != null ? "update-purchase-data/" : "add-to-collection/")
                .append("\">\n<input type=\"text\" id=\"mPrice\" name=\"price\" value=\"").append(attr(p.price)).append("\">\n")
                .append("<input type=\"text\" id=\"mDate\" name=\"purchaseDate\" value=\"").append(attr(p.date)).append("\">\n")
                .append("<input type=\"text\" id=\"mPlace\" name=\"seller\" value=\"").append(attr(p.seller)).append("\">\n")
                .append("<input type=\"text\" id=\"mComment\" name=\"comment\" value=\"").append(attr(p.comment)).append("\">\n");
        select(b, "mCondition", "conditionMedia", p.condMedia);
        select(b, "mConditionCover", "conditionCover", p.condCover);
        b.append("<input type=\"text\" id=\"mCollectionNumber\" name=\"collectionNumber\" value=\"").append(attr(p.collNo)).append("\">\n")
                .append("<input type=\"checkbox\" id=\"mImport\" name=\"import\" value=\"1\"").append(p.imported ? " checked" : "").append(">\n")
                .append("<input type=\"checkbox\" id=\"mFirstpress\" name=\"firstPress\" value=\"1\"").append(p.firstPress ? " checked" : "")
                .append(">\n<input type=\"hidden\" name=\"formSubmit\" value=\"\">\n<button type=\"submit\">Speichern</button>\n</form>\n");
        if (!r.info.isEmpty()) {
            b.append("<div class=\"callout\">").append(r.info).append("</div>\n");
        }
        b.append("<div itemprop=\"track\">\n");
        for (Disc disc : r.discs) {
            boolean sides = disc.tracks.stream().anyMatch(t -> !t.side.isEmpty());
            boolean artists = disc.tracks.stream().anyMatch(t -> !t.artist.isEmpty());
            b.append("<table class=\"tracklist\">\n<thead><tr><th>").append(esc(disc.name)).append("</th></tr>\n<tr>")
                    .append(sides ? "<th>Seite</th>" : "").append("<th>Track</th>").append(artists ? "<th>K\u00fcnstler/Band</th>" : "")
                    .append("<th>Titel</th><th>Zeit</th><th>Besonderheit</th></tr></thead>\n<tbody>\n");
            for (Track t : disc.tracks) {
                b.append("<tr>").append(sides ? "<td>" + esc(t.side) + "</td>" : "").append("<td>").append(esc(t.no)).append("</td>");
                if (artists) {
                    Artist a = t.artist.isEmpty() ? null : d.artists.get(t.artist);
                    b.append("<td>").append(a == null ? "" : "<a href=\"/artist/" + a.slug + "/\">" + esc(a.name) + "</a>").append("</td>");
                }
                b.append("<td>").append(esc(t.title)).append("</td><td>").append(esc(t.time)).append("</td><td>");
                for (String f : t.flags) {
                    b.append("<span class=\"label secondary\" title=\"").append(attr(f)).append("\">").append(esc(f)).append("</span> ");
                }
                b.append("</td></tr>\n");
            }
            b.append("</tbody>\n</table>\n");
        }
        b.append("</div>\n");
        return layout(d.artistNames(al) + " - " + al.title, "<link rel=\"canonical\" href=\"" + url + "\">\n", b.toString());
    }

    private static void row(StringBuilder b, String th, String td) {
        b.append("<tr><th>").append(th).append("</th><td>").append(td).append("</td></tr>\n");
    }

    private static void select(StringBuilder b, String id, String name, String value) {
        b.append("<select id=\"").append(id).append("\" name=\"").append(name).append("\">");
        List<String> options = new ArrayList<>(List.of(CONDITIONS));
        if (!value.isEmpty() && !options.contains(value)) {
            options.add(value);
        }
        for (String c : options) {
            b.append("<option value=\"").append(attr(c)).append('"').append(c.equals(value) ? " selected" : "").append('>')
                    .append(esc(c)).append("</option>");
        }
        b.append("</select>\n");
    }

    // --- buy list and rental list ---------------------------------------------------------------

    /** One page (1-based) of owner's buy list; delete forms only for the owner. */
    String buylist(User owner, int page) {
        int pages = Math.max(1, (owner.buylist.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        String base = SITE + "/buylist/" + owner.slug();
        StringBuilder b = new StringBuilder("<h2>Einkaufsliste von ").append(esc(owner.login)).append("</h2>\n")
                .append("<select id=\"select_jump1\" name=\"jump\">");
        for (int i = 1; i <= pages; i++) {
            b.append("<option value=\"").append(base).append("/page-").append(i).append("/\"").append(i == page ? " selected" : "")
                    .append(">Seite ").append(i).append("</option>");
        }
        b.append("</select>\n");
        List<int[]> list = owner.buylist;
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            int[] w = list.get(i);
            Release r = d.releases.get(w[1]);
            b.append("<div class=\"grid-x grid-padding-x coll-row\">\n<div class=\"cell small-2 text-center\">");
            if (r == null) {
                // not released yet: no release page, so no links, no cover and no codes
                b.append("</div>\n<div class=\"cell small-6\"><span class=\"text-normal\">").append(esc(owner.announced.get(w[0])))
                        .append("</span>");
            } else {
                Album al = d.albums.get(r.albumId);
                b.append("<img src=\"/cover/release/").append(r.id).append("_75.jpg\" alt=\"\"></div>\n<div class=\"cell small-6\">");
                if (al.va()) {
                    b.append(Data.VA_NAME);
                }
                for (int k = 0; k < al.artists.size(); k++) {
                    Artist a = d.artists.get(al.artists.get(k));
                    b.append(k > 0 ? " / " : "").append("<a href=\"").append(SITE).append("/artist/").append(a.slug).append("/\">")
                            .append(esc(a.name)).append("</a>");
                }
                b.append(": <a href=\"").append(SITE).append("/release/").append(r.id).append("/\">").append(esc(al.title))
                        .append("</a> <br> ").append(esc(r.format)).append(" (Ver\u00f6ffentlichung: ").append(esc(ka(r.year))).append(')');
                if (!r.attributes.isEmpty()) {
                    b.append(" <em>").append(esc(String.join(", ", r.attributes))).append("</em>");
                }
            }
            b.append("</div>\n<div class=\"cell small-3\"><strong>EAN/UPC:</strong> ").append(r == null ? "" : esc(r.ean))
                    .append("<br><strong>Kat.-Nr:</strong> ").append(r == null ? "" : esc(r.catalog)).append(" </div>\n");
            if (owner == u) {
                b.append("<div class=\"cell small-1\"><form method=\"post\" action=\"").append(base).append("/delete/").append(w[0])
                        .append("/\"><button type=\"submit\"><i class=\"fa fa-trash\"></i></button></form></div>\n");
            }
            b.append("</div>\n");
        }
        return layout("Einkaufsliste", "", b.toString());
    }

    String rentals() {
        if (u == null) {
            return simple("Verliehene Tontr\u00e4ger", "Bitte melde dich an.");
        }
        StringBuilder b = new StringBuilder("<h2>Verliehene Tontr\u00e4ger</h2>\n<table class=\"rentals\">\n")
                .append("<thead><tr><th>Tontr\u00e4ger</th><th>Verliehen an</th></tr></thead>\n<tbody>\n");
        u.rentals.forEach((id, name) -> {
            Release r = d.releases.get(id);
            Album al = d.albums.get(r.albumId);
            b.append("<tr><td><a href=\"").append(SITE).append("/release/").append(id).append("/\">").append(esc(d.artistNames(al)))
                    .append(" - ").append(esc(al.title)).append(" (").append(esc(r.format)).append(")</a></td><td>")
                    .append(esc(name)).append("</td></tr>\n");
        });
        return layout("Verliehen", "", b.append("</tbody>\n</table>\n").toString());
    }

    // --- helpers --------------------------------------------------------------------------------

    static String ka(String s) {
        return s == null || s.isEmpty() ? "k.A." : s;
    }

    /** Text content: the parsers read some of it raw, so only what HTML requires is escaped. */
    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String attr(String s) {
        return esc(s).replace("\"", "&quot;");
    }
}
