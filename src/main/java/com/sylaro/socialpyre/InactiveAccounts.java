/*
 * Shows the followed accounts whose most recent status is older than a configurable inactivity
 * threshold, each as a card with an unfollow button. The flow is populateFriends, then
 * populateInactiveAccounts, then displayInactiveAccounts. The first pages through friend ids into
 * a shared map in VolitileStorage. The second reads that map and sends user lookups in batches of
 * 100. The third runs once per batch response, filters by the threshold, and uses iterationCount
 * to tell when the last batch has arrived. A settings-changed flag in Storage decides whether
 * onResume reloads the list.
 */
package com.sylaro.socialpyre;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.socialpyre.twitter.TwitterCursorCall;
import com.sylaro.socialpyre.twitter.TwitterRestAPI;
import com.sylaro.socialpyre.twitter.TwitterUtils;
import com.sylaro.socialpyre.type.RecycleCardAdapter;
import com.sylaro.socialpyre.type.StreamAdHelper;
import com.sylaro.socialpyre.util.FormatUtils;
import com.sylaro.socialpyre.util.InfoHelper;
import com.sylaro.socialpyre.util.Storage;
import com.sylaro.socialpyre.util.VolitileStorage;
import com.mopub.mobileads.MoPubView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class InactiveAccounts extends ActivityBase {
    /**
     * Built when the activity is constructed, so an active Twitter session must already exist by
     * then.
     */
    protected TwitterRestAPI api = new TwitterRestAPI(TwitterCore.getInstance().getSessionManager().getActiveSession());
    protected RecyclerView recyclerView = null;
    protected RecycleCardAdapter recycleCardAdapter = null;
    protected SwipeRefreshLayout swipeRefresh = null;

    /**
     * Number of batch lookups still awaited. populateInactiveAccounts sets it and each
     * displayInactiveAccounts call lowers it by one.
     */
    protected int iterationCount = 0;

    /**
     * Stays null until every batch has been processed and at least one card exists. Until then,
     * onBind adds no ads.
     */
    protected StreamAdHelper<User> streamAdHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inactive_accounts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        ImageButton manageInactiveAccounts = (ImageButton) findViewById(R.id.manage_inactive_accounds);
        manageInactiveAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                // These extras open the settings screen straight on the inactive-accounts
                // fragment, without the header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.InactiveAccountsPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
        });

        recycleCardAdapter = new RecycleCardAdapter<User>(this, R.layout.view_twitter_unfollow_card, new RecycleCardAdapter.Callback<User>() {
            @Override
            public void onBind(View v, User item) {
                TwitterUtils.populateProfileCard(v, item);

                TextView detailMessage = (TextView) v.findViewById(R.id.detail_message);
                // This pattern parses the status createdAt string. If parsing fails, the exception
                // is swallowed and the detail text is left unchanged.
                SimpleDateFormat date_f = new SimpleDateFormat(TwitterUtils.dateFormat, Locale.ENGLISH);
                try {
                    detailMessage.setText(String.format(getString(R.string.inactive_accounts_inactive_for), FormatUtils.since(date_f.parse(item.status.createdAt))));
                } catch (Exception ex) {

                }

                Button unfollowButton = (Button) v.findViewById(R.id.unfollow_button);
                TwitterUtils.unfollowButton(unfollowButton, item, new TwitterUtils.Callback() {
                    @Override
                    public void onComplete(Button button, User item) {
                        // After a successful unfollow, the card is dropped and the title count is
                        // updated to match.
                        recycleCardAdapter.removeItem(item);
                        updateTitleCount(getString(R.string.title_activity_inactive_accounts), recycleCardAdapter.getItemCount());
                    }
                });

                final LinearLayout additionalLayout = (LinearLayout) v.findViewById(R.id.additional_information);
                // Clears anything an earlier bind of this view added, so repeated binds don't
                // stack ad views.
                additionalLayout.removeAllViews();
                if((streamAdHelper != null) && streamAdHelper.shouldDisplay(item)) {
                    View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_mopub_stream_add, null);
                    MoPubView mopubView = (MoPubView)view.findViewById(R.id.mopub_adview);
                    mopubView.setAdUnitId(getString(R.string.mopub_ad_unit_id));
                    mopubView.loadAd();
                    additionalLayout.addView(view);
                }
            }
        });

        recyclerView.setAdapter(recycleCardAdapter);


        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateFriends();
            }
        });

        new InfoHelper(this, getString(R.string.inactive_accounts_info_message));

        // onResume always runs after onCreate, so setting the flag here makes the first resume
        // load the list.
        Storage.getInstance().setSettingsChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Storage.getInstance().getSettingsChanged()) {
            // Cleared before reloading, so returning to this screen with no new change keeps the
            // current list.
            Storage.getInstance().setSettingsChanged(false);

            Date inactivityThreshold = Storage.getInstance().getInactivityThreshold(this);
            TextView inactivityThresholdDisplay = (TextView) findViewById(R.id.inactive_threshold_display);
            inactivityThresholdDisplay.setText(String.format(getString(R.string.inactive_accounts_inactive_for), FormatUtils.since(inactivityThreshold)));

            populateFriends();
        }
    }

    /**
     * Starts a full reload: it empties the cards, shows the refresh indicator and hides the empty
     * message before any network call. The cursor pages fill the shared following map, and
     * onComplete hands off to populateInactiveAccounts.
     */
    protected void populateFriends() {
        recycleCardAdapter.clear();
        swipeRefresh.setRefreshing(true);

        showEmptyMessage(null, View.GONE);

        // The map lives in the VolitileStorage singleton, so populateInactiveAccounts reads the
        // same instance this call fills.
        final HashMap<Long, Long> following = VolitileStorage.getInstance().getFollowing();
        following.clear();

        TwitterCursorCall<TwitterRestAPI.IdsResult> friendsCall = new TwitterCursorCall<>(new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
            @Override
            public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                // Called with each cursor value to fetch the matching page of friend ids.
                return api.getCustomService().friendsIds(cursor);
            }

            @Override
            public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                List<Long> ids = response.body().ids;

                for(Long id : ids) {
                    following.put(id, id);
                }
            }

            @Override
            public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }

            @Override
            public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                populateInactiveAccounts();
            }
        });

        friendsCall.enqueue();
    }

    /**
     * Called once per lookup batch, in whatever order the responses arrive. A user is added only
     * if they have a status that parses and predates the threshold.
     */
    protected void displayInactiveAccounts(List<User> users, Date inactivityThreshold) {
        iterationCount--;

        // The indicator is turned off by the first batch to answer, even while other batches are
        // still pending.
        swipeRefresh.setRefreshing(false);
        for (User user : users) {
            if(user.status != null) {
                try {
                    SimpleDateFormat date_f = new SimpleDateFormat(TwitterUtils.dateFormat, Locale.ENGLISH);
                    Date userActivity = date_f.parse(user.status.createdAt);

                    // compareTo is negative only when the last status is strictly earlier than the
                    // threshold, so a status exactly at the threshold is not counted as inactive.
                    if (userActivity.compareTo(inactivityThreshold) < 0) {
                        recycleCardAdapter.addItem(user);
                    }
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Zero means this was the last outstanding batch. The empty message or the ad helper is
        // decided only once, over the complete list.
        if(iterationCount == 0) {
            if (recycleCardAdapter.getItemCount() == 0) {
                showEmptyMessage(getString(R.string.inactive_accounts_empty_message), View.VISIBLE);
            } else {
                streamAdHelper = new StreamAdHelper<>(recycleCardAdapter.getItems());
            }
        }

        updateTitleCount(getString(R.string.title_activity_inactive_accounts), recycleCardAdapter.getItemCount());
    }

    /**
     * Splits the followed ids into comma-joined lookups of at most 100 ids each. Every request
     * shares one callback, and that callback captures a single threshold.
     */
    protected void populateInactiveAccounts() {
        HashMap<Long, Long> following = VolitileStorage.getInstance().getFollowing();
        Collection<Long> collection = following.values();

        ArrayList<Long> lookupArray = new ArrayList<>();
        final Date inactivityThreshold = Storage.getInstance().getInactivityThreshold(this);

        retrofit2.Callback<List<User>> inactiveAccountsCallback = new retrofit2.Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<User> users = response.body();
                displayInactiveAccounts(users, inactivityThreshold);
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }
        };

        // one lookup request per batch of 100 ids
        iterationCount = (collection.size() / 100);
        // Rounds up for a partial final batch. For example, 250 ids give 250/100 = 2, plus 1 for
        // the remainder 50, so 3 requests. 200 ids give exactly 2, and 0 ids give 0 with no
        // request sent.
        if((collection.size() % 100) != 0) {
            iterationCount ++;
        }
        for(Long id : collection) {
            lookupArray.add(id);
            if(lookupArray.size() == 100) {
                Call<List<User>> usersRequest = api.getCustomService().usersLookup(TextUtils.join(",", lookupArray));
                usersRequest.enqueue(inactiveAccountsCallback);

                // The list is reused for the next batch after its ids have been joined into the
                // request string.
                lookupArray.clear();
            }
        }
        // Sends the leftover ids that did not fill a batch of 100. This request matches the extra
        // count added above.
        if(lookupArray.size() > 0) {
            Call<List<User>> usersRequest = api.getCustomService().usersLookup(TextUtils.join(",", lookupArray));
            usersRequest.enqueue(inactiveAccountsCallback);
        }
        // With no ids no request is sent, so the empty result is handled here.
        if(collection.isEmpty()) {
            iterationCount = 1;
            displayInactiveAccounts(new ArrayList<User>(), inactivityThreshold);
        }
    }

}
