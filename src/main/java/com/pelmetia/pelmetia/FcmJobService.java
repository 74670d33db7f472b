/*
 * Scheduled job that only logs a debug line; returning false from onStartJob marks the job
 * finished at once, and false from onStopJob asks for no retry.
 */
package com.pelmetia.pelmetia;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class FcmJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
