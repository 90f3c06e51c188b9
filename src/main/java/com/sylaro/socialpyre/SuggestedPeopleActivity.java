/*
 * Shows Twitter accounts to follow, chosen from recent tweets that match the user's saved tags.
 * Loading runs as a chain. onResume calls populateFriends when the settings-changed flag is set,
 * and populateFriends pages through the IDs the user already follows into the shared following
 * map. Its completion calls populateSuggestedPeople, which searches tweets, drops followed, own
 * and low-follower authors, looks the rest up and fills the card adapter. Following someone from a
 * card removes that card and lowers the title count, and swipe-to-refresh reruns the whole chain.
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
import com.sylaro.socialpyre.util.InfoHelper;
import com.sylaro.socialpyre.util.Storage;
import com.sylaro.socialpyre.util.VolitileStorage;
import com.mopub.mobileads.MoPubView;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.Search;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.params.Geocode;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class SuggestedPeopleActivity extends ActivityBase {

    /**
     * Built once, when the activity object is created, from the session active at that moment;
     * every request in this class goes through it.
     */
    protected TwitterRestAPI api =  new TwitterRestAPI(TwitterCore.getInstance().getSessionManager().getActiveSession());

    protected Toolbar toolbar = null;
    protected RecyclerView recyclerView = null;
    protected RecycleCardAdapter<User> recycleCardAdapter = null;
    protected SwipeRefreshLayout swipeRefresh = null;
    /**
     * Set only after a user lookup returns users; until then it is null and cards are bound
     * without an ad slot.
     */
    protected StreamAdHelper<User> streamAdHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_people);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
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

        // Each card is bound to one User, but the same view is reused for other users as the list
        // scrolls, so onBind has to reset everything it sets.
        recycleCardAdapter = new RecycleCardAdapter<>(this, R.layout.view_twitter_follow_card, new RecycleCardAdapter.Callback<User>() {
            @Override
            public void onBind(View card, User user) {
                // Populate the profile card with details from the user.
                TwitterUtils.populateProfileCard(card, user);

                Button followButton = (Button) card.findViewById(R.id.follow_button);
                TwitterUtils.followButton(followButton, user, new TwitterUtils.Callback() {
                    @Override
                    public void onComplete(Button button, User user) {
                        // Update UI state changes as a result of this action.
                        recycleCardAdapter.removeItem(user);
                        // The count shown is what remains in the adapter after the removal, e.g.
                        // 12 suggestions become 11 after one follow.
                        updateTitleCount(getString(R.string.title_activity_suggested_people), recycleCardAdapter.getItemCount());
                    }
                });

                // Add Mopub sponsored card layout if this position is eligible.
                LinearLayout additionalLayout = (LinearLayout) card.findViewById(R.id.additional_information);
                // Cleared on every bind because a reused card may still hold the ad layout added
                // for an earlier user.
                additionalLayout.removeAllViews();

                // The null check covers cards bound before the lookup has finished; after that,
                // shouldDisplay decides per user whether this card carries an ad.
                if (streamAdHelper != null && streamAdHelper.shouldDisplay(user)) {
                    View adLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_mopub_stream_add, null);
                    MoPubView adView = (MoPubView)adLayout.findViewById(R.id.mopub_adview);
                    adView.setAdUnitId(getString(R.string.mopub_ad_unit_id));
                    adView.loadAd();
                    additionalLayout.addView(adLayout);
                }
            }
        });
        recyclerView.setAdapter(recycleCardAdapter);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from scratch: the adapter and the following map are cleared and
                // all the requests run again.
                populateFriends();
            }
        });

        ImageButton manageTags = (ImageButton) findViewById(R.id.manage_tags);
        manageTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                // These two extras open the settings screen straight on the tags fragment, without
                // the header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TagsPreferenceFragment.class.getName());
                intent.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
                startActivity(intent);
            }
        });

        // Show the info message popup if it hasn't been presented yet.
        new InfoHelper(this, getString(R.string.suggested_people_info_message));

        // Let's get started! Request the populateFriends method.
        Storage.getInstance().setSettingsChanged(true);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Tags are read again on every resume because the settings screen opened from this
        // activity may have changed them.
        List<String> tagsList = Storage.getInstance().getTags(this);
        TextView searchTags = (TextView) findViewById(R.id.search_tags);
        if (tagsList.size() == 0) {
            // With no tags there is nothing to search, so no request is made and the
            // settings-changed flag stays set; the first resume after tags are added therefore
            // still loads suggestions.
            showEmptyMessage(null, View.GONE);
        }
        else {
            searchTags.setText(TextUtils.join(", ", tagsList));

            if (Storage.getInstance().getSettingsChanged()) {
                // Changes to the tags preference list has invalidated the current suggestions.
                // Reset the user setting change to false now and update the suggestions.
                Storage.getInstance().setSettingsChanged(false);
                // Because onCreate sets the flag to true, the first onResume after creation
                // reaches this call whenever tags exist.
                populateFriends();
            }
        }
    }

    /**
     * Please bring out your friends! This method gathers up and saves your friends in the
     * VolitileStorage so we can later filter out suggested user that are already following.
     */
    protected void populateFriends() {
        // Clearing first keeps stale cards from showing beside new results while the reload runs.
        recycleCardAdapter.clear();
        swipeRefresh.setRefreshing(true);
        showEmptyMessage(null, View.GONE);

        final HashMap<Long, Long> following =  VolitileStorage.getInstance().getFollowing();
        // The map is cleared in place rather than replaced because it is the shared instance that
        // populateSuggestedPeople reads back from VolitileStorage.
        following.clear();

        // The walk starts at cursor -1 and requests pages until the next cursor is not positive.
        // Only then does onComplete start the search, so the following map is complete before
        // authors are filtered.
        TwitterCursorCall<TwitterRestAPI.IdsResult> friendsCall = new TwitterCursorCall<>(
                new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
                    @Override
                    public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                        return api.getCustomService().friendsIds(cursor);
                    }

                    @Override
                    public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                        TwitterRestAPI.IdsResult users = response.body();
                        // Key and value are the same ID; the map is used only for lookup by key.
                        for(Long userId : users.ids)
                            following.put(userId, userId);
                    }

                    @Override
                    public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                        // A failed page ends the walk here, so no search is made.
                        onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
                    }

                    @Override
                    public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                        populateSuggestedPeople();
                    }
                }
        );
        friendsCall.enqueue();
    }

    /**
     * Here come the suggestions for people to follow. First we collect up tweets matched by
     * the user's preferred tags. From these tweets, we create a set of all the tweet authors
     * excluding accounts already followed.
     */
    protected void populateSuggestedPeople() {
        // This is the potential number of suggested tweet authors.
        final int DEFAULT_SUGGESTED_COUNT = 100;
        // The tags joined with " OR " form the query; e.g. tags android and kotlin give "android
        // OR kotlin -filter:retweets -filter:replies" once the filters below are appended.
        List<String> tagsList = Storage.getInstance().getTags(this);
        final HashMap<Long, Long> tweetAuthors = new HashMap<>();
        final HashMap<Long, Long> following =  VolitileStorage.getInstance().getFollowing();
        final long minFollowers = Storage.getInstance().getMinimumFollowers(this);

        // Perform a search of tweets following criteria set by settings.
        String query = TextUtils.join(" OR ", tagsList);
        Geocode location = null;
        // Results are limited to tweets in the device's language, e.g. "en"; no location, locale
        // or date limit is set.
        String language = Locale.getDefault().getLanguage();
        String locale = null;
        // "recent" asks for the newest matching tweets; at most 100 come back, which caps the
        // distinct suggestions at 100.
        String resultType = "recent";
        int count = DEFAULT_SUGGESTED_COUNT;
        String until = null;
        long sinceId = 0;
        long maxId = 0;
        boolean includeEntities = true;

        // Exclude retweets and replies from the search.
        query += " -filter:retweets -filter:replies";

        api.getSearchService().tweets(query, location, language, locale, resultType, count, until, sinceId, maxId, includeEntities).enqueue(new retrofit2.Callback<Search>() {
            @Override
            public void onResponse(Call<Search> call, Response<Search> response) {
                // A non-2xx answer is routed to onFailure, so HTTP errors and network errors show
                // the same message.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Stop the refresh indicator and process the search results.
                swipeRefresh.setRefreshing(false);
                // An author is kept only if not in the following map, not the signed-in user, and
                // with at least the minimum follower count from settings; with a minimum of 500,
                // an author with 499 followers is dropped.
                Search search = response.body();

                // Compile a list of users to display as suggestions.
                for(Tweet tweet : search.tweets) {
                    // Ignore if currently following the author or it is our own tweet. Let's also
                    // filter by minimum follower count.
                    if(following.get(tweet.user.id) == null &&
                            tweet.user.id != getUserId() &&
                            tweet.user.followersCount >= minFollowers)
                        tweetAuthors.put(tweet.user.id, tweet.user.id);
                }
                // tweetAuthors is keyed by author ID, so an author with several matching tweets
                // counts once: 100 tweets from 40 distinct qualifying authors give a title count
                // of 40, set before the lookup runs.
                updateTitleCount(getString(R.string.title_activity_suggested_people), tweetAuthors.size());
                // With no authors left there is nothing to look up.
                if (tweetAuthors.isEmpty()) {
                    showEmptyMessage(getString(R.string.suggested_people_empty_message), View.VISIBLE);
                    return;
                }

                // Look up the suggested authors and add them to the list.
                api.getCustomService().usersLookup(TextUtils.join(",", tweetAuthors.values())).enqueue(new retrofit2.Callback<List<User>>(){
                    @Override
                    public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                        if (!response.isSuccessful()) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        // The lookup turns the comma-joined IDs into full User objects, which
                        // become the cards.
                        List<User> users = response.body();
                        recycleCardAdapter.addItems(users);

                        // The adapter can still be empty here if the lookup returns no users;
                        // otherwise a StreamAdHelper built from the same list lets onBind pick
                        // which cards get an ad.
                        if (recycleCardAdapter.getItemCount() == 0)
                            showEmptyMessage(getString(R.string.suggested_people_empty_message), View.VISIBLE);
                        else {
                            // Add Mopub stream sponsored layout every set # of posts.
                            streamAdHelper = new StreamAdHelper<>(users);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<User>> call, Throwable t) {
                        // Lookup failures show the same generic Twitter error as search failures.
                        onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
                    }
                });
            }

            @Override
            public void onFailure(Call<Search> call, Throwable t) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }
        });
    }

}
