/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry serves: only
 * the members the app calls. Scheduling a job runs its service's onStartJob at once.
 */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        try {
            // The instance is built by reflection with no Android Context attached and never
            // started as a service, unlike the real dispatcher, where the system creates and runs
            // the JobService.
            job.service.newInstance().onStartJob(new JobParameters() {
            });
            return 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
