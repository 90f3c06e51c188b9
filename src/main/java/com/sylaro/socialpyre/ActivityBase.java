/*
 * Base of the five screens: the drawer's navigation, the signed-in user's profile request and the
 * title, empty message and error display that every screen shares. With a session, the profile is
 * requested once the screen is created; its answer is kept in VolitileStorage, recorded in
 * TrendingStorage as today's follower count and handed to onProfileReady.
 */
package com.sylaro.socialpyre;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.sylaro.socialpyre.twitter.TwitterRestAPI;
import com.sylaro.socialpyre.util.TrendingStorage;
import com.sylaro.socialpyre.util.VolitileStorage;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.models.User;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Subclasses override onProfileReady to use the profile; the other protected methods are helpers
 * for their layouts and rely on the view ids they look up.
 */
public class ActivityBase extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The check keeps getUserId from reading a null session. With no session no request is
        // made and onProfileReady is never called.
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
            populateUserProfile();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Class<?> screen = null;
        // An id outside these five leaves screen null, so nothing starts but the drawer still
        // closes. The dashboard item starts a new MainActivity even when chosen from it.
        switch (item.getItemId()) {
            case R.id.nav_dashboard:
                screen = MainActivity.class;
                break;
            case R.id.nav_inactive_accounts:
                screen = InactiveAccounts.class;
                break;
            case R.id.nav_non_followers:
                screen = NonFollowersActivity.class;
                break;
            case R.id.nav_suggested_content:
                screen = SuggestedContentActivity.class;
                break;
            case R.id.nav_suggested_people:
                screen = SuggestedPeopleActivity.class;
                break;
        }
        if (screen != null) {
            startActivity(new Intent(this, screen));
        }

        // The layout must contain drawer_layout; otherwise the lookup gives null and closeDrawer
        // throws.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as the selected one in the drawer.
        return true;
    }

    /**
     * Requests the signed-in user's profile and hands it on.
     */
    protected void populateUserProfile() {
        // A new client is built on every call, from whatever session is active at that moment.
        TwitterRestAPI api = new TwitterRestAPI(TwitterCore.getInstance().getSessionManager().getActiveSession());
        // The request runs in the background, and Retrofit delivers its answer to these callbacks
        // on the main thread, where the dialog can be shown.
        api.getCustomService().usersShow(getUserId()).enqueue(new retrofit2.Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();
                // Retrofit gives a null body for an unsuccessful response, such as a 404. In that
                // case the error shows, neither storage is written and onProfileReady is skipped.
                if (user == null) {
                    onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
                    return;
                }
                // Stored before onProfileReady is called so a subclass can read it there.
                VolitileStorage.getInstance().setUserProfile(user);

                // Today's midnight, the key the dashboard reads back for today.
                Calendar today = Calendar.getInstance();
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                // A load at 15:42 and one at 09:00 both pass 00:00:00.000 of the same day, so
                // every load on one day uses the same Date.
                TrendingStorage.getInstance().set(getApplicationContext(), today.getTime(), user.followersCount);

                onProfileReady(user);
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // Network and parsing failures end here, with the same dialog as an unsuccessful
                // answer.
                onError(getString(R.string.error_title), getString(R.string.twitter_error_message));
            }
        });
    }

    /**
     * Called with the signed-in user's profile once it has loaded.
     */
    protected void onProfileReady(User user) {
    }

    /**
     * "Inactive Accounts" with 3 gives "Inactive Accounts (3)". The screen needs a support action
     * bar.
     */
    protected void updateTitleCount(String title, int count) {
        getSupportActionBar().setTitle(title + " (" + count + ")");
    }

    /**
     * A null message keeps the current text and changes only the visibility, which takes
     * View.VISIBLE, INVISIBLE or GONE.
     */
    protected void showEmptyMessage(String message, int visibility) {
        TextView emptyMessage = (TextView) findViewById(R.id.empty_message);
        if (message != null) {
            emptyMessage.setText(message);
        }
        emptyMessage.setVisibility(visibility);
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    protected void onError(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Needs an active session; with none, getActiveSession returns null and this call throws.
     */
    protected long getUserId() {
        return TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId();
    }
}
