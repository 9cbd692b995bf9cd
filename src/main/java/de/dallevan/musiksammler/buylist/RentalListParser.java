package de.dallevan.musiksammler.buylist;

import d.a.a.j0;
import d.a.a.k0;

import de.dallevan.musiksammler.MusikSammlerException;
import de.dallevan.musiksammler.entities.RentalEntry;

import java.util.ArrayList;
import java.util.List;

public class RentalListParser extends BaseWebClient {
    private static RentalListParser instance;

    private RentalListParser() {
    }

    public static RentalListParser getInstance() {
        if (instance == null) {
            instance = new RentalListParser();
        }
        return instance;
    }

    private k0 loadRentalPage() throws MusikSammlerException {
        // May return null, which getRentals turns into an exception.
        return super.loadDocument("rentallist/");
    }

    public List<RentalEntry> getRentals() throws MusikSammlerException {
        List<RentalEntry> entries = new ArrayList<RentalEntry>();
        j0 page = loadRentalPage();
        if (page == null) {
            throw new MusikSammlerException("Unable to load list of lent records");
        }
        List<d.a.a.i> trs = page.k("tr");
        for (d.a.a.i tr : trs) {
            List<d.a.a.i> tds = tr.k("td");
            // Header rows have no td cells and are skipped.
            if (tds.isEmpty()) {
                continue;
            }
            String url = null;
            String person = null;
            for (d.a.a.i td : tds) {
                List<d.a.a.i> anchors = td.k("a");
                for (d.a.a.i a : anchors) {
                    // If a row has several links, the last one wins.
                    url = a.H("href");
                }
                // The person is the text of a cell without child elements; the last such cell in
                // the row wins.
                if (td.J().isEmpty()) {
                    person = String.valueOf(td.L());
                }
            }
            // url or person stays null when the row has no link or no plain-text cell.
            entries.add(new RentalEntry(url, person));
        }
        return entries;
    }
}
