/*
 * Drives the app's account flows through its real screens under Robolectric: the boarding buttons,
 * email login, email signup, password reset by a mailed link, and sign-out. Each test types into
 * fields and clicks buttons, then uses launchStarted to wait for the screen the app opens next. It
 * checks the outcome through toasts, the static fields of UserInfoContainer, the "userLoginInfo"
 * preferences, and form posts to the local server that AppTest starts before every test. Accounts
 * that a test needs already are created on the server first with signUp, and AppTest resets the
 * app's static state between tests.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Casts the found view to EditText, so an id that names any other kind of view throws
     * ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The preferences file the login flow writes to; the tests read the keys user_email and
     * user_hashed_pwd from it.
     */
    private static SharedPreferences loginPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void boardingButtonsOpenLoginAndSignup() {
        // One boarding screen serves both clicks. launchStarted takes started intents off the
        // queue in order and drops the ones it does not match, so each check must follow its own
        // click.
        Activity boarding = Robolectric.buildActivity(UserBoardingActivity.class).setup().get();
        boarding.findViewById(R.id.loginBoardingButton).performClick();
        launchStarted(LoginActivity.class);
        boarding.findViewById(R.id.singupBoardingButton).performClick();
        launchStarted(SignupActivity.class);
    }

    @Test
    public void emailLoginStoresItAndOpensTheMainScreen() throws Exception {
        // The account must exist on the server before the login screen can succeed.
        signUp("eli@example.com", "pw123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginEmail, "eli@example.com");
        type(login, R.id.loginPwd, "pw123456");
        login.findViewById(R.id.loginButton).performClick();

        // The account was created without a user name, yet the test expects "eli", the part of the
        // email before the '@'.
        launchStarted(MusicTabsActivity.class);
        assertTrue(UserInfoContainer.isLoggeIn);
        assertEquals("eli", UserInfoContainer.userName);
        assertEquals("eli@example.com", loginPrefs().getString("user_email", ""));
        // The stored password is the lowercase hex SHA-512 of the typed one (128 characters), the
        // same string sha512 builds, not the plain text.
        assertEquals(sha512("pw123456"), loginPrefs().getString("user_hashed_pwd", ""));
    }

    @Test
    public void loginRefusesAnInvalidEmailAndAWrongPassword() throws Exception {
        signUp("eli@example.com", "pw123456");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first attempt uses a correct password with an email that has no '@', so only the
        // email check can fail.
        type(login, R.id.loginEmail, "eli.example.com");
        type(login, R.id.loginPwd, "pw123456");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid Email!", ShadowToast.getTextOfLatestToast());

        type(login, R.id.loginEmail, "eli@example.com");
        type(login, R.id.loginPwd, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Login Failure!", ShadowToast.getTextOfLatestToast());
        // A failed login clears the password field. text reads it through the decor view, the same
        // way it reads any other screen.
        assertEquals("", text(login.getWindow().getDecorView(), R.id.loginPwd));
        assertFalse(UserInfoContainer.isLoggeIn);
    }

    @Test
    public void signupCreatesTheAccountAndRefusesATakenEmail() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.signupEmail, "noa@example.com");
        type(signup, R.id.signupUsername, "Noa");
        type(signup, R.id.signupPwd, "tunes4me");
        signup.findViewById(R.id.singupButton).performClick();
        launchStarted(MusicTabsActivity.class);
        assertTrue(UserInfoContainer.isLoggeIn);
        assertEquals("Noa", UserInfoContainer.userName);
        // post throws AssertionError on a non-OK answer, so this line proves that the server
        // accepts the new account's email with the password hash the app sent.
        post("/login/includes/process_login.php", "", "email", "noa@example.com", "p", sha512("tunes4me"));

        // Clears the flag the first signup set, so the assertFalse below reflects only the second
        // attempt with the taken email.
        UserInfoContainer.isLoggeIn = false;
        signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.signupEmail, "noa@example.com");
        type(signup, R.id.signupUsername, "Someone");
        type(signup, R.id.signupPwd, "other");
        signup.findViewById(R.id.singupButton).performClick();
        assertEquals("Sign-up Failure!", ShadowToast.getTextOfLatestToast());
        assertFalse(UserInfoContainer.isLoggeIn);
    }

    /** Asks for a reset link for the email and returns the link the site mails. */
    private String requestResetLink(String email) {
        // When the reset screen is opened without a link, the new-password section stays hidden.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        assertEquals(View.GONE, reset.findViewById(R.id.reset_passwd_passwd_layout).getVisibility());
        type(reset, R.id.resetEmail, email);
        // The reset mail shows up on standard output. It is captured only while the click runs,
        // and finally restores the stream even if the click throws.
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(mail, true));
        try {
            reset.findViewById(R.id.resetButton).performClick();
        } finally {
            System.setOut(out);
        }
        assertEquals("Link was sent to your Email", ShadowToast.getTextOfLatestToast());
        // After the link is sent, the app goes back to the boarding screen.
        launchStarted(UserBoardingActivity.class);
        // \S+ stops at the first whitespace, so the match is the whole link up to the end of its
        // token. The captured output is the failure message if no link is found.
        Matcher link = Pattern.compile("https://tuneharbor\\.example/\\?\\S+").matcher(mail.toString());
        assertTrue(mail.toString(), link.find());
        return link.group();
    }

    @Test
    public void resetRequestMailsALinkToKnownAccountsOnly() throws Exception {
        // No account exists yet in this test, so the reset request for this email must fail.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.resetEmail, "nobody@example.com");
        reset.findViewById(R.id.resetButton).performClick();
        assertEquals("Reset Password Failure!", ShadowToast.getTextOfLatestToast());

        signUp("gal@example.com", "old-pass");
        // The link carries the email URL-encoded ('@' as %40) and is followed by a p value issued
        // by the site.
        assertTrue(requestResetLink("gal@example.com").startsWith("https://tuneharbor.example/?mrp=1&e=gal%40example.com&p="));
    }

    @Test
    public void resetLinkChangesThePassword() throws Exception {
        signUp("gal@example.com", "old-pass");
        String link = requestResetLink("gal@example.com");

        // Opening the link as a VIEW intent on the launch screen routes the app to the reset
        // screen with the new-password section visible.
        Robolectric.buildActivity(LogoMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        ResetPasswordActivity change = launchStarted(ResetPasswordActivity.class);
        assertEquals(View.VISIBLE, change.findViewById(R.id.reset_passwd_passwd_layout).getVisibility());
        type(change, R.id.changePasswdEmail, "gal@example.com");
        type(change, R.id.changePwdPwd, "new-pass");
        // The confirmation differs from the new password by one character, so the mismatch check
        // fires before anything is sent.
        type(change, R.id.confirmPwd, "new-pas");
        change.findViewById(R.id.changePasswdButton).performClick();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());

        type(change, R.id.confirmPwd, "new-pass");
        change.findViewById(R.id.changePasswdButton).performClick();
        assertEquals("Password Changed", ShadowToast.getTextOfLatestToast());
        // The server now accepts the new password's hash for this account.
        post("/login/includes/process_login.php", "", "email", "gal@example.com", "p", sha512("new-pass"));
    }

    @Test
    public void badResetLinkFailsVerification() throws Exception {
        signUp("gal@example.com", "old-pass");
        requestResetLink("gal@example.com");
        // Same shape as a real link, but the p value was never issued by the site, so verification
        // must fail.
        Uri forged = Uri.parse("https://tuneharbor.example/?mrp=1&e=gal%40example.com&p=0123456789abcdef");

        Robolectric.buildActivity(LogoMainActivity.class, new Intent(Intent.ACTION_VIEW, forged)).setup();
        ResetPasswordActivity reset = launchStarted(ResetPasswordActivity.class);
        assertEquals("Reset Password Authentication Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.reset_passwd_passwd_layout).getVisibility());
    }

    @Test
    public void signOutEndsTheSessionAndGuestsAreAskedToSignIn() throws Exception {
        // The login is stored in preferences before the app starts, so the app signs in on its
        // own.
        MusicTabsActivity main = openMainScreenAs("dana@example.com", "secret1");
        // Keeps the session cookie before sign-out clears it, so the server session can be probed
        // afterwards.
        String cookie = UserInfoContainer.cookieStr[0];
        main.findViewById(R.id.toolBarUserImage).performClick();
        assertEquals(View.VISIBLE, main.mSignoutOverlay.getVisibility());
        main.findViewById(R.id.signoutOverlayButton).performClick();

        launchStarted(UserBoardingActivity.class);
        assertFalse(UserInfoContainer.isLoggeIn);
        assertEquals("", loginPrefs().getString("user_email", ""));
        // A logout with the old cookie has to be refused. If post succeeds, the
        // IllegalStateException is not caught and the test fails.
        try {
            post("/login/includes/logout.php", cookie);
            throw new IllegalStateException("the session is still open");
        } catch (AssertionError expected) {
            // the site has ended the session
        }

        // Sign-out removed the stored login, so this start opens the main screen as a guest, and
        // tapping the user image offers sign-in instead of sign-out.
        MusicTabsActivity guest = openMainScreen();
        guest.findViewById(R.id.toolBarUserImage).performClick();
        assertEquals(View.VISIBLE, guest.mSigninOverlay.getVisibility());
        guest.findViewById(R.id.signinOverlayButton).performClick();
        launchStarted(UserBoardingActivity.class);
    }
}
