package de.dallevan.musiksammler.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.entities.AlbumLink;
import de.dallevan.musiksammler.entities.Artist;
import de.dallevan.musiksammler.listeners.CoverClickListener;
import de.dallevan.musiksammler.tasks.ImageLoadTask;
import de.dallevan.musiksammler.utils.ShareUtil;
import de.dallevan.musiksammler.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment to show an artists details
 *
 */
public final class ArtistFragment extends Fragment {

    /**
     * Class/static attributes
     */
    private static final int[]  rowLayouts      =
        new int[]{R.layout.row_album_odd, R.layout.row_album_even};

    /**
     * Instance attributes
     */
    private final List<CoverClickListener> coverListeners =
        new ArrayList<CoverClickListener>();
    /**
     * Instance attributes
     */
    private Activity            activity;

    /**
     * Instance attributes
     */
    private Artist              artist;

    /**
     * Create one string out of a string array by appending all single strings with CRLF
     *
     * @param lines array of strings
     * @return a single string containing each array entry separated by CR LF
     */
    private String joinLines(final String[] lines) {
        // With null input the result is the empty string; otherwise every line, including the
        // last, ends in CR LF.
        StringBuilder linkBuf = new StringBuilder();
        if (lines != null) {
            linkBuf = new StringBuilder();
            for (String line : lines) {
                linkBuf.append(line);
                linkBuf.append("\r\n");
            }
        }
        return linkBuf.toString();
    }

    /**
     * Parse album links
     */
    private void bindAlbumList(final Artist artist) {
        Map<String, LinkedList<AlbumLink>> categories = artist.getAlbumLinks();
        LinearLayout discographyLayout = (LinearLayout) activity.findViewById(R.id.albumLayout);
        // Clearing happens before the null check, so an artist without album links leaves an empty
        // discography.
        discographyLayout.removeAllViews();
        if (categories == null) {
            return;
        }
        Set<String> categoryKeys = categories.keySet();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Counting starts at 0 here, so the first album row uses row_album_odd, the reverse of the
        // media list in AlbumFragment.
        int rowCount = 0;
        // build discography
        for (String category : categoryKeys) {
            LinkedList<AlbumLink> albumLinks = categories.get(category);
            View categoryRow = inflater.inflate(R.layout.row_label, null, false);
            TextView categoryLabel = (TextView) categoryRow.findViewById(R.id.typeLabel);
            categoryLabel.setText(category);
            discographyLayout.addView(categoryRow);
            // A null link list keeps the category label but adds no album rows.
            if (albumLinks == null) {
                continue;
            }
            for (final AlbumLink link : albumLinks) {
                // The counter is not reset per category, so the odd/even stripes keep alternating
                // across labels.
                View albumLinkRow = inflater.inflate(rowLayouts[rowCount++ % 2], null, false);
                ((TextView) albumLinkRow.findViewById(R.id.albumYear)).setText(link.getYear());
                ((TextView) albumLinkRow.findViewById(R.id.albumTitle)).setText(String.format("%s %s", link.getTitle(), link.getTitleAddition()));
                ((TextView) albumLinkRow.findViewById(R.id.albumEntries)).setText(link.getEntries());
                ((TextView) albumLinkRow.findViewById(R.id.albumOwnedEntries)).setText(link.getOwnedEntries());
                albumLinkRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        Intent intent = new Intent(activity, AlbumActivity.class);
                        intent.putExtra("albumId", link.getAlbumId());
                        startActivity(intent);
                    }
                });
                // make the cover clickable and load its image
                String coverUrl = link.getCoverUrl();
                if (StringUtil.isNotEmpty(coverUrl)) {
                    // the click listener gets the url of the larger image
                    ImageView cover = (ImageView) albumLinkRow.findViewById(R.id.albumCover);
                    CoverClickListener listener =
                        new CoverClickListener(activity, coverUrl.replaceAll("_75\\.", "_300."), Collections.emptyList());
                    cover.setOnClickListener(listener);
                    coverListeners.add(listener);
                    // load cover for overview
                    new ImageLoadTask(cover).execute(coverUrl);
                } else {
                    // The cover id used here is mediaCover, while the row without a cover URL was
                    // searched for albumCover above.
                    albumLinkRow.findViewById(R.id.mediaCover).setClickable(false);
                }
                discographyLayout.addView(albumLinkRow);
            }
        }
    }

    /**
     * Bind a parsed artist object to ui
     *
     * @param artist parsed artist
     */
    private void bindArtistHeader(final Artist artist) {
        // bind artist->links objects to ui
        ((TextView) activity.findViewById(R.id.artistName)).setText(artist.getName());
        ((TextView) activity.findViewById(R.id.artistId)).setText(artist.getId());
        ((TextView) activity.findViewById(R.id.msLink)).setText(artist.getUrl());
        ((TextView) activity.findViewById(R.id.homeCountry)).setText(artist.getHomeCountry());
        ((TextView) activity.findViewById(R.id.assigendArtistMedia)).setText(String.format("%s Alben / %s Tontr\u00e4ger", artist.getAlbumCount(), artist.getMediaCount()));
        ((TextView) activity.findViewById(R.id.officialHomepage)).setText(artist.getHomepage());
        StringBuilder wikiBuf = new StringBuilder();
        // The CR LF after the wiki link is only added when myspace links follow, so a lone wiki
        // link has no trailing line break.
        if (artist.getWikiLink() != null) {
            wikiBuf.append(artist.getWikiLink());
            if (artist.getMyspaceLinks().length > 0) {
                wikiBuf.append("\r\n");
            }
        }
        // joinLines ends every myspace link in CR LF, so this text ends with a line break whenever
        // there are myspace links.
        wikiBuf.append(joinLines(artist.getMyspaceLinks()));
        ((TextView) activity.findViewById(R.id.wikiMyspace)).setText(wikiBuf.toString());
        ((TextView) activity.findViewById(R.id.moreLinks)).setText(joinLines(artist.getMoreLinks()));
        TextView biography = (TextView) activity.findViewById(R.id.furtherArtistInformation);
        biography.setText(StringUtil.toLinkedText(artist.getFurtherInformation()));
        // The link movement method is needed so the links produced by toLinkedText respond to
        // taps.
        biography.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Show the selected artist
     *
     * @param artist parsed artist
     */
    private void showArtist(final Artist artist) {
        this.artist = artist;
        bindArtistHeader(artist);
        bindAlbumList(artist);
    }

    @Override public void Y(final Bundle savedInstanceState) {
        super.Y(savedInstanceState);
        activity = g();
        a1(true);
        // Saved state wins over the fragment arguments, so the artist shown before recreation is
        // restored.
        if (savedInstanceState != null && savedInstanceState.containsKey("artist")) {
            artist = (Artist) savedInstanceState.getParcelable("artist");
            return;
        }
        Bundle args = l();
        if (args != null) {
            artist = (Artist) args.getParcelable("artist");
        }
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.defaultoptionsmenu, menu);
        android.view.MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (mShareActionProvider != null && artist != null) {
            mShareActionProvider.setShareIntent(ShareUtil.createShareIntent(artist.getUrl()));
        }
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist, container, false);
    }

    @Override
    public void s0() {
        // The header and discography are rebuilt on every s0 call; with no artist nothing is
        // bound.
        if (artist != null) {
            showArtist(artist);
        }
        super.s0();
    }

    /**
     * Save instance state
     */
    @Override
    public void t0(final Bundle outState) {
        super.t0(outState);
        // The artist is saved even when null; Y checks for the key before reading it back.
        outState.putParcelable("artist", artist);
    }
}
