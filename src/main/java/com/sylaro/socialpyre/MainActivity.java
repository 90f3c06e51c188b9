/*
 * Acts as the app's entry dashboard. It first configures the Twitter SDK and, if there is no
 * active session, sends the user to the connect screen without building any layout. With a
 * session, it sets up the toolbar, drawer and pull-to-refresh, and shows the refresh indicator
 * until onProfileReady delivers the user. onProfileReady fills a slimmed profile card and wires a
 * time-range spinner. For the chosen range, the spinner reads daily follower counts from
 * TrendingStorage, fills missing days with zero, and shows the net gain or loss. It then renders
 * the series as a Google Charts line chart through a generated JavaScript data table.
 */
package com.sylaro.socialpyre;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylaro.socialpyre.twitter.TwitterConnectActivity;
import com.sylaro.socialpyre.twitter.TwitterUtils;
import com.sylaro.socialpyre.type.GoogleChart;
import com.sylaro.socialpyre.util.TrendingStorage;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainActivity extends ActivityBase {
    protected SwipeRefreshLayout swipeRefresh = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before TwitterCore is used below, because the session lookup
        // depends on it.
        TwitterConfig config = new TwitterConfig.Builder(this)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(getString(R.string.com_twitter_sdk_android_CONSUMER_KEY), getString(R.string.com_twitter_sdk_android_CONSUMER_SECRET)))
                .debug(true)
                .build();
        Twitter.initialize(config);

        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if(session == null) {
            // no authorized session
            Intent intent = new Intent(this, TwitterConnectActivity.class);
            // In this branch no content view is set and swipeRefresh stays null.
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);

            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefresh.setRefreshing(true);
                    // Re-requests the profile through the base class. onProfileReady turns the
                    // indicator off.
                    populateUserProfile();
                }
            });

            // Shows the indicator from startup until onProfileReady stops it.
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected void onProfileReady(User user) {
        swipeRefresh.setRefreshing(false);

        View card = findViewById(R.id.dashboard_profile_card);
        TwitterUtils.populateProfileCard(card, user);

        // Hide stuff
        card.findViewById(R.id.description).setVisibility(View.GONE);
        card.findViewById(R.id.profile_status_layout).setVisibility(View.GONE);
        card.findViewById(R.id.entities).setVisibility(View.GONE);

        Spinner timeRange = (Spinner) findViewById(R.id.dashboard_time_frame);
        timeRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Calendar minusDate = Calendar.getInstance();
                // Truncating to midnight aligns the start with the day boundary, so the fill loop
                // and the lookups below use matching Date keys.
                minusDate.set(Calendar.HOUR_OF_DAY, 0);
                minusDate.set(Calendar.MINUTE, 0);
                minusDate.set(Calendar.SECOND, 0);
                minusDate.set(Calendar.MILLISECOND, 0);
                switch (position) {
                    // Each spinner position sets a start date. Position 0 is yesterday's midnight,
                    // 1 is seven days back, 2 is one month back, and 3 is one year back. Any other
                    // position leaves the start at today's midnight.
                    case 0:
                        minusDate.add(Calendar.DAY_OF_WEEK, -1);
                        break;
                    case 1:
                        minusDate.add(Calendar.DAY_OF_WEEK, -7);
                        break;
                    case 2:
                        minusDate.add(Calendar.MONTH, -1);
                        break;
                    case 3:
                        minusDate.add(Calendar.YEAR, -1);
                        break;
                    default:
                        break;
                }

                HashMap<Date, Integer> dataSet = TrendingStorage.getInstance().get(getApplicationContext(), minusDate.getTime());

                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                // fill missing days with zero
                Calendar iCal = (Calendar)minusDate.clone();
                // Walks from the start to today a calendar day at a time, so each step stays on
                // midnight across a daylight-saving change, and inserts 0 for any day with no
                // stored count. For position 1, this gives 8 daily keys, from 7 days ago through
                // today.
                while(iCal.getTime().getTime() <= now.getTime().getTime()) {
                    if(dataSet.get(iCal.getTime()) == null) {
                        dataSet.put(iCal.getTime(), 0);
                    }

                    iCal.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Both days were inserted by the fill loop if absent, so neither lookup returns
                // null before unboxing.
                int pastFollowerCount = dataSet.get(minusDate.getTime());
                int nowFollowerCount = dataSet.get(now.getTime());

                int followersGained;
                int followersLost;
                // Only the net change is shown. For example, past 120 and now 115 give diff -5, so
                // lost is 5 and gained is 0. A diff of 0 makes both values 0.
                int diff = nowFollowerCount - pastFollowerCount;
                if(diff > 0) {
                    followersGained = diff;
                    followersLost = 0;
                } else {
                    followersGained = 0;
                    followersLost = Math.abs(diff);
                }

                TextView followersGainedLabel = (TextView) findViewById(R.id.followers_gained_label);
                TextView followersGainedValue = (TextView) findViewById(R.id.followers_gained);
                followersGainedValue.setText("" + followersGained);

                TextView followersLostLabel = (TextView) findViewById(R.id.followers_lost_label);
                TextView followersLostValue = (TextView) findViewById(R.id.followers_lost);
                followersLostValue.setText("" + followersLost);

                // Everything is hidden first, then only the nonzero side is revealed, so a zero
                // change shows neither line.
                followersGainedLabel.setVisibility(View.GONE);
                followersGainedValue.setVisibility(View.GONE);
                followersLostLabel.setVisibility(View.GONE);
                followersLostValue.setVisibility(View.GONE);

                if(followersGained > 0) {
                    followersGainedLabel.setVisibility(View.VISIBLE);
                    followersGainedValue.setVisibility(View.VISIBLE);
                }
                if(followersLost > 0) {
                    followersLostLabel.setVisibility(View.VISIBLE);
                    followersLostValue.setVisibility(View.VISIBLE);
                }

                populateChart(dataSet);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // Runs the listener once by hand for the current selection, so the stats and chart appear
        // immediately. It passes null views, which the listener never reads.
        timeRange.getOnItemSelectedListener().onItemSelected(null, null, timeRange.getSelectedItemPosition(), 0);

        View scroll = findViewById(R.id.scroll_view);
        scroll.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a JavaScript statement that creates a Google visualization DataTable. The header row
     * is Time and Followers, followed by one row per day, and the script is handed to GoogleChart
     * to render as a line chart.
     */
    protected void populateChart(HashMap<Date, Integer> dataset) {
        GoogleChart chart = (GoogleChart) findViewById(R.id.dashboard_line_chart);

        StringBuffer sb = new StringBuffer();
        sb.append("var data = google.visualization.arrayToDataTable([\n");

        sb.append("['Time', 'Followers'],\n");

        String dataSet = buildDataSet(dataset);
        sb.append(dataSet);
        sb.append("]);\n");

        chart.setChartScript(sb.toString(), GoogleChart.ChartType.Line);
        chart.render();
    }

    protected String buildDataSet(HashMap<Date, Integer> dataSet) {
        StringBuffer sb = new StringBuffer();

        Set<Date> set = dataSet.keySet();
        List<Date> keys = new ArrayList<>(set);
        // HashMap keys have no order, so they are sorted ascending here to make the chart run left
        // to right in time.
        Collections.sort(keys, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });

        SimpleDateFormat date_f = new SimpleDateFormat("MM/dd");
        // Each day becomes a row of the form ['MM/dd', count], followed by a comma and a newline.
        // The last row also ends with a comma before populateChart closes the array.
        for (Date key : keys) {
            // Safe to unbox, since every key came from this map and holds a non-null count.
            int value = dataSet.get(key);
            sb.append("['");
            sb.append(date_f.format(key));
            sb.append("', ");
            sb.append(value);
            sb.append("],\n");
        }

        return sb.toString();
    }
}
