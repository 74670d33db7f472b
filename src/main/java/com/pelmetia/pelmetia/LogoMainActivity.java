/*
 * Runs at launch and routes the user 500 ms after creation. With a network connection it sets up
 * the local database, the Facebook SDK and the UserInfoContainer arrays, and records any link
 * query parameters in UserInfoContainer.linkParams. It then takes one path: a reset link is
 * verified and opens ResetPasswordActivity, no saved email opens LoadUserDataActivity, and saved
 * credentials trigger a fresh login. That login either fetches data or wipes the credentials and
 * opens UserBoardingActivity, while without a connection NoConnectionActivity opens. Login and
 * verification threads are joined on the main thread.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmetia.pelmetia.utils.DbHandler;

public class LogoMainActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final Handler handler = new Handler();
        // The runnable is posted on the main thread to run 500 ms later, so the logo layout shows
        // before any routing work starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserInfoContainer.isNetworkAvailable(getApplicationContext())) {
                    // The database, SDK and arrays are set up only when online; the offline branch
                    // skips all of them.
                    UserInfoContainer.mDb = new DbHandler(getApplicationContext());
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    AppEventsLogger.activateApp(getApplication());

                    final ProgressBar loadingPB = (ProgressBar) findViewById(R.id.logoLoadingProgressBar);
                    final TextView loadingCaptionTV = (TextView) findViewById(R.id.logoLoadingCaption);

                    ImageView logoIV = (ImageView) findViewById(R.id.logoImage);
                    logoIV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    // Initialize UserInfoContainer arrays
                    UserInfoContainer.initAssocArrays();

                    SharedPreferences sharedPref = getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);

                    // Parse Email Verification or Reset Passwd Callback Params
                    Uri mCallbackUri = getIntent().getData();
                    String email_vrf_str = "";
                    if (mCallbackUri != null) {
                        // Any non-empty mrp value later selects the reset branch, but the reset
                        // fields are stored only when type is absent or empty and mrp equals "1".
                        email_vrf_str = mCallbackUri.getQueryParameter("mrp");

                        String vrfTypeStr = mCallbackUri.getQueryParameter("type");
                        if (vrfTypeStr == null || vrfTypeStr.isEmpty()) {
                            // For example, a link with mrp=1, p and e stores three entries: mrp,
                            // reset_passwd taken from p, and reset_email taken from e.
                            if (mCallbackUri.getQueryParameter("mrp") != null && mCallbackUri.getQueryParameter("mrp").equals("1")) {
                                UserInfoContainer.linkParams.putString("mrp", mCallbackUri.getQueryParameter("mrp"));
                                UserInfoContainer.linkParams.putString("reset_passwd", mCallbackUri.getQueryParameter("p"));
                                UserInfoContainer.linkParams.putString("reset_email", mCallbackUri.getQueryParameter("e"));
                            }
                        } else {
                            // Typed links keep their type. A playlist link adds plid, a search
                            // link adds q and p, and any other type stores nothing more.
                            UserInfoContainer.linkParams.putString("type", mCallbackUri.getQueryParameter("type"));

                            if (mCallbackUri.getQueryParameter("type").equals("playlist")) {
                                UserInfoContainer.linkParams.putString("plid", mCallbackUri.getQueryParameter("plid"));
                            } else if (mCallbackUri.getQueryParameter("type").equals("search")) {
                                UserInfoContainer.linkParams.putString("q", mCallbackUri.getQueryParameter("q"));
                                UserInfoContainer.linkParams.putString("p", mCallbackUri.getQueryParameter("p"));
                            }
                        }
                    }

                    // email_vrf_str is null when the link has no mrp parameter, hence the null
                    // test before isEmpty.
                    if (email_vrf_str != null && !email_vrf_str.isEmpty()) {
                        Intent resetPasswdIntent = new Intent(LogoMainActivity.this, ResetPasswordActivity.class);

                        // Run Reset Passwd Verification Thread
                        try {
                            // These fields are set just before the verification thread starts, and
                            // isResetPasswd is read once the joined thread ends.
                            UserInfoContainer.userEmail = UserInfoContainer.linkParams.getString("reset_email");
                            UserInfoContainer.verifyHashedUserPasswd = UserInfoContainer.linkParams.getString("reset_passwd");
                            Thread resetPasswdVerificationThread = UserInfoContainer.resetPasswdVerificationThread();
                            resetPasswdVerificationThread.join();

                            if (UserInfoContainer.isResetPasswd) {
                                // Success passes mrp on as an extra. The failure path opens the
                                // same activity without it, after a red toast and blanked user
                                // fields.
                                resetPasswdIntent.putExtra("mrp", UserInfoContainer.linkParams.getString("mrp"));
                                startActivity(resetPasswdIntent);
                            } else {
                                Toast emailVrfFailure = Toast.makeText(LogoMainActivity.this, "Reset Password Authentication Failed", Toast.LENGTH_LONG);
                                TextView textViewError = (TextView) emailVrfFailure.getView().findViewById(android.R.id.message);
                                textViewError.setTextColor(Color.RED);
                                emailVrfFailure.show();

                                // Clear Current User Parameters
                                UserInfoContainer.userEmail = "";
                                UserInfoContainer.hashedPwd = "";
                                UserInfoContainer.userName = "";
                                startActivity(resetPasswdIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Check whether a stored login email exists
                        String usrEmail = sharedPref.getString("user_email", "");
                        // getString with default "" returns empty when no login was saved, which
                        // sends a first-time user to LoadUserDataActivity with cleared fields.
                        if (usrEmail == null || usrEmail.isEmpty()) {
                            UserInfoContainer.userEmail = "";
                            UserInfoContainer.hashedPwd = "";
                            UserInfoContainer.userName = "";

                            // Initialize Login Helper Vars & Open LoadUserDataActivity
                            LoginHelper.sharedPref = getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);
                            LoginHelper.isFb = false;

                            Intent loadUserDataIntent = new Intent(LogoMainActivity.this, LoadUserDataActivity.class);
                            startActivity(loadUserDataIntent);
                        } else {
                            // The saved SHA-512 hex hash is reused directly, and no password is
                            // read here.
                            String hashedPwd = sharedPref.getString("user_hashed_pwd", "");
                            UserInfoContainer.userEmail = usrEmail;
                            UserInfoContainer.hashedPwd = hashedPwd;
                            Thread loginThread = UserInfoContainer.startLoginThread();

                            try {
                                loginThread.join();
                                LoginHelper.sharedPref = getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);

                                if (UserInfoContainer.isLoggeIn) {
                                    // The progress views become visible only for a restored login,
                                    // while FetchDataHelper loads the user's data.
                                    loadingPB.setVisibility(View.VISIBLE);
                                    loadingCaptionTV.setVisibility(View.VISIBLE);

                                    FetchDataHelper.fetchData(LogoMainActivity.this);
                                } else {
                                    // A failed automatic login blanks the saved email and hash, so
                                    // the next launch takes the no-saved-email branch.
                                    SharedPreferences.Editor logoutEditor = sharedPref.edit();
                                    logoutEditor.putString("user_email", "");
                                    logoutEditor.putString("user_hashed_pwd", "");
                                    logoutEditor.commit();
                                    UserInfoContainer.userEmail = "";
                                    UserInfoContainer.hashedPwd = "";

                                    // Open up User Boarding Activity
                                    Intent startUserBoardingIntent = new Intent(LogoMainActivity.this, UserBoardingActivity.class);
                                    startActivity(startUserBoardingIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }  
                } else {
                    // Open Up No Connection Activity
                    Intent noConnectionIntent = new Intent(LogoMainActivity.this, NoConnectionActivity.class);
                    startActivity(noConnectionIntent);
                }

            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same shared visibility flag as the login screen: 0 while paused, 1 after resume.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfoContainer.activityVisible = 1;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Logo_");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
