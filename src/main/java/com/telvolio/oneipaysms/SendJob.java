/*
 * The background job that sends the queued SMS through Sender.flush: a periodic run every 15
 * minutes and a one-off retry with back-off, both waiting for a network.
 */
package com.telvolio.oneipaysms;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class SendJob extends JobService {

  private static final int PERIODIC = 1, RETRY = 2;

  static void schedulePeriodic(Context c) {
    schedule(c, new JobInfo.Builder(PERIODIC, new ComponentName(c, SendJob.class))
        .setPeriodic(15 * 60 * 1000L));
  }

  static void scheduleRetry(Context c) {
    // A retry that is pending, or running and failing now, keeps its back-off instead of restarting.
    for (JobInfo j : c.getSystemService(JobScheduler.class).getAllPendingJobs())
      if (j.getId() == RETRY) return;
    schedule(c, new JobInfo.Builder(RETRY, new ComponentName(c, SendJob.class))
        .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL));
  }

  static void cancelAll(Context c) { c.getSystemService(JobScheduler.class).cancelAll(); }

  private static void schedule(Context c, JobInfo.Builder b) {
    c.getSystemService(JobScheduler.class)
        .schedule(b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
  }

  @Override public boolean onStartJob(JobParameters p) {
    new Thread(() -> jobFinished(p, !Sender.flush(this))).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters p) { return true; }
}
