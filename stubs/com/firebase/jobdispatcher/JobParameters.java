/*
 * Stand-in for Firebase JobDispatcher's JobParameters, which no registry serves.
 */
package com.firebase.jobdispatcher;

/**
 * Has no members, unlike the real interface, which gives the job's tag and other settings.
 */
public interface JobParameters {
}
