/*
 * Checks, under Robolectric with the TestBase fixtures, the rules the app's screens and background
 * work depend on: number and age formatting, ad placement in lists, thresholds read from
 * preferences, tag order, per-day trending counts, chart page building, cursor-paged Twitter
 * calls, batched lookups and the remembered first-noticed date of non-followers. Most tests use
 * the real Storage, VolitileStorage and TrendingStorage singletons, which TestBase clears before
 * each test. The network tests fill TestBase's JSON, start the local TwitterApiServer with serve()
 * or launch(), and pump the main looper through waitUntil until the asynchronous work has shown
 * its result.
 */
package com.sylaro.socialpyre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.sylaro.socialpyre.twitter.TwitterCursorCall;
import com.sylaro.socialpyre.twitter.TwitterRestAPI;
import com.sylaro.socialpyre.type.GoogleChart;
import com.sylaro.socialpyre.type.RecycleCardAdapter;
import com.sylaro.socialpyre.type.StreamAdHelper;
import com.sylaro.socialpyre.util.FormatUtils;
import com.sylaro.socialpyre.util.Storage;
import com.sylaro.socialpyre.util.TrendingStorage;
import com.sylaro.socialpyre.util.VolitileStorage;
import com.twitter.sdk.android.core.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The rules the jobs rest on. */
public class RulesTest extends TestBase {
    /**
     * The Robolectric application, through which the storage getters reach the default shared
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void metricAbbreviatesThousandsAndMillions() {
        // Below 1000 a number is printed as it is, and a negative one is never abbreviated. From
        // 1000 up it is scaled and suffixed: 1000 keeps one decimal as 1.0K, 1234 gives 1.23K, and
        // 1235000 rounds up to 1.24M.
        assertEquals("999", FormatUtils.metric(999));
        assertEquals("1.0K", FormatUtils.metric(1000));
        assertEquals("1.23K", FormatUtils.metric(1234));
        assertEquals("1.5M", FormatUtils.metric(1500000));
        assertEquals("1.24M", FormatUtils.metric(1235000));
        assertEquals("-5000", FormatUtils.metric(-5000));
    }

    @Test
    public void sinceNamesTheLargestWholeUnit() {
        // Each offset sits a little past a whole unit, so the milliseconds that pass before
        // since() reads the clock cannot drop the count. Thus 90 seconds reads as 1 minute, 45
        // days as 1 month, 364 days still as 12 months, and 800 days as 2 years.
        long now = System.currentTimeMillis();
        assertEquals("30 seconds", FormatUtils.since(new Date(now - 30_000)));
        assertEquals("1 minute", FormatUtils.since(new Date(now - 90_000)));
        assertEquals("2 hours", FormatUtils.since(new Date(now - 2 * 3_600_000 - 1000)));
        assertEquals("1 day", FormatUtils.since(new Date(now - DAY - 1000)));
        assertEquals("29 days", FormatUtils.since(new Date(now - 29 * DAY - 1000)));
        assertEquals("1 month", FormatUtils.since(new Date(now - 45 * DAY)));
        assertEquals("12 months", FormatUtils.since(new Date(now - 364 * DAY)));
        assertEquals("2 years", FormatUtils.since(new Date(now - 800 * DAY)));
    }

    @Test
    public void adsGoToTheTwentySixthOfEachFullFifty() {
        List<Integer> items = new ArrayList<>();
        // With 120 items there are two full fifties, 0 to 49 and 50 to 99, so only positions 25
        // and 75 get an ad; the trailing 20 items get none.
        for (int i = 0; i < 120; i++) {
            items.add(i);
        }
        StreamAdHelper<Integer> ads = new StreamAdHelper<>(items);
        for (int i = 0; i < 120; i++) {
            assertEquals("item " + i, i == 25 || i == 75, ads.shouldDisplay(i));
        }
        // A 49-item list has no full fifty, so even position 25 shows no ad, while 50 items are
        // enough for one.
        assertFalse(new StreamAdHelper<>(items.subList(0, 49)).shouldDisplay(25));
        assertTrue(new StreamAdHelper<>(items.subList(0, 50)).shouldDisplay(25));
    }

    @Test
    public void inactivityThresholdStepsBackOneUnit() {
        Storage storage = Storage.getInstance();
        // Indexed by InactiveThreshold ordinal, so the enum's constants must stay in this order
        // for each one to be compared against the matching Calendar field.
        int[] fields = {Calendar.HOUR, Calendar.DAY_OF_YEAR, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        // With nothing stored the threshold is a month.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, -1);
        // The 2000 ms tolerance covers the gap between this clock read and the one inside
        // getInactivityThreshold.
        assertEquals(expected.getTimeInMillis(), storage.getInactivityThreshold(app).getTime(), 2000);
        for (Storage.InactiveThreshold threshold : Storage.InactiveThreshold.values()) {
            storage.setInactivityThreshold(threshold);
            expected = Calendar.getInstance();
            expected.add(fields[threshold.ordinal()], -1);
            assertEquals(threshold.name(), expected.getTimeInMillis(), storage.getInactivityThreshold(app).getTime(), 2000);
        }
    }

    @Test
    public void minimumFollowersFollowsTheRule() {
        Storage storage = Storage.getInstance();
        User profile = new User();
        // Under the Profile rule the minimum is the signed-in profile's follower count, read from
        // VolitileStorage.
        profile.followersCount = 321;
        VolitileStorage.getInstance().setUserProfile(profile);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("suggested_people_minimum_followers", "Profile").commit();
        assertEquals(321, storage.getMinimumFollowers(app));
        // Only reading the setting must not mark the settings as changed.
        assertFalse(storage.getSettingsChanged());
        storage.setMinimumFollowers(Storage.MinimumFollowers.None);
        assertEquals(0, storage.getMinimumFollowers(app));
        // Custom with no custom value stored yet gives 700.
        storage.setMinimumFollowers("Custom");
        assertEquals(700, storage.getMinimumFollowers(app));
        // The custom minimum is stored as a string, which the getter turns into the number 42.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("suggested_people_custom_minimum_followers", "42").commit();
        assertEquals(42, storage.getMinimumFollowers(app));
    }

    @Test
    public void storedTagsComeBackSorted() {
        // Tags are stored as a set, so any order is lost; the getter sorts them, and '#' comes
        // before letters.
        tags("zebra", "#android", "kotlin");
        assertEquals(Arrays.asList("#android", "kotlin", "zebra"), Storage.getInstance().getTags(app));
    }

    @Test
    public void trendingStorageUpdatesADayAndReturnsThoseFromADate() {
        TrendingStorage trending = TrendingStorage.getInstance();
        Date first = new Date(1_000_000L);
        Date second = new Date(2_000_000L);
        // Storing a day that is not yet stored returns a positive value; storing the same day
        // again returns 0 and replaces its count, 10 becoming 12.
        assertTrue(trending.set(app, first, 10) > 0);
        assertEquals(0, trending.set(app, first, 12));
        trending.set(app, second, 20);
        // A day older than one already stored is added, not lost.
        trending.set(app, new Date(1_500_000L), 15);
        // get returns every stored day at or after the given date: three from the first day, two
        // from the middle one.
        HashMap<Date, Integer> fromFirst = trending.get(app, first);
        assertEquals(3, fromFirst.size());
        assertEquals(Integer.valueOf(12), fromFirst.get(first));
        assertEquals(Integer.valueOf(15), fromFirst.get(new Date(1_500_000L)));
        assertEquals(Integer.valueOf(20), fromFirst.get(second));
        assertEquals(2, trending.get(app, new Date(1_500_000L)).size());
        trending.reset(app);
        assertTrue(trending.get(app, first).isEmpty());
    }

    @Test
    public void chartHasASortedRowADayAndLoadsTheLoaderFirst() {
        HashMap<Date, Integer> days = new HashMap<>();
        Calendar day = Calendar.getInstance();
        // The three days are put in out of order and across a month end, and one count is zero.
        // buildDataSet still gives one row per day, sorted ascending and formatted as month/day.
        day.set(2026, Calendar.JANUARY, 31, 0, 0, 0);
        days.put(day.getTime(), 5);
        day.set(2026, Calendar.FEBRUARY, 1, 0, 0, 0);
        days.put(day.getTime(), 0);
        day.set(2026, Calendar.JANUARY, 30, 0, 0, 0);
        days.put(day.getTime(), 7);
        assertEquals("['01/30', 7],\n['01/31', 5],\n['02/01', 0],\n", new MainActivity().buildDataSet(days));

        GoogleChart chart = new GoogleChart(app);
        chart.setChartScript("var data = 1;", GoogleChart.ChartType.Line);
        chart.render();
        // The shadow hands back the HTML the chart passed to loadData, where the loader script
        // must come before the google.charts.load call.
        String page = shadowOf(chart).getLastLoadData().data;
        assertTrue(page.indexOf("charts/loader.js") < page.indexOf("google.charts.load"));
        assertTrue(page.contains("function drawChart(){var data = 1;"));
        // The Line chart type selects LineChart, and the given script opens drawChart.
        assertTrue(page.contains("new google.visualization.LineChart(document.getElementById('chart'));\nchart.draw(data, options);"));
    }

    @Test
    public void cursorCallWalksEachPageAndStopsAtAFailingOne() throws Exception {
        // With two ids a page, the five friend ids come in pages of 2, 2 and 1, and the server's
        // next cursors are expected to be 2 and 4.
        data.addProperty("page_size", 2);
        ids(friends, 2, 3, 4, 5, 6);
        serve();
        final TwitterRestAPI api = new TwitterRestAPI(null);
        final List<Long> cursors = new ArrayList<>();
        final List<Long> seen = new ArrayList<>();
        // ends[0] counts onComplete calls and ends[1] counts onFailure calls, so each run can wait
        // for the one it expects.
        final int[] ends = {0, 0};
        // The second page: 1, the server is gone; 2, it answers 404.
        final int[] failSecondPage = {0};
        TwitterCursorCall.Callback<TwitterRestAPI.IdsResult> callback = new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
            public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                cursors.add(cursor);
                // The first page, cursor -1, is always fetched normally; only a later page is made
                // to fail.
                if (cursor != -1 && failSecondPage[0] == 1) {
                    // Stopping the server just before the second page's call makes that request
                    // fail to connect.
                    server.stop();
                }
                return cursor != -1 && failSecondPage[0] == 2 ? api.getService(Missing.class).ids(cursor)
                        : api.getCustomService().friendsIds(cursor);
            }

            public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                seen.addAll(response.body().ids);
            }

            public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                ends[1]++;
            }

            public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                ends[0]++;
            }
        };
        new TwitterCursorCall<>(callback).enqueue();
        // First run: all three pages are fetched in order and every id arrives once.
        waitUntil(() -> ends[0] == 1);
        assertEquals(Arrays.asList(-1L, 2L, 4L), cursors);
        assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 6L), seen);

        cursors.clear();
        seen.clear();
        // Second run: only the first page's ids arrive, onFailure fires once, and onComplete is
        // not called again, so ends[0] stays 1.
        failSecondPage[0] = 1;
        new TwitterCursorCall<>(callback).enqueue();
        waitUntil(() -> ends[1] == 1);
        assertEquals(Arrays.asList(2L, 3L), seen);
        assertEquals(1, ends[0]);

        seen.clear();
        // The server was stopped in the second run, so it is started again on the same port before
        // the 404 case.
        serve();
        failSecondPage[0] = 2;
        new TwitterCursorCall<>(callback).enqueue();
        waitUntil(() -> ends[1] == 2);
        assertEquals(Arrays.asList(2L, 3L), seen);
        assertEquals(1, ends[0]);
    }

    /**
     * A path the local server does not serve, so a call built from it gets a 404 response rather
     * than a connection error.
     */
    interface Missing {
        @GET("/1.1/missing/ids.json")
        Call<TwitterRestAPI.IdsResult> ids(@Query("cursor") long cursor);
    }

    @Test
    public void lookupsGoInBatchesOfAHundred() throws Exception {
        // Users 2 to 251 each have one tweet 400 days old, older than the default one-month
        // threshold, so every friend shows on both screens.
        for (long id = 2; id < 252; id++) {
            user(id, "User" + id, 10);
            tweet(id, id, "old", 400 * DAY);
        }
        for (int count : new int[] {100, 200, 250}) {
            // Friends grow to 100, 200 and 250 ids, landing on and past multiples of a hundred;
            // friends.size() + 2 keeps the ids in step with the users made above.
            while (friends.size() < count) {
                friends.add(friends.size() + 2);
            }
            // The server is restarted so it serves the longer friends list.
            serve();
            for (Class<? extends Activity> screen : Arrays.asList(InactiveAccounts.class, NonFollowersActivity.class)) {
                // Each screen starts without what the previous launch stored.
                resetStorage();
                final Activity activity = launch(screen);
                waitUntil(() -> list(activity).getItemCount() == count);
                // The ads are placed once, over the whole list: the last full fifty has one too.
                StreamAdHelper<User> ads = activity instanceof InactiveAccounts
                        ? ((InactiveAccounts) activity).streamAdHelper : ((NonFollowersActivity) activity).streamAdHelper;
                // count - 25 is the middle of the last full fifty: 75 of 100, 175 of 200 and 225
                // of 250.
                User last = (User) ((RecycleCardAdapter<?>) list(activity)).getItems().get(count - 25);
                assertTrue(count + " " + screen, ads != null && ads.shouldDisplay(last));
            }
        }
    }

    @Test
    public void nonFollowersKeepTheirFirstNoticedDate() throws Exception {
        // Nobody follows back yet, so both friends are non-followers and get stamped with the
        // current time.
        user(2, "Two", 10);
        user(3, "Three", 10);
        ids(friends, 2, 3);
        final NonFollowersActivity first = launch(NonFollowersActivity.class);
        waitUntil(() -> first.iterationCount == 0 && list(first).getItemCount() == 2);
        HashMap<Long, Date> noticed = first.loadSerializedNonFollowers();
        assertEquals(System.currentTimeMillis(), noticed.get(2L).getTime(), 10_000);

        // Now 3 follows back. The 20 ms sleep makes sure that a new stamp for 2 would differ from
        // the stored one.
        ids(followers, 3);
        serve();
        Thread.sleep(20);
        final NonFollowersActivity second = launch(NonFollowersActivity.class);
        waitUntil(() -> second.iterationCount == 0 && list(second).getItemCount() == 1);
        HashMap<Long, Date> kept = second.loadSerializedNonFollowers();
        // Account 2's first-noticed date survives the reload unchanged, while 3 is dropped from
        // the map.
        assertEquals(noticed.get(2L), kept.get(2L));
        assertFalse(kept.containsKey(3L));
    }
}
