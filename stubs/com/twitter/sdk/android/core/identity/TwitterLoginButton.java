/*
 * Stand-in for Twitter Kit's login button (the sign-in service is not rebuilt). A click asks the
 * stand-in Twitter API server which account is signed in, makes that account's session the active
 * one and reports it through the callback; a failed request reaches the callback's failure.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;

/**
 * Opens no browser or Twitter app and gets no token: the session holds only the id and screen name
 * that verify_credentials returns, and Retrofit delivers the callback on Android's main thread.
 */
public class TwitterLoginButton extends Button {
    interface AccountService {
        @GET("/1.1/account/verify_credentials.json")
        Call<User> verifyCredentials();
    }

    private Callback<TwitterSession> callback = null;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Twitter");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void login() {
        new TwitterApiClient(null).getService(AccountService.class).verifyCredentials()
                .enqueue(new retrofit2.Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (!response.isSuccessful()) {
                            callback.failure(new TwitterException("Sign-in refused: HTTP " + response.code()));
                            return;
                        }
                        User user = response.body();
                        TwitterSession session = new TwitterSession(user.id, user.screenName);
                        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                        callback.success(new Result<>(session));
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        callback.failure(new TwitterException(t.getMessage()));
                    }
                });
    }
}
