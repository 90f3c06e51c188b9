/*
 * Drives each screen of the app under Robolectric, using the helpers of TestBase. A test fills the
 * shared data (users, followed and follower ids, tweets, tags), launches a screen, waits for its
 * loads and then asserts on views, titles, storage and the friends the server holds. Where a click
 * opens another screen, the check reads the intent the activity started, and each check consumes
 * that intent. Settings are changed through their listeners, the way a preference dialog would
 * change them. Changes made to the data after a screen is up are mostly followed by serve() before
 * the next load.
 */
package com.sylaro.socialpyre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.mopub.mobileads.MoPubView;
import com.sylaro.socialpyre.twitter.TwitterConnectActivity;
import com.sylaro.socialpyre.type.GoogleChart;
import com.sylaro.socialpyre.util.Storage;
import com.sylaro.socialpyre.util.TrendingStorage;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetui.TweetView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** One test a job of the app, each run from the screen as the app opens it. */
public class JobsTest extends TestBase {

    /**
     * Pops the next intent the activity started and compares its target class. A second call sees
     * the intent after that one, not the same one again.
     */
    private static void assertOpens(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    /**
     * Clicks a screen's manage button and checks that it opens SettingsActivity straight on one
     * fragment with the header list hidden. These are the same two extras that settings() below
     * sends.
     */
    private static void assertOpensSettings(Activity from, int manageButton, Class<?> fragment) {
        from.findViewById(manageButton).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fragment.getName(), next.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertTrue(next.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
    }

    /**
     * Zeroes the time of day first and then steps back with Calendar.add, which keeps the
     * wall-clock time. So the result is still midnight across a 23-hour day. For example,
     * midnight(Calendar.YEAR, 1) is today's midnight one year back.
     */
    private static Date midnight(int field, int back) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(field, -back);
        return day.getTime();
    }

    private static Date midnight(int daysBack) {
        return midnight(Calendar.DAY_OF_YEAR, daysBack);
    }

    @Test
    public void signInFromTheConnectScreenOpensTheDashboard() throws Exception {
        // With no session, MainActivity does not inflate its drawer layout and starts the connect
        // screen instead, and the next asserts check both.
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        MainActivity start = launch(MainActivity.class);
        assertNull(start.findViewById(R.id.drawer_layout));
        Intent connect = shadowOf(start).getNextStartedActivity();
        assertEquals(TwitterConnectActivity.class.getName(), connect.getComponent().getClassName());

        final Activity connectScreen = Robolectric.buildActivity(TwitterConnectActivity.class, connect).setup().get();
        connectScreen.findViewById(R.id.twitter_login_button).performClick();
        // The activity finishes only after success has started the dashboard, so isFinishing marks
        // the sign-in as done. The session then holds user 1, whose profile the dashboard shows as
        // Me.
        waitUntil(() -> connectScreen.isFinishing());
        assertEquals(1, TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId());

        // The dashboard is built from the intent the connect screen started, so it gets the
        // new-task flags that intent carries.
        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class,
                shadowOf(connectScreen).getNextStartedActivity()).setup().get();
        waitUntil(() -> dashboard.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertEquals("Me", text(dashboard, R.id.name));
    }

    @Test
    public void refusedSignInKeepsTheConnectScreen() throws Exception {
        TwitterCore.getInstance().getSessionManager().setActiveSession(null);
        // With signed_in set to 99 the sign-in is expected to fail: the failure dialog shows, no
        // session is made and the screen stays open.
        data.addProperty("signed_in", 99);
        final Activity connectScreen = launch(TwitterConnectActivity.class);
        connectScreen.findViewById(R.id.twitter_login_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertFalse(connectScreen.isFinishing());
    }

    @Test
    public void dashboardShowsProfileAndFollowerChange() throws Exception {
        // Clocks went forward three days ago, so the past week holds a 23-hour day.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The switch is three days back in UTC and the end is six days after it, three days ahead.
        // Day of week 0 makes the day of month exact, and 7_200_000 ms puts both changes at 02:00,
        // so today lies inside summer time.
        start.add(Calendar.DAY_OF_YEAR, -3);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, 6);
        TimeZone.setDefault(new SimpleTimeZone(0, "Summer", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0,
                7_200_000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 7_200_000));
        TrendingStorage trending = TrendingStorage.getInstance();
        // Stored counts are 500 a year back, 450 seven days back and 530 yesterday. The profile
        // load adds today's 500 under today's midnight, which the assert after the card checks
        // read back.
        trending.set(RuntimeEnvironment.getApplication(), midnight(Calendar.YEAR, 1), 500);
        trending.set(RuntimeEnvironment.getApplication(), midnight(7), 450);
        trending.set(RuntimeEnvironment.getApplication(), midnight(1), 530);
        final MainActivity dashboard = launch(MainActivity.class);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) dashboard.findViewById(R.id.swipe_refresh_layout);
        waitUntil(() -> dashboard.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());

        View card = dashboard.findViewById(R.id.dashboard_profile_card);
        assertEquals("@me", text(card, R.id.screen_name));
        assertEquals("1.23K", text(card, R.id.tweets));
        assertEquals("500", text(card, R.id.followers));
        assertEquals(Integer.valueOf(500), trending.get(dashboard, midnight(0)).get(midnight(0)));

        // Day: 530 yesterday, 500 today.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.followers_lost).getVisibility());
        assertEquals("30", text(dashboard, R.id.followers_lost));
        assertEquals(View.GONE, dashboard.findViewById(R.id.followers_gained).getVisibility());

        // Four ranges are offered; position 0 is the day comparison checked above.
        Spinner range = (Spinner) dashboard.findViewById(R.id.dashboard_time_frame);
        assertEquals(4, range.getCount());
        // The second range reaches the entry seven days back: 500 − 450 gives 50 gained, and the
        // loss field hides. Days with no stored count are charted as 0, each labelled MM/dd from
        // midnight(n), so labels land on the right day despite the short day.
        range.setSelection(1);
        waitUntil(() -> "50".equals(text(dashboard, R.id.followers_gained)));
        assertEquals(View.GONE, dashboard.findViewById(R.id.followers_lost).getVisibility());
        String chart = shadowOf((GoogleChart) dashboard.findViewById(R.id.dashboard_line_chart)).getLastLoadData().data;
        SimpleDateFormat day = new SimpleDateFormat("MM/dd");
        assertTrue(chart.contains("['" + day.format(midnight(7)) + "', 450],\n['" + day.format(midnight(6)) + "', 0],"));
        assertTrue(chart.contains("['" + day.format(midnight(2)) + "', 0],\n['" + day.format(midnight(1)) + "', 530],\n['"
                + day.format(midnight(0)) + "', 500],\n]"));

        // The last range compares with the entry a year back. That entry is 500 and today is 500,
        // so the test expects neither field to show.
        range.setSelection(3);
        waitUntil(() -> dashboard.findViewById(R.id.followers_gained).getVisibility() == View.GONE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.followers_lost).getVisibility());

        // A pull starts a refresh at once, and the test then waits for it to end.
        pullToRefresh(dashboard);
        assertTrue(swipe.isRefreshing());
        waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void inactiveAccountsListsFollowedAccountsPastTheThreshold() throws Exception {
        // Users 2, 3 and 5 last tweeted 40, 400 and 100 days ago, user 4 yesterday and user 6
        // never. Under the Month threshold the test expects three cards (2, 3 and 5), with
        // page_size set to 2.
        data.addProperty("page_size", 2);
        for (long id = 2; id <= 6; id++) {
            user(id, "User" + id, 10);
        }
        ids(friends, 2, 3, 4, 5, 6);
        tweet(20, 2, "forty days ago", 40 * DAY);
        tweet(30, 3, "long ago", 400 * DAY);
        tweet(40, 4, "yesterday", DAY);
        tweet(50, 5, "a hundred days ago", 100 * DAY);
        serve();
        ActivityController<InactiveAccounts> controller = Robolectric.buildActivity(InactiveAccounts.class);
        final InactiveAccounts screen = controller.setup().get();
        waitUntil(() -> list(screen).getItemCount() == 3 && screen.iterationCount == 0);
        assertEquals("Inactive Accounts (3)", title(screen));
        View card = card(screen, 0);
        assertEquals("User2", text(card, R.id.name));
        // Forty days without a tweet are shown as one month.
        assertEquals("Inactive for 1 month", text(card, R.id.detail_message));

        // Unfollowing removes the card, drops the title count to 2 and takes id 2 out of the
        // server's friends.
        card.findViewById(R.id.unfollow_button).performClick();
        waitUntil(() -> list(screen).getItemCount() == 2 && !friendsOnServer().contains(2L));
        assertEquals("Inactive Accounts (2)", title(screen));

        assertOpensSettings(screen, R.id.manage_inactive_accounds, SettingsActivity.InactiveAccountsPreferenceFragment.class);
        // The setter raises settingsChanged, so the restart reloads. Under Year only user 3 (400
        // days) is left, while user 5 at 100 days no longer counts.
        Storage.getInstance().setInactivityThreshold("Year");
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> list(screen).getItemCount() == 1 && screen.iterationCount == 0);
        assertEquals("User3", text(card(screen, 0), R.id.name));
        assertEquals("Inactive for 1 year", text(screen, R.id.inactive_threshold_display));

        // Now only user 4, who tweeted yesterday, is followed, so the list is empty.
        // settingsChanged is raised by hand because no setter runs, and the test expects pause and
        // resume to reload.
        while (friends.size() > 0) {
            friends.remove(0);
        }
        ids(friends, 4);
        serve();
        Storage.getInstance().setSettingsChanged(true);
        controller.pause().resume();
        waitUntil(() -> screen.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.inactive_accounts_empty_message), text(screen, R.id.empty_message));

        // An account that no longer exists: the lookup answers 404, shown as an error.
        friends.remove(0);
        ids(friends, 8);
        serve();
        Storage.getInstance().setSettingsChanged(true);
        controller.pause().resume();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        // In a French locale Twitter's English dates still parse.
        Locale.setDefault(Locale.FRANCE);
        // User 3 again, 400 days back, is expected to read "1 year" under Locale.FRANCE as well.
        friends.remove(0);
        ids(friends, 3);
        serve();
        Storage.getInstance().setSettingsChanged(true);
        controller.pause().resume();
        waitUntil(() -> list(screen).getItemCount() == 1 && screen.iterationCount == 0);
        assertEquals("Inactive for 1 year", text(card(screen, 0), R.id.detail_message));
    }

    @Test
    public void nonFollowersShowsThoseNoticedBeforeTheThreshold() throws Exception {
        // Followed 2 to 5 with followers 3 and 7 leaves 2, 4 and 5 not following back. The saved
        // file notes 2 from 10 days ago and 9, who is not followed, from 20 days ago.
        for (long id = 2; id <= 5; id++) {
            user(id, "User" + id, 10);
        }
        ids(friends, 2, 3, 4, 5);
        ids(followers, 3, 7);
        HashMap<Long, Date> noticed = new HashMap<>();
        noticed.put(2L, new Date(System.currentTimeMillis() - 10 * DAY));
        noticed.put(9L, new Date(System.currentTimeMillis() - 20 * DAY));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                RuntimeEnvironment.getApplication().getFileStreamPath("non-followers.ser")))) {
            out.writeObject(noticed);
        }
        // The threshold is stored as text, as the settings store it. commit() writes it before the
        // screen launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("non_followers_threshold", "7").commit();

        final NonFollowersActivity screen = launch(NonFollowersActivity.class);
        // Only user 2 passes, at 10 days against the 7-day threshold. Users 4 and 5 are noticed
        // only now, at 0 days.
        waitUntil(() -> screen.iterationCount == 0 && list(screen).getItemCount() == 1);
        assertEquals("Not following back for at least 7 days", text(screen, R.id.non_followers_threshold));
        assertEquals("Non-Followers (1)", title(screen));
        View card = card(screen, 0);
        assertEquals("User2", text(card, R.id.name));
        assertEquals("Not following back for 10 days", text(card, R.id.detail_message));
        // After the load the file holds 2 with its old date plus the new 4 and 5. Id 9 is gone
        // because it no longer counts as a non-follower.
        assertEquals(new HashSet<>(Arrays.asList(2L, 4L, 5L)), screen.loadSerializedNonFollowers().keySet());

        card.findViewById(R.id.unfollow_button).performClick();
        waitUntil(() -> list(screen).getItemCount() == 0 && !friendsOnServer().contains(2L));
        assertEquals("Non-Followers (0)", title(screen));
        assertOpensSettings(screen, R.id.manage_non_followers, SettingsActivity.NonFollowersPreferenceFragment.class);

        // Everyone followed follows back.
        ids(followers, 2, 4, 5);
        serve();
        final NonFollowersActivity again = launch(NonFollowersActivity.class);
        waitUntil(() -> again.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(again.getString(R.string.non_followers_empty_message), text(again, R.id.empty_message));

        // An account that no longer exists: the lookup answers 404, shown as an error.
        ids(friends, 8);
        serve();
        launch(NonFollowersActivity.class);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
    }

    @Test
    public void suggestedContentShowsTaggedTweetsWithFollowForNewAuthors() throws Exception {
        // Tweet 10 is the signed-in user's own, 13 is a retweet, 14 a reply, 15 French and 16
        // carries no tag. Only 11 by the followed user and 12 by the stranger are expected in the
        // list.
        user(2, "Followed", 10);
        user(3, "Stranger", 10);
        ids(friends, 2);
        tags("#kotlin", "#android");
        tweet(10, 1, "my own #android post", DAY);
        tweet(11, 2, "an #android tip", 2 * DAY);
        tweet(12, 3, "#kotlin news", 3 * DAY);
        tweet(13, 3, "RT an #android tip", DAY).add("retweeted_status", new JsonObject());
        tweet(14, 3, "@followed #android reply", DAY).addProperty("in_reply_to_status_id", 11);
        tweet(15, 3, "#android en français", DAY).addProperty("lang", "fr");
        tweet(16, 2, "no tags here", DAY);

        final SuggestedContentActivity screen = launch(SuggestedContentActivity.class);
        waitUntil(() -> list(screen).getItemCount() == 2);
        // Tags are shown sorted even though they were given as "#kotlin", "#android".
        assertEquals("#android, #kotlin", text(screen, R.id.search_tags));
        assertEquals("Suggested Content (2)", title(screen));
        View followed = card(screen, 0);
        assertEquals("an #android tip", text(((TweetView) ((ViewGroup) followed.findViewById(R.id.tweet_card_container)).getChildAt(0)).getChildAt(1)));
        // The follow button shows only on tweets by authors not already followed.
        assertEquals(View.GONE, followed.findViewById(R.id.follow_button).getVisibility());
        View stranger = card(screen, 1);
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.follow_button).getVisibility());

        // Following the stranger removes its card and adds id 3 to the server's friends.
        stranger.findViewById(R.id.follow_button).performClick();
        waitUntil(() -> list(screen).getItemCount() == 1 && friendsOnServer().contains(3L));

        // A refresh that finds nothing now empties the list.
        while (tweets.size() > 0) {
            tweets.remove(0);
        }
        serve();
        pullToRefresh(screen);
        waitUntil(() -> screen.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(0, list(screen).getItemCount());
        assertOpensSettings(screen, R.id.manage_tags, SettingsActivity.TagsPreferenceFragment.class);

        // With no tags and storage reset, a new screen starts no refresh and also keeps the empty
        // message hidden.
        tags();
        resetStorage();
        SuggestedContentActivity untagged = launch(SuggestedContentActivity.class);
        assertFalse(untagged.swipeRefresh.isRefreshing());
        assertEquals(View.GONE, untagged.findViewById(R.id.empty_message).getVisibility());
    }

    /**
     * The view must be a TextView; the cast throws on any other view.
     */
    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void suggestedPeopleShowsEachNewAuthorWithEnoughFollowers() throws Exception {
        // The signed-in user gets 5000 followers. Followed is left out as already followed and
        // Small's 100 is under the minimum. Twice, with two tweets, is expected only once.
        users.get(0).getAsJsonObject().addProperty("followers_count", 5000);
        user(2, "Followed", 1000);
        user(3, "Twice", 800);
        user(4, "Popular", 900);
        user(5, "Small", 100);
        ids(friends, 2);
        tags("#android");
        tweet(10, 1, "my #android app", DAY);
        tweet(11, 2, "#android one", DAY);
        tweet(12, 3, "#android two", DAY);
        tweet(13, 3, "#android three", 2 * DAY);
        tweet(14, 4, "#android four", DAY);
        tweet(15, 5, "#android five", DAY);

        final SuggestedPeopleActivity screen = launch(SuggestedPeopleActivity.class);
        waitUntil(() -> list(screen).getItemCount() == 2);
        assertEquals("Suggested People (2)", title(screen));
        assertEquals("Twice", text(card(screen, 0), R.id.name));
        assertEquals("Popular", text(card(screen, 1), R.id.name));

        // Following Twice removes its card and drops the title count to 1.
        card(screen, 0).findViewById(R.id.follow_button).performClick();
        waitUntil(() -> list(screen).getItemCount() == 1 && friendsOnServer().contains(3L));
        assertEquals("Suggested People (1)", title(screen));

        // A tag that no tweet carries leads to an empty list and the empty message.
        tags("#nothing");
        resetStorage();
        final SuggestedPeopleActivity none = launch(SuggestedPeopleActivity.class);
        waitUntil(() -> none.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.suggested_people_empty_message), text(none, R.id.empty_message));
    }

    /** As a preference's dialog does: the change listener decides whether the value is kept. */
    private static void change(Preference preference, String value) {
        // The value is stored only when the listener answers true. add_tag's listener always
        // answers false, so that field is never set.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
    }

    /**
     * Opens SettingsActivity with the same two extras the manage buttons send. isValidFragment
     * accepts each of the three fragments, and the shown fragment is the first one in the manager.
     */
    private static PreferenceFragment settings(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsReachStorageUnderTheKeysItReads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Storage storage = Storage.getInstance();
        ListPreference inactivity = (ListPreference) settings(SettingsActivity.InactiveAccountsPreferenceFragment.class)
                .findPreference("inactive_accounts_threshold");
        // Month is the stored default before any change.
        assertEquals("Month", inactivity.getValue());
        // Week raises settingsChanged, is stored under the key Storage reads, and moves the
        // threshold to now minus seven days, within 5 s.
        change(inactivity, "Week");
        assertTrue(storage.getSettingsChanged());
        assertEquals("Week", preferences.getString("inactive_accounts_threshold", null));
        assertEquals(System.currentTimeMillis() - 7 * DAY, storage.getInactivityThreshold(app).getTime(), 5000);

        storage.setSettingsChanged(false);
        Preference days = settings(SettingsActivity.NonFollowersPreferenceFragment.class).findPreference("non_followers_threshold");
        // "soon" fails Integer.parseInt before the setter runs, so the listener answers false:
        // nothing is stored and settingsChanged stays false.
        change(days, "soon");
        assertFalse(storage.getSettingsChanged());
        change(days, "14");
        assertTrue(storage.getSettingsChanged());
        assertEquals("14", preferences.getString("non_followers_threshold", null));
        assertEquals(14, storage.getNonFollowersThreshold(app));

        PreferenceFragment tags = settings(SettingsActivity.TagsPreferenceFragment.class);
        // " " trims to nothing and the second "#kotlin" is a duplicate, so only #kotlin and the
        // trimmed #android are added. Storage returns them sorted.
        for (String tag : new String[] {"#kotlin", " ", " #android ", "#kotlin"}) {
            change(tags.findPreference("add_tag"), tag);
        }
        assertEquals(Arrays.asList("#android", "#kotlin"), storage.getTags(app));
        assertEquals(new HashSet<>(storage.getTags(app)), preferences.getStringSet("tags_list", null));
        PreferenceCategory shown = (PreferenceCategory) tags.findPreference("tags");
        assertEquals(2, shown.getPreferenceCount());
        // The first entry shown is #android. Clicking it removes the tag, saves the set, raises
        // the flag and redraws the category with one entry left.
        Preference android = shown.getPreference(0);
        storage.setSettingsChanged(false);
        android.getOnPreferenceClickListener().onPreferenceClick(android);
        assertTrue(storage.getSettingsChanged());
        assertEquals(new HashSet<>(Arrays.asList("#kotlin")), preferences.getStringSet("tags_list", null));
        assertEquals(1, shown.getPreferenceCount());

        // "many" is refused and 700 stays; "50" is accepted and read on the next use. Choosing
        // None on the list gives 0.
        change(tags.findPreference("suggested_people_custom_minimum_followers"), "many");
        assertEquals(700, storage.getMinimumFollowers(app));
        change(tags.findPreference("suggested_people_custom_minimum_followers"), "50");
        assertEquals(50, storage.getMinimumFollowers(app));
        change(tags.findPreference("suggested_people_minimum_followers"), "None");
        assertEquals("None", preferences.getString("suggested_people_minimum_followers", null));
        assertEquals(0, storage.getMinimumFollowers(app));
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MainActivity dashboard = launch(MainActivity.class);
        NavigationView drawer = (NavigationView) dashboard.findViewById(R.id.nav_view);
        // There are five items, the dashboard included, and each must return true and start its
        // own screen.
        int[] items = {R.id.nav_dashboard, R.id.nav_inactive_accounts, R.id.nav_non_followers,
                R.id.nav_suggested_content, R.id.nav_suggested_people};
        Class<?>[] screens = {MainActivity.class, InactiveAccounts.class, NonFollowersActivity.class,
                SuggestedContentActivity.class, SuggestedPeopleActivity.class};
        assertEquals(items.length, drawer.getMenu().size());
        for (int i = 0; i < items.length; i++) {
            assertTrue(dashboard.onNavigationItemSelected(drawer.getMenu().findItem(items[i])));
            assertOpens(dashboard, screens[i]);
        }
    }

    @Test
    public void infoButtonShowsAndHidesTheMessage() throws Exception {
        NonFollowersActivity screen = launch(NonFollowersActivity.class);
        View message = screen.findViewById(R.id.info_message);
        // The message starts hidden. The button shows it, dismiss hides it, and two presses in a
        // row leave it hidden.
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(screen.getString(R.string.non_followers_info_message), text(screen, R.id.info_message_text));
        screen.findViewById(R.id.info_button).performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        screen.findViewById(R.id.dismiss_info_message).performClick();
        assertEquals(View.GONE, message.getVisibility());
        screen.findViewById(R.id.info_button).performClick();
        screen.findViewById(R.id.info_button).performClick();
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void everyListShowsTheAdInTheTwentySixthCardOfFifty() throws Exception {
        tags("#ads");
        // Ids 2 to 53 are followed, with tweets 300 days old; 54 to 105 are not followed, with
        // tweets 100 days old. Each has 1000 followers, so each of the four lists gets more than
        // fifty cards.
        for (long id = 2; id < 106; id++) {
            user(id, "User" + id, 1000);
            tweet(id, id, "#ads " + id, (id < 54 ? 300 : 100) * DAY);
            if (id < 54) {
                ids(friends, id);
            }
        }
        for (Class<? extends Activity> screen : Arrays.asList(InactiveAccounts.class, NonFollowersActivity.class,
                SuggestedContentActivity.class, SuggestedPeopleActivity.class)) {
            final Activity activity = launch(screen);
            waitUntil(() -> list(activity).getItemCount() > 50);
            // Only position 25, the 26th card, holds a child in additional_information; its
            // neighbours hold none.
            for (int position : new int[] {24, 25, 26}) {
                LinearLayout extra = (LinearLayout) card(activity, position).findViewById(R.id.additional_information);
                assertEquals(screen + " " + position, position == 25 ? 1 : 0, extra.getChildCount());
            }
            MoPubView ad = (MoPubView) card(activity, 25).findViewById(R.id.mopub_adview);
            assertEquals(1, ad.getChildCount());
        }
    }

    @Test
    public void profileCardLinksOpenProfileMapAndWebPage() throws Exception {
        // A location, a created_at and a profile URL give three entity rows: place, link and join
        // date.
        JsonObject user = user(2, "Linked", 10);
        user.addProperty("location", "Berlin");
        user.addProperty("created_at", "Wed Jan 07 17:15:49 +0000 2015");
        JsonObject url = new JsonObject();
        url.addProperty("url", "https://t.co/link");
        url.addProperty("display_url", "linked.example");
        JsonObject urls = new JsonObject();
        urls.add("urls", new com.google.gson.JsonArray());
        urls.getAsJsonArray("urls").add(url);
        user.getAsJsonObject("entities").add("url", urls);
        ids(friends, 2);
        tweet(20, 2, "old", 400 * DAY);

        final InactiveAccounts screen = launch(InactiveAccounts.class);
        waitUntil(() -> list(screen).getItemCount() == 1);
        LinearLayout entities = (LinearLayout) card(screen, 0).findViewById(R.id.entities);
        assertEquals(3, entities.getChildCount());
        assertEquals("Joined January 7, 2015", text(entities.getChildAt(2), R.id.title));

        entities.getChildAt(0).findViewById(R.id.title).performClick();
        assertEquals(Uri.parse("geo:0,0?q=Berlin"), shadowOf(screen).getNextStartedActivity().getData());
        entities.getChildAt(1).findViewById(R.id.title).performClick();
        assertEquals(Uri.parse("https://t.co/link"), shadowOf(screen).getNextStartedActivity().getData());
        card(screen, 0).findViewById(R.id.name).performClick();
        assertEquals(Uri.parse("twitter://user?screen_name=linked"), shadowOf(screen).getNextStartedActivity().getData());

        // Without the Twitter app, the profile opens on the web.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/linked"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, only intents with a registered handler start. The browser is
        // registered only for the web URL, so the image click is expected to open that URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        card(screen, 0).findViewById(R.id.profile_image).performClick();
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }
}
