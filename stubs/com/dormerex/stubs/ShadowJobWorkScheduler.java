// Stand-in for Android's job scheduler: the work enqueued for a job is kept (Robolectric's shadow
// drops it) until the host hands it to the job's service, as the scheduler does.
package com.dormerex.stubs;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobWorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /** Work enqueued and not yet run, oldest first. */
    static final Queue<JobWorkItem> work = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item);
        return super.enqueue(job, item);
    }
}
