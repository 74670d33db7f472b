/*
 * Entry screen for signed-out users, which opens the log-in or sign-up screen when its buttons
 * fragment reports the choice.
 */
package com.pelmetia.pelmetia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The signed-out start: its buttons fragment leads to log-in or sign-up.
 */
public class UserBoardingActivity extends AppCompatActivity
        implements UserBoardingButtonsFragment.BoardingButtonsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_boarding);
    }

    @Override
    public void moveToBoardingIntent(String strToken) {
        // Tokens other than "login" and "signup" are ignored; a null token throws.
        if (strToken.equals("login")) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (strToken.equals("signup")) {
            startActivity(new Intent(this, SignupActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared visibility flag is 1 only between this screen's resume and pause, so other
        // code can tell whether this screen is in front.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfoContainer.activityVisible = 1;
    }
}
