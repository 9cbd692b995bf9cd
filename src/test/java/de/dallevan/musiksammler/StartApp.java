/*
 * Runs the app as a user would under Robolectric, with native graphics on a 411x731 dp xhdpi
 * screen. start() opens CollectionActivity, signIn goes through the options menu to
 * PreferencesActivity and enters the account, then Host's waits let the collection and its first
 * row's images load. print walks the visible view tree and writes each text to standard output,
 * with rowText flattening list rows. screenshot draws the decor view to a PNG under
 * target/screens.
 */
package de.dallevan.musiksammler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import de.dallevan.musiksammler.activities.CollectionActivity;
import de.dallevan.musiksammler.activities.PreferencesActivity;

/**
 * The start command (README): starts the site stand-in and the app's launcher screen under
 * Robolectric, signs in with the stand-in's account as a user does, then prints what the collection
 * screen shows and saves a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

	/** The stand-in's account (stubs/site/site-data.txt). */
	static final String USER = "Test User";
	static final String PASSWORD = "geheim";

	@Test
	public void start() throws IOException {
		// setup() takes the activity through create, start and resume; visible() attaches its
		// window so views get laid out, which print's isShown checks and the screenshot's nonzero
		// size rely on.
		final Activity activity = Robolectric.buildActivity(CollectionActivity.class).setup().visible().get();
		signIn(activity, USER, PASSWORD);
		final ListView list = activity.findViewById(android.R.id.list);
		// The list fills only after sign-in, so the test hands Host.await the check that it has
		// rows before reading them.
		Host.await("the collection", () -> list.getCount() > 0);
		// Only the first row's cover and flag are checked, and only once that row exists, which
		// the previous wait ensures.
		Host.await("the covers and flags", () -> Host.showsImage(list.getChildAt(0).findViewById(R.id.albumCover))
				&& Host.showsImage(list.getChildAt(0).findViewById(R.id.country)));
		System.out.println("== " + activity.getActionBar().getTitle());
		print(activity.getWindow().getDecorView(), "");
		screenshot(activity, "collection");
	}

	/**
	 * Signs in as a user does: opens the preferences from the list's options menu, enters username
	 * and password, and leaves the screen once the login has ended.
	 */
	static void signIn(final Activity activity, final String user, final String password) {
		// The menu click only records the intent for PreferencesActivity; Robolectric does not
		// launch it, so the activity is built from that intent here.
		shadowOf(activity).clickMenuItem(R.id.show_preferences);
		final PreferencesActivity preferences = Robolectric
				.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The preference fragment sits in the activity's content view.
		final PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager()
				.findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference("username")).setText(user);
		((EditTextPreference) fragment.findPreference("password")).setText(password);
		// Host.awaitWork is called after both fields are set, so work the entry triggers has its
		// turn before the toast is read and the screen is left.
		Host.awaitWork();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		preferences.onBackPressed();
	}

	/** Prints every shown text, one line a view; rows of a list are printed one line each. */
	static void print(final View view, final String indent) {
		// A hidden view is skipped together with everything under it.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof AdapterView) {
			final ViewGroup list = (ViewGroup) view;
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println(indent + "- " + rowText(list.getChildAt(i)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static String rowText(final View view) {
		// A hidden TextView adds nothing; ViewGroups themselves are not checked for visibility.
		// For a row with the texts Kraftfeld, a hidden one and Strom, the result is "Kraftfeld |
		// Strom". Views that are neither, such as images, give "".
		if (view instanceof TextView) {
			return view.isShown() ? ((TextView) view).getText().toString() : "";
		}
		final StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final String child = rowText(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty()) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}

	static void screenshot(final Activity activity, final String name) throws IOException {
		final View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; Bitmap.createBitmap throws on a zero width or
		// height, so the activity must have been laid out first.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screens", name + ".png");
		// mkdirs creates target/screens on the first run; its result is not checked, since
		// FileOutputStream fails anyway if the folder is missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
