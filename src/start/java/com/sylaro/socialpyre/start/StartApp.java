/*
 * The README's start. Robolectric is the app's host here: this launches MainActivity as a new user
 * would, against the stand-in Twitter API server (standin.TwitterApiServer) serving the data file
 * named by the system property twitter.data, signs in through the sign-in stand-in and prints what
 * the dashboard shows.
 */
package com.sylaro.socialpyre.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylaro.socialpyre.MainActivity;
import com.sylaro.socialpyre.R;
import com.sylaro.socialpyre.twitter.TwitterConnectActivity;
import com.twitter.sdk.android.core.TwitterApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path comes from -Dtwitter.data, and the whole file is read as UTF-8 text.
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("twitter.data"))), StandardCharsets.UTF_8);
        TwitterApiServer server = TwitterApiServer.start(data, 0);
        // Set before any activity is built, so the app's API client sends its calls to this
        // server's URL.
        System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, server.url());
        try {
            // With no session, MainActivity starts the connect screen, and getNextStartedActivity
            // takes that intent.
            MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent connect = shadowOf(start).getNextStartedActivity();
            System.out.println("No session: " + connect.getComponent().getShortClassName());

            TwitterConnectActivity connectActivity = Robolectric.buildActivity(TwitterConnectActivity.class, connect).setup().get();
            System.out.println("Signing in with the button \""
                    + ((TextView) connectActivity.findViewById(R.id.twitter_login_button)).getText() + "\"");
            connectActivity.findViewById(R.id.twitter_login_button).performClick();
            Intent dashboard = null;
            // Up to 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
            // callbacks posted from other threads run, and the loop stops once the connect screen
            // has started the dashboard.
            for (int i = 0; i < 500 && dashboard == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                dashboard = shadowOf(connectActivity).getNextStartedActivity();
            }

            // Built from the intent the connect screen started, now with a session.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, dashboard).setup().get();
            View scroll = main.findViewById(R.id.scroll_view);
            // Same wait, this time until the dashboard's scroll view shows after the profile
            // loads.
            for (int i = 0; i < 500 && scroll.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Dashboard of the signed-in account:");
            // Printing starts at the drawer root so the whole screen is covered.
            print(main.findViewById(R.id.drawer_layout), "  ");
        } finally {
            // The server is stopped even when a step throws.
            server.stop();
        }
    }

    /** Prints the text of each view that shows. */
    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so nothing under it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is a ViewGroup too, so it is tested first and prints its selected item with a "
        // v" mark instead of its children. A TextView with empty text prints nothing. Groups other
        // than NavigationView print their children in order, so the drawer menu is left out.
        if (view instanceof Spinner) {
            System.out.println(indent + "[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && !(view instanceof android.support.design.widget.NavigationView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
