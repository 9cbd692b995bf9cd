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
import de.dallevan.musiksammler.listeners.CoverDialog;
import de.dallevan.musiksammler.tasks.ImageLoadTask;
import de.dallevan.musiksammler.util.ShareIntents;
import de.dallevan.musiksammler.util.StringUtils;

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
    private final List<CoverDialog> coverListeners =
        new ArrayList<CoverDialog>();
    private Activity            activity;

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
        LinearLayout discographyLayout = activity.findViewById(R.id.albumLayout);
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
            TextView categoryLabel = categoryRow.findViewById(R.id.typeLabel);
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
                ((TextView) albumLinkRow.findViewById(R.id.albumTitle)).setText(String.format("%s %s", link.getTitle(), link.getAlias()));
                ((TextView) albumLinkRow.findViewById(R.id.albumEntries)).setText(link.getEntries());
                ((TextView) albumLinkRow.findViewById(R.id.albumOwnedEntries)).setText(link.getEntriesOwned());
                albumLinkRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        Intent intent = new Intent(activity, AlbumActivity.class);
                        intent.putExtra("albumId", link.getAlbumId());
                        startActivity(intent);
                    }
                });
                // make the cover clickable and load its image
                String coverUrl = link.getCover();
                if (StringUtils.isNotBlank(coverUrl)) {
                    // the click listener gets the url of the larger image
                    ImageView cover = albumLinkRow.findViewById(R.id.albumCover);
                    CoverDialog listener =
                        new CoverDialog(activity, coverUrl.replaceAll("_75\\.", "_300."), Collections.emptyList());
                    cover.setOnClickListener(listener);
                    coverListeners.add(listener);
                    // load cover for overview
                    new ImageLoadTask(cover).execute(coverUrl);
                } else {
                    // The same albumCover view as above is looked up for a row without a cover
                    // URL.
                    albumLinkRow.findViewById(R.id.albumCover).setClickable(false);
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
        ((TextView) activity.findViewById(R.id.homeCountry)).setText(artist.getCountry());
        ((TextView) activity.findViewById(R.id.assigendArtistMedia)).setText(String.format("%s Alben / %s Tontr\u00e4ger", artist.getAssignedAlbums(), artist.getAssignedMedias()));
        ((TextView) activity.findViewById(R.id.officialHomepage)).setText(artist.getOfficialHomepageLink());
        StringBuilder wikiBuf = new StringBuilder();
        // The CR LF after the Facebook link is only added when Wikipedia links follow, so a lone
        // Facebook link has no trailing line break.
        if (artist.getFacebookLink() != null) {
            wikiBuf.append(artist.getFacebookLink());
            if (artist.getWikipediaLinks().length > 0) {
                wikiBuf.append("\r\n");
            }
        }
        // joinLines ends every Wikipedia link in CR LF, so this text ends with a line break whenever
        // there are Wikipedia links.
        wikiBuf.append(joinLines(artist.getWikipediaLinks()));
        ((TextView) activity.findViewById(R.id.wikiMyspace)).setText(wikiBuf.toString());
        ((TextView) activity.findViewById(R.id.moreLinks)).setText(joinLines(artist.getRelatedLinks()));
        TextView biography = activity.findViewById(R.id.furtherArtistInformation);
        biography.setText(StringUtils.toLinkedText(artist.getArtistInfo()));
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

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Saved state wins over the fragment arguments, so the artist shown before recreation is
        // restored.
        if (savedInstanceState != null && savedInstanceState.containsKey("artist")) {
            artist = savedInstanceState.getParcelable("artist");
            return;
        }
        Bundle args = getArguments();
        if (args != null) {
            artist = args.getParcelable("artist");
        }
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.defaultoptionsmenu, menu);
        android.view.MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null && artist != null) {
            shareActionProvider.setShareIntent(ShareIntents.createShareIntent(artist.getUrl()));
        }
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_artist, container, false);
    }

    @Override
    public void onDestroy() {
        for (CoverDialog listener : coverListeners) {
            listener.close();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The header and discography are rebuilt on every onResume call; with no artist nothing is
        // bound.
        if (artist != null) {
            showArtist(artist);
        }
        super.onResume();
    }

    /**
     * Save instance state
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The artist is saved even when null; onCreate checks for the key before reading it back.
        outState.putParcelable("artist", artist);
    }
}
