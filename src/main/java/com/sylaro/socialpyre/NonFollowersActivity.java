/*
 * Finds the accounts the signed-in user follows that do not follow back, and shows them as cards
 * that each have an unfollow button. A refresh runs a chain of asynchronous calls: populateFriends
 * fills nonFollowers with every followed id, populateFollowers removes every follower id, and
 * populateNonFollowers looks up the remaining ids in batches of 100. Each batch goes to
 * displayNonFollowers. That method uses a date map saved to a private file to record when each
 * account was first seen not following back. After the last batch it hides accounts seen more
 * recently than the configured threshold of days. The shared Storage settings-changed flag decides
 * whether onResume starts a refresh.
 */
package com.sylaro.socialpyre;

import android.content.Context;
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
import com.sylaro.socialpyre.type.NonFollower;
import com.sylaro.socialpyre.type.RecycleCardAdapter;
import com.sylaro.socialpyre.type.StreamAdHelper;
import com.sylaro.socialpyre.util.FormatUtils;
import com.sylaro.socialpyre.util.InfoHelper;
import com.sylaro.socialpyre.util.Storage;
import com.mopub.mobileads.MoPubView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.User;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class NonFollowersActivity extends ActivityBase {

    /**
     * Key and value are the same id, so the map works as a set. It holds followed ids until the
     * follower pass removes those that follow back.
     */
    protected HashMap<Long, Long> nonFollowers = new HashMap<Long, Long>();
    protected TwitterRestAPI api = new TwitterRestAPI(
            TwitterCore.getInstance().getSessionManager().getActiveSession());

    protected Toolbar toolbar = null;
    protected RecyclerView recyclerView = null;
    protected RecycleCardAdapter recycleCardAdapter = null;
    protected SwipeRefreshLayout swipeRefresh = null;

    /**
     * Number of user-lookup batches still pending. populateNonFollowers sets it and
     * displayNonFollowers lowers it by one per batch, so the pruning and filtering run only when
     * it reaches zero.
     */
    protected int iterationCount = 0;
    /**
     * Every user returned by the lookup batches of the current refresh, keyed by id. After the
     * last batch it decides which saved dates are still relevant.
     */
    protected HashMap<Long, User> currentUsers = new HashMap<Long, User>();

    /**
     * Stays null until a refresh leaves at least one card, so cards bound before then show no ad.
     */
    protected StreamAdHelper<User> streamAdHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_followers);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Non Followers

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        this.recycleCardAdapter = new RecycleCardAdapter<User>(this, R.layout.view_twitter_unfollow_card, new RecycleCardAdapter.Callback<User>() {
            @Override
            public void onBind(final View card, final User user) {

                TwitterUtils.populateProfileCard(card, user);

                // Safe because displayNonFollowers adds only NonFollower items to this adapter.
                NonFollower nonFollower = (NonFollower)user;

                TextView detailMessage = (TextView)card.findViewById(R.id.detail_message);
                detailMessage.setText(
                        String.format(getString(R.string.non_followers_observed_following), FormatUtils.since(nonFollower.getStartedFollowing())));

                // Unfollow Button

                Button unfollowButton = (Button)card.findViewById(R.id.unfollow_button);
                // After an unfollow the card is removed locally and the title count recomputed, so
                // the list stays correct without running the whole refresh chain again.
                TwitterUtils.unfollowButton(unfollowButton, user, new TwitterUtils.Callback() {
                    @Override
                    public void onComplete(Button btn, User user) {
                        // Remove the follower from the list to simply refresh without querying twitter again.
                        recycleCardAdapter.removeItem(user);

                        // Update the title count of the activity
                        updateTitleCount(getString(R.string.title_activity_non_followers), recycleCardAdapter.getItemCount());
                    }
                });

                // Advertising

                LinearLayout additionalLayout = (LinearLayout)card.findViewById(R.id.additional_information);
                // Cleared on every bind because card views are reused, and a reused card would
                // otherwise keep an ad added for a different user.
                additionalLayout.removeAllViews();
                // The helper picks which users get an ad. The null check covers cards bound before
                // any refresh has produced items.
                if (streamAdHelper != null && streamAdHelper.shouldDisplay(user)) {
                    View adLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_mopub_stream_add, null);
                    MoPubView adView  = (MoPubView)adLayout.findViewById(R.id.mopub_adview);
                    adView.setAdUnitId(getString(R.string.mopub_ad_unit_id));
                    adView.loadAd();
                    additionalLayout.addView(adLayout);
                }

            }
        });
        this.recyclerView.setAdapter(recycleCardAdapter);

        this.swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reruns the whole chain, starting from the followed ids.
                populateFriends();
            }
        });

        ImageButton manageNonFollowers = (ImageButton)findViewById(R.id.manage_non_followers);
        manageNonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.NonFollowersPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
        });

        new InfoHelper(this, getString(R.string.non_followers_info_message));
        // Setting the flag here makes the first onResume load the list.
        Storage.getInstance().setSettingsChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update Non Followers Title

        TextView nonFollowersThreshold = (TextView)findViewById(R.id.non_followers_threshold);
        int threshold = Storage.getInstance().getNonFollowersThreshold(this);
        String thresholdDisplay;
        // A threshold of 0 gets its own label instead of a day count.
        if (threshold == 0) {
            thresholdDisplay = getString(R.string.non_followers_threshold_display_all);
        }
        else {
            thresholdDisplay = getString(R.string.non_followers_threshold_display);
            String suffix = getString(R.string.non_followers_threshold_suffix);
            // For example, a threshold of 7 formats the display string with "7" followed by a
            // space and the suffix string.
            thresholdDisplay = String.format(thresholdDisplay, threshold + " " + suffix);
        }
        nonFollowersThreshold.setText(thresholdDisplay);

        // The flag is cleared before the reload starts, so returning to the screen without
        // changing settings does not query again.
        if (Storage.getInstance().getSettingsChanged()) {
            Storage.getInstance().setSettingsChanged(false);
            populateFriends();
        }
    }

    protected void populateFriends() {

        // All per-refresh state is reset before the first request, so results from an earlier
        // refresh cannot mix into this one.
        currentUsers.clear();
        recycleCardAdapter.clear();

        nonFollowers.clear();
        // The spinner stays on until the first lookup batch reaches displayNonFollowers.
        swipeRefresh.setRefreshing(true);
        showEmptyMessage(null, View.GONE);

        new TwitterCursorCall<TwitterRestAPI.IdsResult>(new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
            @Override
            public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                return api.getCustomService().friendsIds(cursor);
            }

            @Override
            public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                List<Long> ids = response.body().ids;
                for (Long i : ids) {
                    // Followed ids are gathered across every page the cursor call reports before
                    // any followers are subtracted.
                    nonFollowers.put(i, i);
                }
            }

            @Override
            public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                // Any failed page shows the error dialog, and the chain does not go on to the
                // follower pass.
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }

            @Override
            public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                // The followers pass must wait until all followed ids are collected, because it
                // can only remove ids that are already present.
                populateFollowers();
            }
        }).enqueue();
    }

    protected void populateFollowers() {
        new TwitterCursorCall<TwitterRestAPI.IdsResult>(new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
            @Override
            public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                return api.getCustomService().followersIds(cursor);
            }

            @Override
            public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                List<Long> ids = response.body().ids;
                for (Long i : ids) {
                    // Removing an id that was never followed does nothing, so followers the user
                    // does not follow back have no effect.
                    nonFollowers.remove(i);
                }
            }

            @Override
            public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }

            @Override
            public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                // Only the ids left after all follower pages have been removed are looked up.
                populateNonFollowers();
            }
        }).enqueue();
    }

    /**
     * Returns the saved map from user id to the date that user was first seen not following back.
     * A missing, unreadable or corrupt file gives an empty map, so every user is then treated as
     * newly detected.
     */
    protected HashMap<Long, Date> loadSerializedNonFollowers() {

        HashMap<Long, Date> map = new HashMap<Long, Date>();
        try (FileInputStream fis = openFileInput("non-followers.ser")) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            map = (HashMap<Long, Date>) ois.readObject();
        }
        catch (Exception ex) {
            // The failure is only logged, and the empty map created above is returned.
            ex.printStackTrace();
        }

        return map;
    }

    /**
     * Writes the whole map in place of the previous file. Returns true only when both the write
     * and the close succeed.
     */
    protected boolean saveSerializedNonFollowers(HashMap<Long, Date> map) {
        boolean saved = false;
        try {
            FileOutputStream fos = openFileOutput("non-followers.ser", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            fos.close();
            // Reached only if writeObject and close did not throw.
            saved = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return saved;
    }

    protected void displayNonFollowers(List<User> users, HashMap<Long, Date> serializedNonFollowers) {

        // Called once for each lookup batch. Each call counts down one of the batches set in
        // populateNonFollowers.
        iterationCount--;
        swipeRefresh.setRefreshing(false);

        for (User user : users) {

            // Acquire the date that we first noticed the user doesn't follow us.
            Date followedOn = serializedNonFollowers.get(user.id);

            // Initialize a non follower which would allow us to know the time lapse since detection.
            NonFollower nonFollower = new NonFollower(user);

            // The data for this non follower has been previously serialized, we can process the started following date.
            if (followedOn != null) {
                nonFollower.setStartedFollowing(followedOn);
            }

            // The data for this non follower has not been found, we serialize to save since this moment.
            else {
                followedOn = new Date();
                nonFollower.setStartedFollowing(followedOn);
            }
            // New users get the current time and known users keep their saved date. Each user in
            // the batch ends up in the map that is saved below.
            serializedNonFollowers.put(user.id, followedOn);
            // Recorded across batches so the final pass can tell which saved entries still match a
            // current non-follower.
            currentUsers.put(user.id, user);

            // Add the non follower to the list for display.
            recycleCardAdapter.addItem(nonFollower);
        }

        // Only the last batch, when the counter reaches zero, sees the complete set of
        // non-followers, so pruning and threshold filtering wait until then.
        if (iterationCount == 0) {

            // Remove any expired followers from cache.

            Set<Long> userIds = serializedNonFollowers.keySet();
            ArrayList<Long> removeUserIds = new ArrayList<Long>();
            for (long userId : userIds) {
                // Saved entries for users who were not returned this time are removed. A user who
                // comes back later is then dated from that new detection.
                if (currentUsers.get(userId) == null) {
                    removeUserIds.add(userId);
                }
            }
            for (long userId : removeUserIds) {
                serializedNonFollowers.remove(userId);
            }

            // Clear non followers that don't exceed the threshold time period.

            int nonFollowerThreshold = Storage.getInstance().getNonFollowersThreshold(this);

            List<NonFollower> displayUsers = recycleCardAdapter.getItems();
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // The cutoff is now minus the threshold in days. With a threshold of 7, an account
            // first seen 3 days ago is dated after the cutoff and is hidden, while one first seen
            // 10 days ago stays.
            c.add(Calendar.DAY_OF_WEEK, -nonFollowerThreshold);

            for (NonFollower nonFollower : displayUsers) {
                // Cards first seen after the cutoff are removed. Only accounts that have not
                // followed back for longer than the threshold remain.
                if (c.getTime().before(nonFollower.getStartedFollowing())) {
                    recycleCardAdapter.removeItem(nonFollower);
                }
            }

            if (recycleCardAdapter.getItemCount() == 0) {
                showEmptyMessage(getString(R.string.non_followers_empty_message), View.VISIBLE);
            }
            else {
                // The ad helper is built over the final filtered list.
                streamAdHelper = new StreamAdHelper<User>(recycleCardAdapter.getItems());
            }
        }

        // Saved after every batch, so dates given to newly detected users are kept even if a later
        // batch fails.
        saveSerializedNonFollowers(serializedNonFollowers);

        // Update the title count of the activity
        updateTitleCount(getString(R.string.title_activity_non_followers), recycleCardAdapter.getItemCount());
    }

    protected void populateNonFollowers() {

        // Loaded once and captured by the callback, so every batch reads and updates the same map
        // instance.
        final HashMap<Long, Date> serializedNonFollowers = loadSerializedNonFollowers();

        final retrofit2.Callback<List<User>> userRequestCallback = new retrofit2.Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                // HTTP error responses go through the same failure path as network errors.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                List<User> users = response.body();
                displayNonFollowers(users, serializedNonFollowers);
            }

            @Override
            public void onFailure(Call<List<User>> call, Throwable throwable) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }
        };

        Collection<Long> values = nonFollowers.values();

        // The number of lookup batches is the ceiling of the id count over 100. For 250 ids: 250 /
        // 100 = 2 with a remainder of 50, so the count becomes 3, matching batches of 100, 100 and
        // 50.
        iterationCount = values.size() / 100;
        int mod = values.size() % 100;
        if (mod != 0) {
            iterationCount++;
        }

        ArrayList<Long> lookupIds = new ArrayList<Long>();
        for (Long i : values) {

            // Add the id to the collection of lookups we cannot exceed 100 at a time.
            lookupIds.add(i);

            // A batch is sent once it holds 100 ids, as a comma-joined list. It is then emptied so
            // it can collect the next batch.
            if (lookupIds.size() == 100) {
                Call<List<User>> usersRequest = api.getCustomService().usersLookup(
                        TextUtils.join(",", lookupIds));
                usersRequest.enqueue(userRequestCallback);
                lookupIds.clear();
            }
        }

        // Sends the last partial batch, which is the batch counted by the remainder above.
        if (lookupIds.size() > 0) {
            Call<List<User>> usersRequest = api.getCustomService().usersLookup(TextUtils.join(",", lookupIds));
            usersRequest.enqueue(userRequestCallback);
        }
        // With no ids no request is sent, so the empty result is handled here.
        if (values.isEmpty()) {
            iterationCount = 1;
            displayNonFollowers(new ArrayList<User>(), serializedNonFollowers);
        }
    }

}
