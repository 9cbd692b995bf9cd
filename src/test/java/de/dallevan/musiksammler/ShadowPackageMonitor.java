package de.dallevan.musiksammler;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import com.android.internal.content.PackageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part that Robolectric lacks on SDK 35: the package monitor behind the share action
 * provider's chooser model registers with the package manager, which Robolectric doesn't serve.
 * No package changes while a test runs, so there is nothing to watch.
 */
@Implements(value = PackageMonitor.class, isInAndroidSdk = false)
public class ShadowPackageMonitor {

	/**
	 * Does nothing, so the package manager is never reached.
	 */
	@Implementation
	protected void register(final Context context, final UserHandle user, final Handler handler) {
	}

	/**
	 * Nothing to undo, since register did nothing.
	 */
	@Implementation
	protected void unregister() {
	}
}
