/*
 * Starts the launcher screen under Robolectric with no account stored and checks its first state:
 * the application class, an action bar, visible sort and filter buttons, an empty collection list
 * and the navigation drawer.
 */
package de.dallevan.musiksammler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dallevan.musiksammler.activities.CollectionActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsCollectionScreenAndDrawer() {
		// Checked before any activity is built, so a wrong application class fails here and not
		// somewhere inside the activity's setup.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MusikSammler);
		final CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertNotNull(activity.getActionBar());
		final Button sort = activity.findViewById(R.id.sortButton);
		final Button filter = activity.findViewById(R.id.filterButton);
		assertTrue(sort.isShown() && filter.isShown());
		final ListView list = activity.findViewById(android.R.id.list);
		// With no account stored there is nothing to load, so the list starts with zero rows.
		assertEquals(0, list.getCount());
		final ListView drawer = activity.findViewById(R.id.left_drawer);
		// The drawer adapter must hold exactly seven entries, so adding or removing a drawer item
		// means changing this count.
		assertEquals(7, drawer.getAdapter().getCount());
	}
}
