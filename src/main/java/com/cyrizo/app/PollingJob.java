/*
 * Runs PollingPush.check on a new thread for each scheduled job.
 */
package com.cyrizo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class PollingJob extends JobService {
  @Override public boolean onStartJob(JobParameters parameters) {
    new Thread(() -> {
      try { PollingPush.check(getApplicationContext()); }
      finally { jobFinished(parameters, false); }
    }, "72virgin-ajax-poll").start();
    // true keeps the job running until jobFinished, which the finally block calls even if check
    // throws.
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
