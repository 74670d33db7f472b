/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver, which no registry serves: the app only
 * creates it to hand to FirebaseJobDispatcher.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    /**
     * The context is ignored; the real driver uses it to reach Google Play services.
     */
    public GooglePlayDriver(Context context) {
    }
}
