package com.pelmetia.pelmetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.pelmetia.pelmetia.utils.DbHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host around the app: the backend stand-in on this machine, the content providers the
 * system creates at process start, a media player that knows the stand-in's streams, and a clean
 * app state for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.TextToast.class)
public abstract class AppTest {

    /**
     * On a device, a text toast of an app that targets SDK 28 has a view of its own holding the
     * message, as the app expects; Robolectric's toasts have none.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Every toast the app makes comes through here. ShadowToast still records it for
            // getTextOfLatestToast.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            // The platform id of a toast's text view.
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }
    }

    protected BackendServer server;
    /** The controller of the activity launchStarted launched last. */
    protected static ActivityController<?> launched;

    @Before
    public void startHost() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own fresh server.
        server = BackendServer.start(0);
        // This is set before any activity is built, because the server's port changes from test to
        // test.
        System.setProperty("pelmetia.server", server.url());
        ShadowMediaPlayer.setMediaInfoProvider(AppTest::streamInfo);
        // The device has no Google Play services: the Facebook SDK cannot bind their ad-id service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // FirebaseApp instances live on in the JVM between tests. Clearing them lets the init
        // provider create the default app again.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pelmetia.pelmetia.firebaseinitprovider");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelmetia.pelmetia.FacebookInitProvider");

        // What LogoMainActivity sets up when the app starts, for tests that start at another screen.
        UserInfoContainer.initAssocArrays();
        UserInfoContainer.mDb = new DbHandler(RuntimeEnvironment.getApplication());
        // A new process starts with empty caches.
        UserInfoContainer.homeCache = new PlaylistArtCache(UserInfoContainer.ART_CACHE_SIZE);
        UserInfoContainer.userPlCache = new PlaylistArtCache(UserInfoContainer.ART_CACHE_SIZE);
        UserInfoContainer.searchCache = new PlaylistArtCache(UserInfoContainer.ART_CACHE_SIZE);

        // UserInfoContainer's statics outlive a test, so each one is reset to what a newly started
        // process holds.
        FetchDataHelper.cleanUserData();
        UserInfoContainer.userEmail = UserInfoContainer.hashedPwd = UserInfoContainer.userName = "";
        UserInfoContainer.cookieStr[0] = "";
        UserInfoContainer.linkParams.clear();
        UserInfoContainer.shadowListenQueueMap.clear();
        UserInfoContainer.listenQueueIndices = new ArrayList<Integer>();
        UserInfoContainer.playingQueueIdx = UserInfoContainer.PLAYER_OFF_Q_IDX;
        UserInfoContainer.queueIter = 0;
        UserInfoContainer.queueShuffle = UserInfoContainer.queueRepeat = false;
        UserInfoContainer.queueConvertedStr = "";
        UserInfoContainer.activeTasks = 0;
    }

    @After
    public void stopHost() {
        // The flag is reset after the test as well, because the tests set it directly.
        UserInfoContainer.isLoggeIn = false;
        server.stop();
    }

    /** A stream is playable when the stand-in serves it; its length comes from the WAV header. */
    private static ShadowMediaPlayer.MediaInfo streamInfo(DataSource source) {
        try {
            // The player's source URL sits in a private field of DataSource.
            String url = ReflectionHelpers.getField(source, "dataSource");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteBuffer wav = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                // This reads the canonical 44-byte WAV header: the data size at offset 40 and the
                // byte rate at 28. For example, 441000 bytes at 88200 bytes/s gives 5000 ms. The
                // 1000L keeps the product in long, so data sizes above about 2.1 MB don't overflow
                // int. The second argument, 10, is the preparation delay in ms.
                return new ShadowMediaPlayer.MediaInfo((int) (wav.getInt(40) * 1000L / wav.getInt(28)), 10);
            }
        } catch (Exception e) {
            // Any failure, such as no connection or a body too short for the header, becomes one
            // error that names the source.
            throw new IllegalArgumentException(source + " is not playable", e);
        }
    }

    /** Lets the main looper and the clock run, as the device would, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round runs 10 ms of the main looper's clock, then sleeps 5 ms so the app's
            // background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the app to start an activity of the given class and launches it, launching on the
     * way the data loading screen the app starts before its main screen.
     */
    protected static <T extends Activity> T launchStarted(Class<T> cls) {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName() + " to be started", () -> {
            // Each started intent is seen once. Intents for activities other than these two are
            // dropped.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            String name = intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(cls.getName())) {
                started[0] = intent;
            } else if (name.equals(LoadUserDataActivity.class.getName())) {
                // The loading screen has to be built so that it runs and starts the next screen;
                // otherwise the wait would never end.
                Robolectric.buildActivity(LoadUserDataActivity.class, intent).setup();
            }
            return started[0] != null;
        });
        // A device gives the front activity window focus, so it is given here too.
        launched = Robolectric.buildActivity(cls, started[0]).setup().windowFocusChanged(true);
        // The window manager shows the front activity's window.
        launched.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return cls.cast(launched.get());
    }

    /** Posts a form to the stand-in as another client of the site would. */
    protected com.github.kevinsawicki.http.HttpRequest post(String path, String cookie, String... keysAndValues) {
        Map<String, String> form = new HashMap<String, String>();
        // Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        com.github.kevinsawicki.http.HttpRequest request =
                com.github.kevinsawicki.http.HttpRequest.post(server.url() + path).header("Cookie", cookie).form(form);
        // A refusal shows up as AssertionError, which a caller can catch when it expects one.
        if (!request.ok()) {
            throw new AssertionError(path + " answered " + request.code());
        }
        return request;
    }

    /** Creates the account on the site and returns the session cookie. */
    protected String signUp(String email, String password) throws Exception {
        // Keeps only the name=value part of the first Set-Cookie. For example, "sid=ab; path=/"
        // gives "sid=ab".
        return post("/login/includes/process_login.php", "", "email", email, "p", sha512(password), "override", "1")
                .header("Set-Cookie").split(";")[0];
    }

    /** The app started as its user starts it, up to the main screen. */
    protected static MusicTabsActivity openMainScreen() {
        Robolectric.buildActivity(LogoMainActivity.class).setup();
        return launchStarted(MusicTabsActivity.class);
    }

    /** The main screen of a user whose login the app has stored. */
    protected MusicTabsActivity openMainScreenAs(String email, String password) throws Exception {
        signUp(email, password);
        // commit rather than apply, so the login is saved before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("userLoginInfo", Context.MODE_PRIVATE).edit()
                .putString("user_email", email).putString("user_hashed_pwd", sha512(password)).commit();
        return openMainScreen();
    }

    /** Opens the search box, types the query and presses the search key. */
    protected static void search(MusicTabsActivity main, String query) {
        main.findViewById(R.id.toolBarSearchLayout).performClick();
        main.mSearchBox.setText(query);
        main.mSearchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The row at the position of the list, once the list has laid it out. */
    protected static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // RecyclerView binds only rows near the visible area. Scrolling brings the position into
        // layout so a holder can exist.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The view of the content fragment (search results or a playlist's tracks). */
    protected static View content(MusicTabsActivity main) {
        waitFor("the content view", () -> main.mMainResultFragmentContainerLayout.getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentById(R.id.mainResultFragmentHolder) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.mainResultFragmentHolder).getView();
    }

    protected static View heading(MusicTabsActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainResultHeadingFragmentHolder).getView();
    }

    protected static String playingName() {
        // Throws unless playingQueueIdx is a valid index into the queue.
        return UserInfoContainer.listenQueueArr.get(UserInfoContainer.playingQueueIdx).name.trim();
    }

    /** Waits until the player plays the queue entry of the given name. */
    protected static void waitForPlaying(MusicTabsActivity main, String name) {
        waitFor(name + " to play", () -> UserInfoContainer.isListenQueueIndexValid() && playingName().equals(name)
                && main.mTrackPlayStarted && main.mYtPlayerFragment.isMediaPlayerPlaying());
    }

    /** Waits for the drawer to open; the display draws frames meanwhile, which runs its animation. */
    protected static void waitForDrawer(MusicTabsActivity main) {
        waitFor("the drawer", () -> {
            // Each drawn frame moves the drawer's slide animation forward.
            main.getWindow().getDecorView().draw(new Canvas());
            return main.mDrawer.isDrawerOpen(Gravity.LEFT);
        });
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String sha512(String password) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the SHA-512 of the UTF-8 bytes, 128 characters long. %02x keeps leading
        // zeros and reads a byte as unsigned: 0x0a gives "0a" and -1 gives "ff".
        for (byte b : MessageDigest.getInstance("SHA-512").digest(password.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
