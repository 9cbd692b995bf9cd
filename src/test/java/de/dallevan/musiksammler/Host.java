package de.dallevan.musiksammler;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.ResponseCache;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import de.dallevan.musiksammler.intentservices.MusikSammlerIntentService;
import stubs.site.SiteStandIn;

/**
 * The host's part under Robolectric: before each test's app starts, it starts the site stand-in
 * and makes the start a fresh one; it runs the work the app hands to the system and idles the main
 * looper until the screen shows what is awaited.
 */
public final class Host implements TestEnvironmentLifecyclePlugin {

	/** The app's singletons, which Robolectric keeps across tests and a new process would not. */
	private static final String[] SINGLETONS = {"service.AppController", "buylist.MediaWebClient",
			"buylist.CollectionWebClient", "buylist.BuyList", "buylist.NewsChecker", "buylist.SearchParser",
			"buylist.ArtistParser", "buylist.AlbumParser", "buylist.ReleaseParser", "buylist.RentalListParser",
			"database2.CollectionStorage", "database2.ShoppingListDatabase", "database.CookieDatabase",
			"database.MusikSammlerDatabase", "cache.FileResponseCache", "util.DateChecker"};

	/**
	 * Applies to each single await, not to a whole test.
	 */
	private static final long TIME_LIMIT_MS = 30000;

	/** JobIntentService runs its work one item after the other. */
	private static ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * The one work item in flight, or null when none has started since the reset.
	 */
	private static Future<?> running;

	@Override
	public void onSetupApplicationState() {
		// A new process drops its open databases unclosed; their leak reports would only be noise.
		dalvik.system.CloseGuard.setEnabled(false);
		// Started, then reset, so each test sees the site's accounts in their first state.
		SiteStandIn.start();
		((Runnable) System.getProperties().get("site.standin.reset")).run();
		// Interrupts work left from the last test; the new executor keeps a stale task from ever
		// setting running again.
		worker.shutdownNow();
		worker = Executors.newSingleThreadExecutor();
		running = null;
		ShadowJobWork.ENQUEUED.clear();
		freshProcess();
	}

	/** Drops the JVM-wide state that a new process of the app would not carry over. */
	static void freshProcess() {
		// Both defaults are JVM-wide and would carry the last test's cookies and cache into this
		// one.
		CookieHandler.setDefault(null);
		ResponseCache.setDefault(null);
		try {
			for (final String name : SINGLETONS) {
				// Each listed class must keep itself in a static field named instance, or the
				// lookup throws; the list must follow the app's classes.
				final Field instance = Class.forName("de.dallevan.musiksammler." + name).getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
			// The broadcast manager is a process-wide singleton holding the receivers the last
			// test's screens registered.
			final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (ImageLoader.getInstance().isInited()) {
			// ImageLoader keeps its first configuration until destroyed, so the next start can set
			// it up anew.
			ImageLoader.getInstance().destroy();
		}
	}

	/** A new process of the app over the same app files: fresh JVM-wide state, then the Application starts. */
	static void restartApp() {
		// State goes first, so onCreate builds new singletons rather than finding the old ones.
		freshProcess();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Hands each intent the app enqueued for the intent service to onHandleWork, as the system's job would. */
	static void runWork() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent != null && MusikSammlerIntentService.class.getName().equals(intent.getComponent().getClassName())) {
			// Work must reach the service only through the job queue; a plain start besides it
			// would run each item twice.
			throw new AssertionError("work started as a plain service too, which runs it twice before Android 8: " + intent);
		}
		// A new item starts only when none is running, so items run one at a time and each call
		// starts at most one.
		while ((running == null || running.isDone()) && (intent = ShadowJobWork.ENQUEUED.poll()) != null) {
			final Intent work = intent;
			// The service is created on the main looper, as the system does; only onHandleWork
			// moves to the worker thread.
			final MusikSammlerIntentService service = Robolectric.buildService(MusikSammlerIntentService.class, work).create().get();
			running = worker.submit(() -> {
				// onHandleWork is protected, hence the reflective call.
				final Method onHandleWork = MusikSammlerIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
				onHandleWork.setAccessible(true);
				return onHandleWork.invoke(service, work);
			});
		}
	}

	/** Runs the work and the main looper until done holds, failing after the time limit or when work fails. */
	static void await(final String what, final BooleanSupplier done) {
		// The limit is counted once for the whole wait, not per round.
		final long end = System.currentTimeMillis() + TIME_LIMIT_MS;
		while (true) {
			// Moves the main looper's clock by 10 ms so posted and delayed tasks, such as toasts,
			// come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (running != null && running.isDone()) {
				try {
					// A failed work item fails the wait with its own exception instead of a later
					// timeout.
					running.get();
				} catch (Exception e) {
					throw new AssertionError("work failed while waiting for " + what, e);
				}
			}
			// The condition is checked before the time limit, so one met in the last round still
			// passes.
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// After the check, so a condition met without further work returns before the next
			// item starts.
			runWork();
			try {
				// A real pause lets the worker thread get on; the looper's clock alone does not
				// move it.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs all work the app has handed on, and what that work starts in turn, to its end. */
	static void awaitWork() {
		// Work that enqueues more work keeps the wait going until the queue is empty and nothing
		// runs.
		await("the work to end", () -> (running == null || running.isDone()) && ShadowJobWork.ENQUEUED.isEmpty());
	}

	/** The first view of the given type in the tree, or null. */
	static <T> T find(final View view, final Class<T> type) {
		// The view itself counts, then its children depth first, so the first match in tree order
		// wins.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether the image view shows a loaded picture rather than nothing or one of the app's placeholders. */
	static boolean showsImage(final View view) {
		final Drawable shown = ((ImageView) view).getDrawable();
		final Context context = view.getContext();
		// Drawables loaded from one resource share their constant state, so comparing it by
		// identity spots the placeholders.
		return shown instanceof BitmapDrawable
				&& shown.getConstantState() != context.getDrawable(R.drawable.missing_cover).getConstantState()
				&& shown.getConstantState() != context.getDrawable(R.drawable.unknown).getConstantState();
	}

	/** The site stand-in's accounts as data-file lines, to see what the app changed there. */
	@SuppressWarnings("unchecked")
	static String siteState() {
		return ((java.util.function.Supplier<String>) System.getProperties().get("site.standin.dump")).get();
	}

	/** Runs a scheduled job the way the system would, until it calls jobFinished. */
	static void runJob(final Class<? extends JobService> job) {
		final JobService service = Robolectric.buildService(job).create().get();
		// The job gets null parameters, so jobs run this way must not read them.
		service.onStartJob(null);
		await(job.getSimpleName(), () -> shadowOf(service).getIsJobFinished());
	}
}
