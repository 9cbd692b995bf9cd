/*
 * Loads the rental list page through the shared instance and turns each table row that has td
 * cells into a RentalEntry of a link and a person text.
 */
package de.dallevan.musiksammler.buylist;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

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

    private Source loadRentalPage() throws MusikSammlerException {
        return super.loadDocument("rentallist/");
    }

    public List<RentalEntry> getRentals() throws MusikSammlerException {
        // Rows with only th cells are skipped. Within a row, url ends as the href of the last link
        // in any cell and person as the raw content of the last cell without child elements;
        // either stays null when no cell supplies it.
        List<RentalEntry> entries = new ArrayList<RentalEntry>();
        Segment page = loadRentalPage();
        // A null page raises MusikSammlerException instead of giving an empty list.
        if (page == null) {
            throw new MusikSammlerException("Unable to load list of lent records");
        }
        List<Element> trs = page.getAllElements("tr");
        for (Element tr : trs) {
            List<Element> tds = tr.getAllElements("td");
            if (tds.isEmpty()) {
                continue;
            }
            String url = null;
            String person = null;
            for (Element td : tds) {
                List<Element> anchors = td.getAllElements("a");
                for (Element a : anchors) {
                    url = a.getAttributeValue("href");
                }
                if (td.getChildElements().isEmpty()) {
                    person = String.valueOf(td.getContent());
                }
            }
            entries.add(new RentalEntry(url, person));
        }
        return entries;
    }
}
