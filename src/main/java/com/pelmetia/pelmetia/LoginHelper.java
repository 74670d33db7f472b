/*
 * Holds the login state shared between screens and runs the account calls behind them. Callers
 * first assign the static inputs: name, email, password, isFb, sharedPref and, for form logins,
 * userPwdInput. They then call performLogin or performSignup, which hash the password into
 * UserInfoContainer, start a worker thread from UserInfoContainer, wait for it, and read
 * UserInfoContainer.isLoggeIn. On success the credentials are saved to sharedPref, and a
 * background thread repeats the login once a minute until isLoggeIn turns false. sendLogout and
 * loginCleanup undo this, and performResetPassword follows the same hash, start and join pattern.
 */
package com.pelmetia.pelmetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class LoginHelper {

    /**
     * Inputs set by the screens before performLogin or performSignup. prepareLoginParams copies
     * them into UserInfoContainer, and resetLoginParams blanks them.
     */
    public static String userUsername = "", userEmail = "", userPwd = "";
    /**
     * True for a Facebook sign-in, in which case performSignup leaves userPwdInput untouched.
     */
    public static boolean isFb;
    /**
     * userPwdInput must be set before a form login, since a failed login clears its text.
     */
    public static EditText userNameInput, userEmailInput, userPwdInput;
    /**
     * Preference file that the credentials are written to and cleared from. It must be assigned
     * before performLogin, performSignup or loginCleanup runs.
     */
    public static SharedPreferences sharedPref;

    private static Handler mHandler = new Handler();

    /**
     * Keeps the server session alive by resending the saved email and hash with the first cookie
     * while UserInfoContainer.isLoggeIn stays true. loginCleanup sets that flag false, so the loop
     * ends after its current sleep. Each successful login or sign-up starts one more thread
     * running this loop.
     */
    private static Runnable periodicLoginRunnable = new Runnable() {
        @Override
        public void run() {
            while (UserInfoContainer.isLoggeIn) {
                String urlToUse = "https://media-service.example/login/includes/process_login.php";
                Map<String, String> onParams = new HashMap<String, String>();

                onParams.put("email", UserInfoContainer.userEmail);
                onParams.put("p", UserInfoContainer.hashedPwd);

                HttpRequest mResult = HttpRequest.sendUserHttpPostRequest(urlToUse, onParams, UserInfoContainer.cookieStr[0]);

                // A failed request waits for the next round too, once a minute.
                mResult.ok();
                try {
                    // An interrupt only cuts the current wait short; the loop keeps running as
                    // long as isLoggeIn holds.
                    Thread.sleep(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private static void resetLoginParams() {
        userUsername = "";
        userEmail = "";
        userPwd = "";
        isFb = false;
    }

    /**
     * Hashes userPwd with SHA-512 into lowercase hex in UserInfoContainer.hashedPwd and copies the
     * identity fields. Sign-up keeps the user name and sets overrideSignup to "1", while login
     * blanks the name and sets "0". If UTF-8 encoding fails, the exception is printed before any
     * field changes.
     */
    private static void prepareLoginParams(boolean signup) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] hashBytes = md.digest(userPwd.getBytes("UTF-8"));

            if (signup) {
                UserInfoContainer.userName = userUsername;
                UserInfoContainer.userEmail = userEmail;
                UserInfoContainer.overrideSignup = "1";
            } else {
                UserInfoContainer.userName = "";
                UserInfoContainer.userEmail = userEmail;
                UserInfoContainer.overrideSignup = "0";
            }

            StringBuilder hexString = new StringBuilder();
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so each
            // byte gives exactly two digits. For example, byte 0x0A becomes 10 + 256 = 266, which
            // is "10a" and then "0a". The 64-byte digest therefore yields 128 characters.
            for (int i = 0; i < hashBytes.length; ++i)
                hexString.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));

            UserInfoContainer.hashedPwd = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing SHA-512 becomes an unchecked exception, which performLogin and
            // performSignup catch before returning false.
            throw new RuntimeException("No Such Algorithm");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); // UTF-8 Encoding Not Supported
        }
    }

    /**
     * Returns the app to a logged-out state. It drops the cached JSON and lists, clears the user
     * fields and login inputs, and empties the whole preference file. Setting isLoggeIn false also
     * stops the periodic login loop, and flushListenQueue decides whether the listen queue is
     * kept.
     */
    public static void loginCleanup(boolean flushListenQueue) {
        // Clear Json
        UserInfoContainer.plNamesJsonArray = null;
        UserInfoContainer.favTracksJsonArray = null;
        UserInfoContainer.tracksHistoryJsonArray = null;
        UserInfoContainer.homeFeedJsonArray = null;

        // Clear Arrays
        UserInfoContainer.plNamesArr.clear();
        UserInfoContainer.favTracksArr.clear();
        UserInfoContainer.favHash.clear();
        UserInfoContainer.trackHistoryArr.clear();
        UserInfoContainer.homeFeedArr.clear();
        if (flushListenQueue) {
            UserInfoContainer.listenQueueArr.clear();
        }

        // Clear TracksResult Class Members
        UserInfoContainer.mTrackResItem.mTracksResArr.clear();
        UserInfoContainer.mTrackResItem.mResultsItem = null;

        // Clear User Info
        UserInfoContainer.isLoggeIn = false;
        UserInfoContainer.userEmail = "";
        UserInfoContainer.userName = "";
        UserInfoContainer.hashedPwd = "";
        UserInfoContainer.overrideSignup = "";

        // Clear Login Params
        LoginHelper.resetLoginParams();

        // Update SharedPreferences
        SharedPreferences.Editor logoutEditor = LoginHelper.sharedPref.edit();
        // clear() removes every key in the file, not just the three credential entries, and
        // commit() writes the change synchronously.
        logoutEditor.clear();
        logoutEditor.commit();
    }

    /**
     * Logs out of Facebook at once, then sends the server logout off the main thread. Local state
     * is cleared and UserBoardingActivity opened only when that request succeeds. context must be
     * a MusicTabsActivity, which is finished after the switch.
     */
    public static void sendLogout(final Context context) {
        final Intent userBoardingIntent = new Intent(context, UserBoardingActivity.class);

        // Facebook
        LoginManager.getInstance().logOut();

        AsyncTask<Void, Void, Void> background = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void[] params) {
                String urlToUse = "https://media-service.example/login/includes/logout.php";
                Map<String, String> onParams = new HashMap<String, String>();
                HttpRequest mResult = HttpRequest.sendUserHttpPostRequest(urlToUse, onParams, UserInfoContainer.cookieStr[0]);
                if (mResult.ok()) {
                    loginCleanup(true);
                    // Open Up User Boarding Activity & Finish Music Tabs Activity
                    userBoardingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(userBoardingIntent);
                    ((MusicTabsActivity)context).finish();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        // From Honeycomb on, this picks the thread pool so the logout does not wait behind other
        // AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            background.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            background.execute();
        }
    }

    /**
     * Blocks the caller until the login thread finishes, then decides by
     * UserInfoContainer.isLoggeIn. Success stores name, email and hash and starts the keep-alive
     * thread. Failure clears the password box and the email and hash fields and shows a red toast.
     * Any exception is printed and the method returns false.
     */
    public static boolean performLogin(final Context context) {
        try {
            // Prepare Login Parameters
            LoginHelper.prepareLoginParams(false);

            // Run Login Thread
            Thread loginThread = UserInfoContainer.startLoginThread();
            loginThread.join();

            if (UserInfoContainer.isLoggeIn) {
                // Login Success; Update SharedPreferences
                SharedPreferences.Editor loginEditor = LoginHelper.sharedPref.edit();
                loginEditor.putString("user_name", UserInfoContainer.userName);
                loginEditor.putString("user_email", UserInfoContainer.userEmail);
                loginEditor.putString("user_hashed_pwd", UserInfoContainer.hashedPwd);
                loginEditor.commit();

                // Start Periodic Login
                new Thread(periodicLoginRunnable).start();

                return true;
            }

            // Clear Password & Show Error Toast
            LoginHelper.userPwdInput.setText("");
            UserInfoContainer.userEmail = "";
            UserInfoContainer.hashedPwd = "";

            Toast loginFailToast = Toast.makeText(context, "Login Failure!", Toast.LENGTH_LONG);
            TextView textViewError = (TextView) loginFailToast.getView().findViewById(android.R.id.message);
            textViewError.setTextColor(Color.RED);
            loginFailToast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Null is invalid, and any other input must fully match the platform email pattern. An invalid
     * address raises a red toast here, so callers only need the boolean.
     */
    public final static boolean isValidEmail(Context context, CharSequence target) {
        boolean validEmail;
        if (target == null) {
            validEmail = false;
        } else {
            validEmail = Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

        if (!validEmail) {
            Toast invalidEmailToast = Toast.makeText(context, "Invalid Email!", Toast.LENGTH_LONG);
            TextView textViewError = (TextView) invalidEmailToast.getView().findViewById(android.R.id.message);
            textViewError.setTextColor(Color.RED);
            invalidEmailToast.show();
        }
        return validEmail;
    }

    /**
     * Same flow as performLogin, but it runs the sign-up thread with overrideSignup set to "1". On
     * failure it also clears the user name, and it clears the password box only for non-Facebook
     * sign-ups.
     */
    public static boolean performSignup(final Context context) {
        try {
            // Prepare Signup Parameters
            LoginHelper.prepareLoginParams(true);

            // Run Signup Thread
            Thread signupThread = UserInfoContainer.startSignupThread();
            signupThread.join();

            if (UserInfoContainer.isLoggeIn) {
                // Signup Success; Update SharedPreferences
                SharedPreferences.Editor loginEditor = LoginHelper.sharedPref.edit();
                loginEditor.putString("user_name", UserInfoContainer.userName);
                loginEditor.putString("user_email", UserInfoContainer.userEmail);
                loginEditor.putString("user_hashed_pwd", UserInfoContainer.hashedPwd);
                loginEditor.commit();

                // Start Periodic Login
                new Thread(periodicLoginRunnable).start();

                return true;
            }

            // Clear Password & Show Error Toast
            if (!LoginHelper.isFb) { LoginHelper.userPwdInput.setText(""); }
            UserInfoContainer.userName = "";
            UserInfoContainer.userEmail = "";
            UserInfoContainer.hashedPwd = "";

            Toast loginSignupFailToast = Toast.makeText(context, "Sign-up Failure!", Toast.LENGTH_LONG);
            TextView textViewError = (TextView) loginSignupFailToast.getView().findViewById(android.R.id.message);
            textViewError.setTextColor(Color.RED);
            loginSignupFailToast.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Hashes newPasswd into verifyHashedUserPasswd the same way prepareLoginParams does, then runs
     * the reset thread and waits for it. An empty newPasswd skips hashing and leaves the field
     * cleared. isResetPasswd is put back to false on success, so a later call does not see this
     * success.
     */
    public static boolean performResetPassword(String userEmail, String newPasswd) {
        try {
            // Prepare Reset Password Parameters
            UserInfoContainer.userEmail = userEmail;
            UserInfoContainer.verifyHashedUserPasswd = "";

            if (!newPasswd.isEmpty()) {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                byte[] hashBytes = md.digest(newPasswd.getBytes("UTF-8"));

                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < hashBytes.length; ++i) {
                    hexString.append(Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                UserInfoContainer.verifyHashedUserPasswd = hexString.toString();
            }

            // Run Reset Password Thread
            Thread resetPasswdThread = UserInfoContainer.resetPasswdThread();
            resetPasswdThread.join();

            if (UserInfoContainer.isResetPasswd) {
                // Reset Password Success;
                UserInfoContainer.isResetPasswd = false;
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
