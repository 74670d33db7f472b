/*
 * Runs the app's Facebook signup and login without reaching Facebook. A shadow of GraphRequest
 * answers the profile request at once with a fixed profile, and facebookLogsIn hands a successful
 * LoginResult to the callback the screen registered with its CallbackManager. Everything after
 * that, from the callback to the main screen, is the app's own code. The static reached flag makes
 * the profile request fail, so a test that sets it must restore it, as
 * failedProfileRequestSignsNobodyUp does in a finally block.
 */
package com.pelmetia.pelmetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Facebook's own service is not rebuilt: its login screen's result and its answer to the profile
 * request are given here, the rest runs as the app joins it.
 */
@Config(shadows = FacebookTest.FacebookProfile.class)
public class FacebookTest extends AppTest {

    /** Facebook answers the "me" request with this profile. */
    @Implements(GraphRequest.class)
    public static class FacebookProfile {
        /**
         * The app uses the profile id as the account password: the signup check below posts sha512
         * of this id together with this email.
         */
        static final String PROFILE = "{\"id\":\"10001234\",\"name\":\"Maya Levi\",\"email\":\"maya@example.com\"}";
        /** Whether the request reaches Facebook; when it fails, the callback gets no profile. */
        static boolean reached = true;

        @RealObject
        GraphRequest request;

        /**
         * Replaces the asynchronous request. It builds a GraphResponse through a non-public
         * constructor by reflection and calls the request's callback on the calling thread before
         * returning, with a null raw body and null JSON when reached is false. It returns no task.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() throws Exception {
            GraphResponse response = ReflectionHelpers.callConstructor(GraphResponse.class,
                    ClassParameter.from(GraphRequest.class, request),
                    ClassParameter.from(HttpURLConnection.class, null),
                    ClassParameter.from(String.class, reached ? PROFILE : null),
                    ClassParameter.from(JSONObject.class, reached ? new JSONObject(PROFILE) : null));
            request.getCallback().onCompleted(response);
            return null;
        }
    }

    /** Facebook's login screen returns a granted login to the button's callback. */
    private static void facebookLogsIn(CallbackManager callbackManager) {
        // The manager's private map holds callbacks keyed by request code. The entry under the
        // Login code is the one the screen's Facebook login button registered.
        Map<Integer, Object> callbacks = ReflectionHelpers.getField(callbackManager, "callbacks");
        Object loginCallback = callbacks.get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        // The registered entry holds the app's FacebookCallback in its field val$callback, which
        // is where the login result is delivered.
        FacebookCallback<LoginResult> callback = ReflectionHelpers.getField(loginCallback, "val$callback");
        // The token grants the email permission, expires an hour after now (3,600,000 ms), and
        // carries the same user id as the profile.
        AccessToken token = new AccessToken("token", "000000000000000", "10001234", Set.of("email"), Set.of(),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), new Date());
        callback.onSuccess(new LoginResult(token, Set.of("email"), Set.of()));
    }

    @Test
    public void facebookProfileSignsUpThenLogsIn() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        facebookLogsIn(signup.callbackManager);
        launchStarted(MusicTabsActivity.class);
        assertTrue(UserInfoContainer.isLoggeIn);
        assertEquals("Maya Levi", UserInfoContainer.userName);
        post("/login/includes/process_login.php", "", "email", "maya@example.com", "p", sha512("10001234"));

        // Called between the two halves, so that the login assertions below come from the login
        // screen and not from the signup before it.
        LoginHelper.loginCleanup(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebookLogsIn(login.callbackManager);
        launchStarted(MusicTabsActivity.class);
        assertTrue(UserInfoContainer.isLoggeIn);
        // On login, the app finds the user by the email in the profile.
        assertEquals("maya@example.com", UserInfoContainer.userEmail);
    }

    @Test
    public void failedProfileRequestSignsNobodyUp() {
        // The flag is static and shared with the other tests in the same run, so finally puts it
        // back even if a step throws.
        FacebookProfile.reached = false;
        try {
            facebookLogsIn(Robolectric.buildActivity(SignupActivity.class).setup().get().callbackManager);
            facebookLogsIn(Robolectric.buildActivity(LoginActivity.class).setup().get().callbackManager);
        } finally {
            FacebookProfile.reached = true;
        }
        // Without a profile, neither the signup screen nor the login screen marks anyone as logged
        // in.
        assertFalse(UserInfoContainer.isLoggeIn);
    }
}
