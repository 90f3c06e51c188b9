/*
 * Base for the Robolectric tests. Before each test it clears the Storage and VolitileStorage
 * singletons, signs in account 1, and links empty users, tweets, friends and followers arrays into
 * one JSON document that tests fill through user, tweet and ids. serve() starts a TwitterApiServer
 * from that JSON and points TwitterApiClient at it; launch() serves first if needed, then starts
 * an activity. waitUntil pumps the main looper until asynchronous work shows its result, and the
 * other helpers read the launched screens' views. After each test the server is stopped and the
 * default time zone and locale are restored.
 */
package com.sylaro.socialpyre;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sylaro.socialpyre.twitter.TwitterRestAPI;
import com.sylaro.socialpyre.util.Storage;
import com.sylaro.socialpyre.util.VolitileStorage;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.TwitterApiServer;

/** Starts the stand-in Twitter server on data each test makes; the signed-in account is id 1. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * Milliseconds in a day, used for tweet ages and date offsets.
     */
    protected static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The arrays are added to data by reference in setUpAccount, so later additions reach
     * data.toString() at the next serve().
     */
    protected final JsonObject data = new JsonObject();
    protected final JsonArray users = new JsonArray();
    protected final JsonArray tweets = new JsonArray();
    protected final JsonArray friends = new JsonArray();
    protected final JsonArray followers = new JsonArray();
    /**
     * Stays null until the first serve(), which launch and stopServer check.
     */
    protected TwitterApiServer server = null;
    /**
     * Captured per test so restoreDefaults can undo any change a test makes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUpAccount() throws Exception {
        // Runs first so that no singleton state leaks from an earlier test in the same process.
        resetStorage();
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(1, "me"));
        // Large enough that every id list fits one page unless a test lowers it.
        data.addProperty("page_size", 5000);
        data.addProperty("signed_in", 1);
        data.add("users", users);
        data.add("tweets", tweets);
        data.add("friends", friends);
        data.add("followers", followers);
        user(1, "Me", 500);
    }

    @After
    public void stopServer() {
        // Null when the test never served.
        if (server != null) {
            server.stop();
        }
    }

    @After
    public void restoreDefaults() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Forgets what Storage and VolitileStorage hold, as a new process would. */
    protected static void resetStorage() throws Exception {
        for (Class<?> singleton : new Class<?>[] {Storage.class, VolitileStorage.class}) {
            // Each singleton keeps itself in a static field named instance; clearing it drops the
            // object the app and tests shared.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected JsonObject user(long id, String name, int followersCount) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("name", name);
        // Locale.ROOT keeps the lowercasing independent of the default locale a test may change.
        user.addProperty("screen_name", name.toLowerCase(Locale.ROOT));
        user.addProperty("followers_count", followersCount);
        user.addProperty("statuses_count", 1234);
        user.addProperty("profile_background_color", "336699");
        user.add("entities", new JsonObject());
        users.add(user);
        return user;
    }

    protected JsonObject tweet(long id, long userId, String text, long age) {
        JsonObject tweet = new JsonObject();
        tweet.addProperty("id", id);
        tweet.addProperty("user_id", userId);
        tweet.addProperty("text", text);
        tweet.addProperty("lang", "en");
        // created_at lies age milliseconds before now, written in Twitter's date format.
        tweet.addProperty("created_at", twitterDate(new Date(System.currentTimeMillis() - age)));
        tweets.add(tweet);
        return tweet;
    }

    protected static String twitterDate(Date date) {
        // Locale.US keeps the day and month names in English whatever the default locale.
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(date);
    }

    protected static void ids(JsonArray list, long... ids) {
        for (long id : ids) {
            list.add(id);
        }
    }

    protected void tags(String... tags) {
        // Saved as a set, so order and duplicates are lost.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("tags_list", new HashSet<>(Arrays.asList(tags))).commit();
    }

    /** (Re)starts the stand-in server, on the port it had, with the data as it is now. */
    protected void serve() throws Exception {
        // 0 on the first start, otherwise the running server's port, so a restart keeps the base
        // URL the app may already hold.
        int port = server == null ? 0 : java.net.URI.create(server.url()).getPort();
        stopServer();
        server = TwitterApiServer.start(data.toString(), port);
        // Sets the base-URL property to this server so TwitterApiClient calls are sent to it.
        System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, server.url());
    }

    protected <T extends Activity> T launch(Class<T> screen) throws Exception {
        if (server == null) {
            serve();
        }
        // setup() takes the activity through create, start and resume, so its loading starts here.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Runs the main looper, with time going on, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // The sleep lets background threads progress; idleFor advances the main looper's clock
            // and runs the tasks now due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a condition that becomes true at the deadline still
        // passes.
        assertTrue("timed out", condition.call());
    }

    /** Pulls the screen's list down, as a user does to refresh it. */
    protected static void pullToRefresh(Activity activity) throws Exception {
        // Reads the layout's private refresh listener and calls it directly, because no touch
        // gesture is simulated.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    protected static RecyclerView.Adapter<?> list(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** Lays the list out around the card at a position and returns it. */
    protected static View card(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The fixed 480 by 4000 measure and layout make the list bind cards around the scrolled
        // position, so its view holder exists when looked up.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String title(Activity activity) {
        // Works only for AppCompatActivity screens with a support action bar.
        return ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    protected List<Long> friendsOnServer() throws Exception {
        // Fetches the first page synchronously; at the default page size of 5000 this is the whole
        // list.
        return new TwitterRestAPI(null).getCustomService().friendsIds(-1).execute().body().ids;
    }
}
