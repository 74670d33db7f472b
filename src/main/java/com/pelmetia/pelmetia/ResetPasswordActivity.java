/*
 * Shows one of two forms, chosen by whether the launching intent carries an "mrp" extra. Without
 * it, an email form asks LoginHelper to reset the password for that address. With it, a form takes
 * an email, a new password and its confirmation, and asks LoginHelper to set that password. Both
 * forms hide the keyboard on tap and report the result in a toast. Success opens
 * UserBoardingActivity. Each resume marks the activity visible in UserInfoContainer and logs an
 * analytics event.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ResetPasswordActivity extends AppCompatActivity{

    /**
     * Created in onCreate and used in onResume, which always follows onCreate, so it is set before
     * use.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        final RelativeLayout changePasswdLayout = (RelativeLayout)findViewById(R.id.reset_passwd_passwd_layout);
        final RelativeLayout resetPasswdLayout = (RelativeLayout)findViewById(R.id.reset_passwd_email_layout);
        // Icon font loaded from assets and applied to the field icons of whichever form is shown.
        Typeface mFontAwesome = Typeface.createFromAsset( getAssets(), "fonts/fontawesome.ttf");
        // Only the presence of "mrp" matters; its value is never read.
        if(intent.getStringExtra("mrp") == null)
        {
            changePasswdLayout.setVisibility(RelativeLayout.GONE);
            resetPasswdLayout.setVisibility(RelativeLayout.VISIBLE);

            final TextView resetEmailIcon = (TextView)findViewById(R.id.resetEmailFont);
            resetEmailIcon.setTypeface(mFontAwesome);
            resetEmailIcon.setText("\uf0e0");

            Button resetButton = (Button)findViewById(R.id.resetButton);
            resetButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Called synchronously on the main thread inside the click. The reset form
                    // passes an empty string as the password argument, while the change form
                    // passes the typed new password.
                    boolean rp = LoginHelper.performResetPassword(((EditText)findViewById(R.id.resetEmail)).getText().toString(),"");

                    if(rp)
                    {
                        Toast.makeText(ResetPasswordActivity.this, "Link was sent to your Email", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(ResetPasswordActivity.this, UserBoardingActivity.class);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(ResetPasswordActivity.this, "Reset Password Failure!", Toast.LENGTH_LONG);
                        // The view of a toast made by makeText holds its text under
                        // android.R.id.message, which is how the message is turned red.
                        TextView errorText = toast.getView().findViewById(android.R.id.message);
                        errorText.setTextColor(Color.RED);
                        toast.show();
                    }
                }
            });
        }
        else
        {
            changePasswdLayout.setVisibility(RelativeLayout.VISIBLE);
            resetPasswdLayout.setVisibility(RelativeLayout.GONE);

            final TextView changePasswdEmailFontIcon = (TextView)findViewById(R.id.changePasswdEmailFont);
            changePasswdEmailFontIcon.setTypeface(mFontAwesome);
            // The change form's email icon uses the same glyph code as the reset form, and both
            // password fields share another glyph.
            changePasswdEmailFontIcon.setText("\uf0e0");

            final TextView changePwdFontIcon = (TextView)findViewById(R.id.changePwdFont);
            changePwdFontIcon.setTypeface(mFontAwesome);
            changePwdFontIcon.setText("\uf023");

            final TextView confirmPwdFontIcon = (TextView)findViewById(R.id.confirmPwdFont);
            confirmPwdFontIcon.setTypeface(mFontAwesome);
            confirmPwdFontIcon.setText("\uf023");

            Button changePasswdButton = (Button)findViewById(R.id.changePasswdButton);
            changePasswdButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    final String new_passwd_email = ((EditText) findViewById(R.id.changePasswdEmail)).getText().toString();
                    final String new_passwd = ((EditText) findViewById(R.id.changePwdPwd)).getText().toString();
                    final String confirm_passwd = ((EditText) findViewById(R.id.confirmPwd)).getText().toString();

                    // Exact comparison, case and whitespace included. A mismatch shows an error
                    // and keeps the form open without contacting LoginHelper.
                    if(new_passwd.equals(confirm_passwd)) {
                        // do the save of the password
                        // Mandatory that we are passing an EMAIL (LOGIN ATTRIBUTE)
                        boolean rp = LoginHelper.performResetPassword(new_passwd_email, new_passwd);

                        if(rp) {
                            Toast.makeText(ResetPasswordActivity.this, "Password Changed", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(ResetPasswordActivity.this, UserBoardingActivity.class);
                            startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(ResetPasswordActivity.this, "Reset Password Failure", Toast.LENGTH_LONG);
                            TextView errorText = toast.getView().findViewById(android.R.id.message);
                            errorText.setTextColor(Color.RED);
                            toast.show();
                            // Once the passwords matched, failure also opens UserBoardingActivity,
                            // so the form is left on either outcome.
                            Intent intent = new Intent(ResetPasswordActivity.this, UserBoardingActivity.class);
                            startActivity(intent);
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(ResetPasswordActivity.this, "Passwords do not match", Toast.LENGTH_LONG);
                        TextView errorText = toast.getView().findViewById(android.R.id.message);
                        errorText.setTextColor(Color.RED);
                        toast.show();
                    }

                }
            });
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared here and set again in onResume, so the flag is 1 only between this activity's
        // resume and pause.
        UserInfoContainer.activityVisible = 0;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UserInfoContainer.activityVisible = 1;

        Bundle bundle = new Bundle();
        // Every resume, not just the first, logs a SELECT_CONTENT event carrying this screen's
        // item id.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ResetPassword_");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
