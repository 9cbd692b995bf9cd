/*
 * Gives subclasses a color lookup that uses the activity's theme, and empties the saved-state
 * bundle before the Fragment superclass writes into it.
 */
package de.dallevan.musiksammler.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Objects;

/**
 * Base fragment that resolves theme colors and clears the saved state bundle.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = CollectionListFragment.class.getName();

    /**
     * The fragment must be attached: if getActivity() returns null, requireNonNull throws instead
     * of resolving the color.
     */
    public int resolveColor(int colorId) {
        Resources resources = getResources();
        FragmentActivity activity = Objects.requireNonNull(getActivity());
        return resources.getColor(colorId, activity.getTheme());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Clearing runs before the super call, so entries written by super and by later puts
            // are kept. If clear fails, the error is logged and saving continues.
            outState.clear();
        } catch (Exception e) {
            Log.e(TAG, "outState.clear(): " + e.getMessage(), e);
        }
        super.onSaveInstanceState(outState);
    }
}
