/*
 * The connect screen that MainActivity opens when there is no session. Signing in through the
 * Twitter login button makes the session active and opens the dashboard in its place.
 */
package com.sylaro.socialpyre.twitter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.sylaro.socialpyre.MainActivity;
import com.sylaro.socialpyre.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterConnectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide twitter_login_button for the lookup below.
        setContentView(R.layout.activity_twitter_connect);

        TwitterLoginButton loginButton = (TwitterLoginButton) findViewById(R.id.twitter_login_button);
        // On success the session is active, so the dashboard opened here finds it and loads the
        // profile.
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Intent intent = new Intent(TwitterConnectActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the task, so back from the dashboard
                // returns neither here nor to the MainActivity that opened this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void failure(TwitterException exception) {
                // On failure the screen stays open behind the dialog and no session is set, so the
                // user can press the button again.
                new AlertDialog.Builder(TwitterConnectActivity.this)
                        .setTitle(R.string.error_title)
                        .setMessage(R.string.twitter_error_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
