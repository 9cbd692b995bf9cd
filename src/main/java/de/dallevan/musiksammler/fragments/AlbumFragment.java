package de.dallevan.musiksammler.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.dallevan.musiksammler.R;
import de.dallevan.musiksammler.activities.AlbumActivity;
import de.dallevan.musiksammler.activities.ReleaseActivity;
import de.dallevan.musiksammler.service.AppController;
import de.dallevan.musiksammler.entities.Album;
import de.dallevan.musiksammler.entities.ReleaseLink;
import de.dallevan.musiksammler.listeners.CoverDialog;
import de.dallevan.musiksammler.tasks.ImageLoadTask;
import de.dallevan.musiksammler.tasks.SvgLoadTask;
import de.dallevan.musiksammler.navigation.AlbumDrawer;
import de.dallevan.musiksammler.util.ShareIntents;
import de.dallevan.musiksammler.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment for an albums details
 *
 */
public final class AlbumFragment extends BaseFragment {

    /**
     * Class attributes
     */
    private static final int[]  rowLayouts       = new int[]{R.layout.row_media_odd, R.layout.row_media_even};

    /**
     * Instance attributes
     */
    private CoverDialog         imageListener;
    private final List<CoverDialog> coverListeners =
        new ArrayList<>();
    private Activity            activity;
    private Album               album;

    /**
     * Process the received album object and update ui elements
     *
     * @param album album to show
     */
    private void bindAlbumHeader(final Album album) {
        // bind release details
        ((TextView) activity.findViewById(R.id.artistName))
            .setText(StringUtils.isNotBlank(album.getArtistNames())
                ? album.getArtistNames()
                : "Various Artists/Sampler");
        ((TextView) activity.findViewById(R.id.albumTitle)).setText(album.getTitle());
        ((TextView) activity.findViewById(R.id.format)).setText(album.getFormat());
        ((TextView) activity.findViewById(R.id.albumId)).setText(album.getId());
        ((TextView) activity.findViewById(R.id.year)).setText(album.getYear());
        ((TextView) activity.findViewById(R.id.genre)).setText(album.getGenre());
        ((TextView) activity.findViewById(R.id.assigendMedia)).setText(album.getAssignedMedias());
        // load cover image
        String coverUrl = album.getCover();
        // Without a cover URL the image gets no click listener and is made non-clickable, so a tap
        // on an empty cover does nothing.
        if (StringUtils.isNotBlank(coverUrl)) {
            ImageView cover = activity.findViewById(R.id.albumCover);
            // Each header listener also joins the row listeners, so onDestroy releases the ones of
            // earlier binds too, not only the last.
            cover.setOnClickListener(imageListener =
                new CoverDialog(activity, coverUrl, Collections.emptyList()));
            coverListeners.add(imageListener);
            new ImageLoadTask(cover).execute(coverUrl);
        } else {
            activity.findViewById(R.id.albumCover).setClickable(false);
        }
        // The delegate is only populated when the host is an AlbumActivity whose delegate is an
        // AlbumDrawer; any other host just gets the text fields.
        if (activity instanceof AlbumActivity) {
            Object delegate =
                ((AlbumActivity) activity).getDelegate();
            if (delegate instanceof AlbumDrawer) {
                ((AlbumDrawer) delegate).populate(album);
            }
        }

    }

    /**
     * Parse the releaselinks and construct the media list
     *
     * @param album album whose release links are shown
     */
    private void bindMediaList(final Album album) {
        Map<String, LinkedList<ReleaseLink>> mediaCategories = album.getReleaseLinks();
        // media list is constructed in this layout
        LinearLayout mediaLayout = activity.findViewById(R.id.mediaLayout);
        // Old rows are cleared before the null check, so an album without release links shows an
        // empty list instead of rows left over from an earlier bind.
        mediaLayout.removeAllViews();
        if (mediaCategories == null) {
        	return;
        }
        // Categories come out in the key order of the returned map; each one gets a label row even
        // when it has no links.
        Set<String> categories = mediaCategories.keySet();
        // needed to construct the layouts for each media
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // rowcount is needed to toggle between the odd and even row layouts
        int rowCount = 1;
        int inCollectionColor = resolveColor(R.color.in_collection); // color marks already saved releases/media
        int notInCollectionColor = resolveColor(R.color.not_in_collection); // color marks new releases/media
        // iterate over the media categories
        for (String category : categories) {
            int resource = R.layout.row_label;
            View labelRow = inflater.inflate(resource, null, false);
            TextView label = labelRow.findViewById(R.id.typeLabel);
            label.setText(category);
            mediaLayout.addView(labelRow);
            LinkedList<ReleaseLink> releaseLinks = mediaCategories.get(category);
            // A category mapped to null keeps its label row but gets no media rows.
            if (releaseLinks == null) {
                continue;
            }
            for (final ReleaseLink link : releaseLinks) {
                // The counter keeps running across categories, so the odd/even alternation does
                // not restart under each label.
                resource = rowLayouts[rowCount++ % 2];
                View mediaRow = inflater.inflate(resource, null, false);
                int color = notInCollectionColor;
                // The row colour depends on whether the parsed release id is already stored in the
                // collection.
                if (AppController.getInstance().isReleaseStored(StringUtils.extractTrailingId(link.getReleaseId()))) {
                    // if the release is already in the collection, mark it
                    color = inCollectionColor;
                }
                // bind values to the ui
                setTextAndColor(mediaRow, R.id.mediaLinkFormat, link.getFormat(), color);
                setTextAndColor(mediaRow, R.id.mediaLinkCatalog, link.getCatalog(), color);
                setTextAndColor(mediaRow, R.id.mediaLinkCharacteristics, link.getCharacteristics(), color);
                setTextAndColor(mediaRow, R.id.mediaLinkAlias, link.getAlias(), color);
                ImageView flag = mediaRow.findViewById(R.id.mediaLinkCountry);
                String url = link.getFlag();
                // Only flag URLs ending in .png or .svg are loaded; a null URL or any other ending
                // leaves the flag image empty.
                if (url != null) {
                    if (url.endsWith(".png")) {
                        ImageLoader.getInstance().displayImage(url, flag);
                    } else if (url.endsWith(".svg")) {
                        new SvgLoadTask(getContext(), flag).execute(url);
                    }
                }
                setTextAndColor(mediaRow, R.id.mediaLinkEan, link.getEan(), color);
                setTextAndColor(mediaRow, R.id.mediaLinkLabel, link.getCompany(), color);
                setTextAndColor(mediaRow, R.id.mediaLinkYear, link.getYear(), color);
                mediaRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // open the release details for this media
                        Intent intent = new Intent(activity, ReleaseActivity.class);
                        intent.putExtra("releaseId", link.getReleaseId());
                        // Request code 200 is the code this release details screen is started
                        // with, so the activity can tell its result apart.
                        activity.startActivityForResult(intent, 200);
                    }
                });
                // make the cover clickable and load its image
                String coverUrl = link.getCover();
                if (StringUtils.isNotBlank(coverUrl)) {
                    ImageView cover = mediaRow.findViewById(R.id.mediaCover);
                    CoverDialog listener =
                        new CoverDialog(activity, coverUrl, Collections.emptyList());
                    // Each row listener is collected so that onDestroy can release all of them; rows
                    // rebuilt by a second bind add more entries to the list.
                    coverListeners.add(listener);
                    cover.setOnClickListener(listener);
                    new ImageLoadTask(cover).execute(coverUrl);
                } else {
                	mediaRow.findViewById(R.id.mediaCover).setClickable(false);
                }
                mediaLayout.addView(mediaRow);
            }
        }
    }

    /**
     * Shows the album and its data on the screen by binding the header and the media links.
     *
     * @param album album to show
     */
    private void showAlbum(final Album album) {
        // The album is stored before binding so that onSaveInstanceState saves it and the share menu can use its
        // URL.
        this.album = album;
        bindAlbumHeader(album);
        bindMediaList(album);

    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        setHasOptionsMenu(true);
        // Saved state takes priority over the fragment arguments, so the album shown before a
        // recreation is restored rather than the one originally passed in.
        if (savedInstanceState != null && savedInstanceState.containsKey("album")) {
            album = savedInstanceState.getParcelable("album");
            return;
        }
        Bundle arg = getArguments();
        if (arg != null) {
            album = arg.getParcelable("album");
        }
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.defaultoptionsmenu, menu);
        android.view.MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null && album != null) {
            shareActionProvider.setShareIntent(ShareIntents.createShareIntent(album.getUrl()));
        }
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album, container, false);
    }

    @Override
    public void onDestroy() {
        // The header listener is null when the album had no cover URL.
        if (imageListener != null) {
            imageListener.close();
        }
        for (CoverDialog listener : coverListeners) {
            listener.close();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The UI is rebound on every onResume call, so the views are rebuilt each time; without an album
        // nothing is bound.
        if (album != null) {
            showAlbum(album);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the album even when it is null; onCreate only reads it back when the key is present.
        outState.putParcelable("album", album);
    }

    private static void setTextAndColor(final View anchor, final int id, final String value, final int color) {
        TextView textView = anchor.findViewById(id);
        textView.setText(value);
        textView.setTextColor(color);
    }
}
