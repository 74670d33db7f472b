/*
 * Loading screen shown while the app's data is fetched. onCreate shows the layout, draws the logo
 * with a software layer and calls fetchData, which blocks until the home feed thread finishes and
 * later opens MusicTabsActivity. onResume and onPause set the shared activityVisible flag that
 * ConnectionChangeReceiver checks, and onResume logs an analytics event tagged with the current
 * user id.
 */
package com.pelmetia.pelmetia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LoadUserDataActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_user_data);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        ImageView startLogo = findViewById(R.id.logoUserDataImage);
        startLogo.setLayerType(ImageView.LAYER_TYPE_SOFTWARE,null);

        FetchDataHelper.fetchData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserInfoContainer.activityVisible = 0;
    }


    @Override
    protected void onResume() {
        super.onResume();
        UserInfoContainer.activityVisible = 1;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "LoadData"+"_"+UserInfoContainer.currUId);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

    }



}
