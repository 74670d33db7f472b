/*
 * Drives the sign-in screen, which offers an email/password form and a Facebook login button. Both
 * paths fill the static fields of LoginHelper and hand off to it, and on success they replace the
 * task with LoadUserDataActivity. The email path checks the address and then calls
 * LoginHelper.performLogin. The Facebook path requests the profile through the Graph API and calls
 * LoginHelper.performSignup with the returned name and email. A full-screen overlay is shown while
 * either call runs, and the lifecycle callbacks keep the shared UserInfoContainer.activityVisible
 * flag in step.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Toast;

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

public class LoginActivity extends AppCompatActivity {

    /**
     * Receives the results that the Facebook LoginButton delivers through onActivityResult. It is
     * created in onCreate, so onActivityResult relies on onCreate having run first.
     */
    CallbackManager callbackManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Icon font loaded from assets. The two label views below draw their text in it, so the
        // codes set on them show as glyphs from this font rather than as letters.
        Typeface mfont = Typeface.createFromAsset(getAssets(), "fonts/fontawesome.ttf");

        // Set Glyphs for Login Screen
        TextView loginEmailGlyph = (TextView) findViewById(R.id.loginEmailFont);
        TextView loginPwdGlyph = (TextView) findViewById(R.id.loginPwdFont);
        loginEmailGlyph.setTypeface(mfont);
        loginPwdGlyph.setTypeface(mfont);
        loginEmailGlyph.setText("\uF0E0");
        loginPwdGlyph.setText("\uF023");

        // One intent is shared by both login paths. Each path sets NEW_TASK|CLEAR_TASK before
        // starting it, so the login screen is dropped from the back stack.
        final Intent loadUserDataIntent = new Intent(this, LoadUserDataActivity.class);
        final Button loginBtn = (Button) findViewById(R.id.loginButton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RelativeLayout relativeLoadingView = (RelativeLayout) findViewById(R.id.loginLoadingOverlay);
                // The overlay goes up before any check so that a slow login shows progress, and
                // each branch below takes it down again.
                relativeLoadingView.setVisibility(View.VISIBLE);

                // Hide Keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // Set LoginHelper User Params
                LoginHelper.userEmailInput = (EditText) findViewById(R.id.loginEmail);
                // isValidEmail shows its own red toast for a bad or null address. This branch
                // therefore only drops the overlay and stops before any login state is touched.
                if (!LoginHelper.isValidEmail(LoginActivity.this, LoginHelper.userEmailInput.getText().toString())) {
                    relativeLoadingView.setVisibility(View.GONE);
                    return;
                }
                // performLogin clears this field's text when a login fails, so it must be assigned
                // before that call.
                LoginHelper.userPwdInput = (EditText) findViewById(R.id.loginPwd);
                // Email login carries no user name; prepareLoginParams(false) also blanks
                // UserInfoContainer.userName.
                LoginHelper.userUsername = "";
                LoginHelper.userEmail = LoginHelper.userEmailInput.getText().toString();
                LoginHelper.userPwd = LoginHelper.userPwdInput.getText().toString();
                LoginHelper.isFb = false;
                // performLogin writes the name, email and hash into this preference file when the
                // login succeeds.
                LoginHelper.sharedPref = getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);

                // performLogin blocks until its login thread finishes. It returns true only when
                // UserInfoContainer.isLoggeIn ends up set, and it shows the failure toast itself.
                if (LoginHelper.performLogin(LoginActivity.this)) {
                    loadUserDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(loadUserDataIntent);
                    finish();
                    relativeLoadingView.setVisibility(View.GONE);
                } else {
                    relativeLoadingView.setVisibility(View.GONE);
                }
            }
        });

        LoginButton fbLoginBtn = (LoginButton) findViewById(R.id.fbLoginButton);
        // The email permission lets the profile carry the email field read in onCompleted. If the
        // profile comes back without it, getString("email") throws and the JSONException branch
        // runs.
        fbLoginBtn.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
        callbackManager = CallbackManager.Factory.create();
        fbLoginBtn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The profile request runs asynchronously. Its callback, not onSuccess, does the
                // sign-up, and the overlay appears only after a profile object arrives.
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v("LoginActivity", response.toString());
                        // A failed profile request gives no profile to sign up with.
                        if (object == null) {
                            return;
                        }
                        final RelativeLayout relativeLoadingView = (RelativeLayout) findViewById(R.id.loginLoadingOverlay);
                        relativeLoadingView.setVisibility(View.VISIBLE);
                        try {
                            // Set LoginHelper User Params
                            LoginHelper.userUsername = object.getString("name");
                            LoginHelper.userEmail = object.getString("email");
                            // The user id from the access token is the value that
                            // prepareLoginParams hashes as the password for this sign-up.
                            LoginHelper.userPwd = loginResult.getAccessToken().getUserId().toString();
                            // isFb tells performSignup not to clear userPwdInput, because this
                            // path never assigns it.
                            LoginHelper.isFb = true;
                            LoginHelper.sharedPref = getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);

                            // Every Facebook login goes through performSignup, whose
                            // prepareLoginParams(true) sets UserInfoContainer.overrideSignup to
                            // "1". The call blocks until the sign-up thread ends.
                            if (LoginHelper.performSignup(LoginActivity.this)) {
                                loadUserDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(loadUserDataIntent);
                                finish();
                                relativeLoadingView.setVisibility(View.GONE);
                            } else {
                                relativeLoadingView.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            // getString throws when the name or email is missing. This branch
                            // blanks the hashed password and drops the overlay, and it shows no
                            // toast.
                            UserInfoContainer.hashedPwd = "";
                            relativeLoadingView.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                });

                Bundle params = new Bundle();
                // Only these profile fields are requested, and onCompleted reads name and email
                // from them.
                params.putString("fields", "email,name,birthday");
                graphRequest.setParameters(params);
                graphRequest.executeAsync();
            }


            @Override
            public void onCancel() {
                // A cancelled Facebook dialog is only logged, and the screen stays as it was.
                Log.v("LoginActivity", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Toast loginSignupFailToast = Toast.makeText(LoginActivity.this, "Login Failure!", Toast.LENGTH_LONG);
                // The toast's built-in message view is looked up so its text can be coloured red,
                // as the other failure toasts do.
                TextView textViewError = (TextView) loginSignupFailToast.getView().findViewById(android.R.id.message);
                textViewError.setTextColor(Color.RED);
                loginSignupFailToast.show();
            }
        });

        // Add OnClickListener for Forgot Password TextView
        TextView forgotPasswdTextView = (TextView) findViewById(R.id.loginForgotPwd);
        forgotPasswdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resetPasswdActivityIntent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(resetPasswdActivityIntent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // activityVisible is a flag shared across screens: 0 while this screen is paused, 1 while
        // it is in front.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfoContainer.activityVisible = 1;
        Bundle bundle = new Bundle();
        // Each resume logs a select-content analytics event tagged with this screen's item id.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Login_");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
