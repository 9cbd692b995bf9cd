package de.dallevan.musiksammler;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The system's work queue behind JobIntentService.enqueueWork: Robolectric's job scheduler keeps the job
 * but drops its work item, so this keeps each item's intent for Host to hand to onHandleWork, as the
 * system's job would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

	/**
	 * Shared by every test and filled from any thread that enqueues work, hence a concurrent
	 * queue.
	 */
	static final Queue<Intent> ENQUEUED = new ConcurrentLinkedQueue<>();

	@Implementation
	@Override
	public int enqueue(final JobInfo job, final JobWorkItem work) {
		// Kept before delegating, so the intent is held even though the scheduler drops the work
		// item.
		ENQUEUED.add(work.getIntent());
		return super.enqueue(job, work);
	}
}
