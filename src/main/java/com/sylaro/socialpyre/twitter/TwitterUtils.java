/*
 * Binds a Twitter User to a profile card view and wires the card's follow or unfollow button.
 * populateProfileCard fills the text, images and entity rows and sets taps that open the profile,
 * the location or the links. followButton and unfollowButton send the friendship request on tap;
 * after it succeeds they play a remove animation and then call the caller's Callback so it can
 * drop the card. Both button helpers treat the button's direct parent as the card.
 */
package com.sylaro.socialpyre.twitter;

import android.content.Intent;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylaro.socialpyre.R;
import com.sylaro.socialpyre.util.DownloadImageTask;
import com.sylaro.socialpyre.util.FormatUtils;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.UrlEntity;
import com.twitter.sdk.android.core.models.User;

import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class TwitterUtils {

    /**
     * Pattern of Twitter's created_at strings; it is parsed with Locale.ENGLISH because the day
     * and month names arrive as English abbreviations.
     */
    public static final String dateFormat = "EEE MMM dd HH:mm:ss zzz yyyy";

    public interface Callback {
        /**
         * Called after the remove animation ends, with the user whose card was tapped.
         */
        void onComplete(Button button, User user);
    }

    /**
     * Given a card layout view and twitter user object, populate and display all the
     * corresponding information about that user account.
     */
    public static void populateProfileCard(View card, User user) {
        final User profile = user;
        // One handler shared by the avatar, name and screen name.
        final View.OnClickListener twitterProfileHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + profile.screenName)));
                }
                catch (Exception e) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + profile.screenName)));
                }
            }
        };

        // Delete all the entities children and re-initialize with info from Twitter.
        LinearLayout entitiesLayout = (LinearLayout) card.findViewById(R.id.entities);
        // Cards are reused, so old entity rows are removed first; otherwise each bind would append
        // another set.
        entitiesLayout.removeAllViews();

        // The location row is added only for a non-empty location.
        if (profile.location != null && profile.location.length() > 0) {
            LinearLayout locationLayout = (LinearLayout)
                    LayoutInflater.from(card.getContext()).inflate(R.layout.view_twitter_location_entity, null);
            TextView location = (TextView) locationLayout.findViewById(R.id.title);
            location.setText(profile.location);
            entitiesLayout.addView(locationLayout);
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // geo:0,0?q= asks a maps app to search for the location text, not to go to
                    // fixed coordinates. The text is encoded, so # or & stay part of the query.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(profile.location))));
                }
            });
        }

        // One row per URL entity: the short display text is shown, and the full URL is opened on
        // tap.
        if (profile.entities.url != null && profile.entities.url.urls != null) {
            for(final UrlEntity urlEntity : profile.entities.url.urls) {
                LinearLayout entityLayout = (LinearLayout)
                        LayoutInflater.from(card.getContext()).inflate(R.layout.view_twitter_url_entity, null);
                TextView url = (TextView) entityLayout.findViewById(R.id.title);
                url.setText(urlEntity.displayUrl);
                entitiesLayout.addView(entityLayout);

                url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlEntity.url)));
                    }
                });
            }
        }

        // The join-date row appears only when createdAt is set.
        if (profile.createdAt != null) {
            LinearLayout entityLayout = (LinearLayout)
                    LayoutInflater.from(card.getContext()).inflate(R.layout.view_twitter_date_entity, null);
            TextView joined = (TextView) entityLayout.findViewById(R.id.title);

            // Wed Jan 07 17:15:49 +0000 2015
            SimpleDateFormat inputFormatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            // Output uses the device's default locale, so the example above becomes "January 7,
            // 2015" in English.
            SimpleDateFormat outputFormatter = new SimpleDateFormat("MMMM d, yyyy");

            try
            {
                Date created = inputFormatter.parse(profile.createdAt);
                joined.setText(String.format(card.getContext().getString(R.string.twitter_joined), outputFormatter.format(created)));
            }
            catch (Exception e)
            {
                // If parsing fails, the raw createdAt string is shown instead of a formatted date.
                joined.setText(String.format(card.getContext().getString(R.string.twitter_joined), profile.createdAt));
            }

            entitiesLayout.addView(entityLayout);
        }

        // Profile background and text elements.
        ImageView profileBackgroundImage = (ImageView) card.findViewById(R.id.profile_background_image);
        // Cleared before the download so a reused card does not show the previous user's banner in
        // the meantime; the colour set below shows until a banner loads, or always when there is
        // none.
        profileBackgroundImage.setImageBitmap(null);
        if (profile.profileBannerUrl != null) {
            new DownloadImageTask(profileBackgroundImage).execute(profile.profileBannerUrl);
        }
        // The colour arrives as hex digits without '#', so one is prepended for parseColor.
        profileBackgroundImage.setBackgroundColor(Color.parseColor("#" + profile.profileBackgroundColor));

        ImageView profileImage = (ImageView) card.findViewById(R.id.profile_image);
        // Cleared for the same reason as the banner, so the old avatar does not linger while the
        // new one downloads.
        profileImage.setImageBitmap(null);
        new DownloadImageTask(profileImage).execute(profile.profileImageUrl);
        profileImage.setOnClickListener(twitterProfileHandler);

        TextView name = (TextView) card.findViewById(R.id.name);
        name.setText(profile.name);
        name.setOnClickListener(twitterProfileHandler);

        TextView screenName = (TextView) card.findViewById(R.id.screen_name);
        screenName.setText("@" + profile.screenName);
        screenName.setOnClickListener(twitterProfileHandler);

        TextView description = (TextView) card.findViewById(R.id.description);
        description.setText(profile.description);

        TextView tweets = (TextView) card.findViewById(R.id.tweets);
        tweets.setText(FormatUtils.metric(profile.statusesCount));

        TextView following = (TextView) card.findViewById(R.id.following);
        following.setText(FormatUtils.metric(profile.friendsCount));

        TextView followers = (TextView) card.findViewById(R.id.followers);
        followers.setText(FormatUtils.metric(profile.followersCount));

        TextView likes = (TextView) card.findViewById(R.id.likes);
        likes.setText(FormatUtils.metric(profile.favouritesCount));
    }

    public static void unfollowButton(final Button button, final User user, final Callback callback) {
        // The user is stored on the button, and the click handler reads it back from the tag.
        button.setTag(user);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the button's direct parent being the card that is animated away.
                final View card = (View) view.getParent();
                User user = (User) view.getTag();
                view.startAnimation(AnimationUtils.loadAnimation(button.getContext(), R.anim.anim_pulse));

                // A client is built on each tap from the session active at that time.
                final TwitterRestAPI api =  new TwitterRestAPI(TwitterCore.getInstance().getSessionManager().getActiveSession());
                Call<User> unfollowRequest = api.getCustomService().friendshipsDestroy(user.id);

                // Remove view from list with an animation.
                final Animation removeAnim = AnimationUtils.loadAnimation(button.getContext(), R.anim.anim_remove);
                removeAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) { }
                    // The card is hidden while the callback removes it, then made visible again
                    // because the same view may be reused for another item, which would otherwise
                    // stay hidden.
                    public void onAnimationEnd(Animation animation) {
                        card.setVisibility(View.GONE);
                        callback.onComplete(button, user);
                        card.setVisibility(View.VISIBLE);
                    }
                    public void onAnimationRepeat(Animation animation) { }
                });

                // The card is removed once the unfollow has succeeded; if it fails the card stays.
                unfollowRequest.enqueue(new retrofit2.Callback<User>(){
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // Only a successful answer starts the remove animation; a failure leaves
                        // the card in place and shows nothing.
                        if (response.isSuccessful()) {
                            card.startAnimation(removeAnim);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {

                    }
                });

            }
        });
    }

    public static void followButton(final Button button, final User user, final Callback callback) {
        // Unlike unfollowButton, the client is built once per bind, from the session active at
        // that time.
        final TwitterRestAPI api =  new TwitterRestAPI(TwitterCore.getInstance().getSessionManager().getActiveSession());
        button.setTag(user);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View card = (View) view.getParent();
                User user = (User) view.getTag();
                view.startAnimation(AnimationUtils.loadAnimation(button.getContext(), R.anim.anim_pulse));

                // Remove view from list with an animation.
                final Animation removeAnim = AnimationUtils.loadAnimation(button.getContext(), R.anim.anim_remove);
                removeAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        card.setVisibility(View.GONE);
                        callback.onComplete(button, user);
                        card.setVisibility(View.VISIBLE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // The card is removed once the follow has succeeded; if it fails the card stays.
                Call<User> request = api.getCustomService().friendshipsCreate(user.id);

                request.enqueue(new retrofit2.Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        // The animation, and with it the callback, runs only after a successful
                        // follow; an HTTP error or network failure keeps the card.
                        if (response.isSuccessful()) {
                            card.startAnimation(removeAnim);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        // Ignore response.
                    }
                });
            }
        });
    }

}
