/*
 * Shows recent tweets that match the user's saved tags as cards, each with a follow button for
 * authors the user does not follow yet. Tags must be set before anything loads. onResume starts a
 * refresh only when tags exist and the shared settings-changed flag is set. populateFriends first
 * fills the followed-id map held by VolitileStorage. After all of its pages are read,
 * populateSuggestedContent runs one search and fills the adapter. The bind callback later reads
 * the same map to choose whether each follow button is shown.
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
import com.twitter.sdk.android.tweetui.TweetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

public class SuggestedContentActivity extends ActivityBase {

    protected TwitterRestAPI api = new TwitterRestAPI(
            TwitterCore.getInstance().getSessionManager().getActiveSession());

    protected Toolbar toolbar = null;
    protected RecyclerView recyclerView = null;
    protected RecycleCardAdapter recycleCardAdapter = null;
    protected SwipeRefreshLayout swipeRefresh = null;

    /**
     * Set only after a search that leaves at least one card, and bind skips ads while it is null.
     */
    protected StreamAdHelper<Tweet> streamAdHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_content);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Suggested Content

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        this.recycleCardAdapter = new RecycleCardAdapter<Tweet>(this, R.layout.view_tweet_card, new RecycleCardAdapter.Callback<Tweet>() {
            @Override
            public void onBind(View card, final Tweet tweet) {

                // A fresh tweet view is built on every bind. The container is emptied first so a
                // reused card does not end up showing two tweets.
                TweetView tweetView = new TweetView(SuggestedContentActivity.this, tweet, R.style.tw__TweetLightWithActionsStyle);
                LinearLayout layout = (LinearLayout)card.findViewById(R.id.tweet_card_container);
                layout.removeAllViews();
                layout.addView(tweetView);

                // Follow Button

                HashMap<Long, Long> following = VolitileStorage.getInstance().getFollowing();
                Button followButton = (Button)card.findViewById(R.id.follow_button);
                TwitterUtils.followButton(followButton, tweet.user, new TwitterUtils.Callback() {
                    @Override
                    public void onComplete(Button btn, User user) {
                        // Once the author is followed, that tweet's card is removed from the list.
                        recycleCardAdapter.removeItem(tweet);
                    }
                });
                // The button appears only for authors not found in the followed-id map. This
                // depends on populateFriends having filled the map before the search ran.
                if (following.get(tweet.user.id) == null) {
                    followButton.setVisibility(View.VISIBLE);
                }
                else {
                    followButton.setVisibility(View.GONE);
                }

                // Advertising

                LinearLayout additionalLayout = (LinearLayout)card.findViewById(R.id.additional_information);
                // Emptied on every bind so a reused card does not keep an ad from its previous
                // tweet.
                additionalLayout.removeAllViews();
                if (streamAdHelper != null && streamAdHelper.shouldDisplay(tweet)) {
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
                populateFriends();
            }
        });

        ImageButton manageTags = (ImageButton)findViewById(R.id.manage_tags);
        manageTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TagsPreferenceFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivity(intent);
            }
        });

        new InfoHelper(this, getString(R.string.suggested_content_info_message));
        // Setting the flag here makes the first onResume with tags load the list.
        Storage.getInstance().setSettingsChanged(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        List<String> tagsList = Storage.getInstance().getTags(this);

        TextView searchTags = (TextView)findViewById(R.id.search_tags);
        // With no tags, nothing is loaded and the settings flag is left as it is. Once tags are
        // added, the next resume still triggers a load.
        if (tagsList.size() == 0) {
            showEmptyMessage(null, View.GONE);
        }
        else {
            String tagsDisplay = TextUtils.join(", ", tagsList);
            searchTags.setText(tagsDisplay);

            // The flag is cleared before loading, so a resume without a settings change keeps the
            // current results.
            if (Storage.getInstance().getSettingsChanged()) {
                Storage.getInstance().setSettingsChanged(false);
                populateFriends();
            }
        }
    }

    protected void populateFriends() {

        // The old results are cleared at the start. If the search then returns nothing, the list
        // stays empty and the empty message is shown.
        recycleCardAdapter.clear();
        swipeRefresh.setRefreshing(true);
        showEmptyMessage(null, View.GONE);

        final HashMap<Long, Long> following = VolitileStorage.getInstance().getFollowing();
        // The shared map is emptied before it is refilled, so accounts no longer followed stop
        // hiding their follow buttons.
        following.clear();

        new TwitterCursorCall<TwitterRestAPI.IdsResult>(new TwitterCursorCall.Callback<TwitterRestAPI.IdsResult>() {
            @Override
            public Call<TwitterRestAPI.IdsResult> onInvoke(long cursor) {
                return api.getCustomService().friendsIds(cursor);
            }

            @Override
            public void onIterate(Call<TwitterRestAPI.IdsResult> call, Response<TwitterRestAPI.IdsResult> response) {
                List<Long> ids = response.body().ids;
                for (Long i : ids) {
                    // Key and value are the same id. Only whether a key is present matters to the
                    // bind callback.
                    following.put(i, i);
                }
            }

            @Override
            public void onFailure(Call<TwitterRestAPI.IdsResult> call, Throwable t) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }

            @Override
            public void onComplete(Call<TwitterRestAPI.IdsResult> call) {
                // The search waits until every followed-id page is stored, so button visibility is
                // correct from the first bind.
                populateSuggestedContent();
            }
        }).enqueue();
    }

    protected void populateSuggestedContent() {
        showEmptyMessage(null, View.GONE);

        // Tweets by this id are dropped from the results below.
        final long userId = getUserId();

        List<String> tagsList = Storage.getInstance().getTags(this);

        // Tags are combined as alternatives. For example, tags android and java give "android OR
        // java", and the filters below are then appended to it.
        String query = TextUtils.join(" OR ", tagsList);
        Geocode location = null;
        String language = Locale.getDefault().getLanguage();
        String locale = null;
        String resultType = "recent";
        // Up to 100 recent tweets are requested, in the device's default language.
        int count = 100;
        String until = null;
        long sinceId = 0;
        long maxId = 0;
        boolean includeEntities = true;

        // Appended after the joined tags, so retweets and replies are excluded from the results.
        query += " -filter:retweets -filter:replies";

        Call<Search> searchTweetsRequest = api.getSearchService().tweets(
                query, location, language, locale, resultType, count, until, sinceId, maxId, includeEntities);

        searchTweetsRequest.enqueue(new retrofit2.Callback<Search>() {
            @Override
            public void onResponse(Call<Search> call, Response<Search> response) {
                // HTTP error responses are passed to onFailure, which shows the same error dialog
                // as network failures.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Search search = response.body();
                // The spinner stops before the results are processed, including when the search
                // found nothing.
                swipeRefresh.setRefreshing(false);
                if (search.tweets.size() > 0) {

                    // Remove any tweet created by the current user.
                    ArrayList<Tweet> tweets = new ArrayList<Tweet>();
                    for (Tweet tweet : search.tweets) {
                        // Only tweets whose author id differs from the signed-in user's are kept.
                        if (tweet.user.id != userId) {
                            tweets.add(tweet);
                        }
                    }

                    // addItems replaces the list with these results.
                    recycleCardAdapter.addItems(tweets);
                }

                // The empty check runs after filtering. A search where every tweet was by the user
                // also shows the empty message.
                if (recycleCardAdapter.getItemCount() == 0) {
                    showEmptyMessage(getString(R.string.suggested_content_empty_message), View.VISIBLE);
                }
                else {
                    // The ad helper is rebuilt over the current items after each successful
                    // search.
                    streamAdHelper = new StreamAdHelper<Tweet>(recycleCardAdapter.getItems());
                }
                // The title count matches the number of cards after filtering.
                updateTitleCount(getString(R.string.title_activity_suggested_content), recycleCardAdapter.getItemCount());
            }

            @Override
            public void onFailure(Call<Search> call, Throwable throwable) {
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }
        });
    }
}
