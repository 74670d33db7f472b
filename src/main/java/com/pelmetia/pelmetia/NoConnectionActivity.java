package com.pelmetia.pelmetia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells the user there is no network connection.
 */
public class NoConnectionActivity extends AppCompatActivity {

    /**
     * Only shows the layout. Unlike UserBoardingActivity, it leaves activityVisible untouched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
    }
}
