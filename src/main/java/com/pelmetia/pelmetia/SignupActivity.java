/*
 * Creates an account either from an email, username and password form or from a Facebook login, in
 * both cases by filling static fields of LoginHelper and calling LoginHelper.performSignup. On
 * success it starts LoadUserDataActivity as the only activity of a new task and finishes itself,
 * and on failure it hides the loading overlay and stays. Facebook results reach the registered
 * callback only because onActivityResult forwards them to callbackManager. onResume and onPause
 * set UserInfoContainer.activityVisible, and onResume also logs a screen view.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    /**
     * Created in onCreate before the Facebook button registers with it, and used by
     * onActivityResult when the login flow returns.
     */
    CallbackManager callbackManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The three icon labels below show as icons only with this typeface.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf");

        TextView signupEmailIcon = (TextView) findViewById(R.id.signupEmailFont);
        TextView signupUsernameIcon = (TextView) findViewById(R.id.signupUsernameFont);
        TextView signupPwdIcon = (TextView) findViewById(R.id.signupPwdFont);

        signupEmailIcon.setTypeface(myTypeface);
        signupUsernameIcon.setTypeface(myTypeface);
        signupPwdIcon.setTypeface(myTypeface);
        signupEmailIcon.setText("\uf0e0");
        signupUsernameIcon.setText("\uf007");
        signupPwdIcon.setText("\uf023");

        // Built once and shared by both signup paths, each of which sets the flags before starting
        // it.
        final Intent loadUserDataIntent = new Intent(SignupActivity.this, LoadUserDataActivity.class);

        Button signupButton = (Button) findViewById(R.id.singupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The overlay is shown first and hidden again on every exit from this handler,
                // including the early return for a bad email.
                RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.signupLoadingOverlay);
                loadingOverlay.setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);

                LoginHelper.userEmailInput = (EditText) findViewById(R.id.signupEmail);
                // Only the email is checked, and it is checked before the other fields are read,
                // so a rejected email leaves LoginHelper's username and password at whatever
                // values they already held.
                if (!LoginHelper.isValidEmail(SignupActivity.this, LoginHelper.userEmailInput.getText().toString())) {
                    loadingOverlay.setVisibility(View.GONE);
                    return;
                }
                LoginHelper.userPwdInput = (EditText) findViewById(R.id.signupPwd);
                LoginHelper.userNameInput = (EditText) findViewById(R.id.signupUsername);

                LoginHelper.userUsername = LoginHelper.userNameInput.getText().toString();
                LoginHelper.userEmail = LoginHelper.userEmailInput.getText().toString();
                LoginHelper.userPwd = LoginHelper.userPwdInput.getText().toString();
                // The Facebook path sets this to true, so it tells the two signup paths apart in
                // LoginHelper's shared state.
                LoginHelper.isFb = false;
                // Both paths pass the same private preferences file name, so login info from
                // either one lands in one place.
                LoginHelper.sharedPref = getSharedPreferences(
                        "userLoginInfo", Context.MODE_PRIVATE);



                // Called directly in the click handler, so its boolean result alone decides
                // whether the app moves on.
                if (LoginHelper.performSignup(SignupActivity.this)) {
                    // NEW_TASK with CLEAR_TASK clears every activity from the task, so Back cannot
                    // return to signup.
                    loadUserDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loadUserDataIntent);
                    SignupActivity.this.finish();

                    loadingOverlay.setVisibility(View.GONE);
                } else {
                    loadingOverlay.setVisibility(View.GONE);
                }
            }
        });

        final LoginButton loginFb = (LoginButton) findViewById(R.id.fbSignupButton);
        // The Graph request below asks for the email, name and birthday fields that these
        // permissions cover.
        loginFb.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        loginFb.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // Fetches the profile asynchronously with the new access token, so signup
                // continues only inside onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // A failed profile request gives no profile to sign up with.
                                if (object == null) {
                                    return;
                                }
                                RelativeLayout loadingOverlay = (RelativeLayout) findViewById(R.id.signupLoadingOverlay);
                                loadingOverlay.setVisibility(View.VISIBLE);
                                Log.v("SignupActivity", response.toString());

                                try {
                                    // getString throws JSONException when a field is absent, for
                                    // example a withheld email, which sends control to the catch
                                    // and skips signup.
                                    LoginHelper.userUsername = object.getString("name");
                                    LoginHelper.userEmail = object.getString("email");
                                    // On this path the Facebook user id from the access token is
                                    // stored as userPwd.
                                    LoginHelper.userPwd = loginResult.getAccessToken().getUserId().toString();
                                    LoginHelper.isFb = true;
                                    LoginHelper.sharedPref = getSharedPreferences(
                                            "userLoginInfo", Context.MODE_PRIVATE);



                                    if (LoginHelper.performSignup(SignupActivity.this)) {
                                        loadUserDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(loadUserDataIntent);
                                        SignupActivity.this.finish();

                                        loadingOverlay.setVisibility(View.GONE);
                                    } else {
                                        loadingOverlay.setVisibility(View.GONE);
                                    }

                                } catch (JSONException e) {
                                    // A missing field resets the hashed password in
                                    // UserInfoContainer and hides the overlay, and no signup is
                                    // attempted.
                                    UserInfoContainer.hashedPwd = "";
                                    loadingOverlay.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,name,birthday");
                request.setParameters(parameters);
                // Returns at once, and onCompleted runs later with the response.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.v("SignupActivity", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login result to the Facebook SDK, without which the callbacks registered in
        // onCreate never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Holds 0 while this screen is paused and 1 while it is resumed.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserInfoContainer.activityVisible = 1;
        Bundle bundle = new Bundle();
        // Unlike the results screen, this tag carries no user id.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Signup_");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
