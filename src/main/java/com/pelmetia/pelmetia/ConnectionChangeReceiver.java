/*
 * Broadcast receiver that opens NoConnectionActivity when the device loses its connection while an
 * app activity is marked visible. A connected network of any type leads to no action, and if
 * UserInfoContainer.activityVisible is not 1 the broadcast is ignored.
 */
package com.pelmetia.pelmetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A null active network means there is no network at all, and it is handled the same way
        // as a disconnected one.
        if (activeNetwork != null) {
            if(activeNetwork.isConnected()){

                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                }else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                }else{
                }
            }else{
                if(UserInfoContainer.activityVisible == 1){
                    Intent noConIntent = new Intent();
                    noConIntent.setClassName("com.pelmetia.pelmetia",
                            "com.pelmetia.pelmetia.NoConnectionActivity");
                    // A receiver's Context is not an Activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    noConIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(noConIntent);
                }
            }
        }else{
            if(UserInfoContainer.activityVisible == 1){
                Intent noConIntent = new Intent();
                noConIntent.setClassName("com.pelmetia.pelmetia",
                        "com.pelmetia.pelmetia.NoConnectionActivity");
                noConIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(noConIntent);
            }
        }

    }
}
