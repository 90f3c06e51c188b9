/*
 * Stand-in for Twitter Kit's TweetView (tweetui): shows the author and the text of one tweet in the
 * given tweet style.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetView extends LinearLayout {
    public TweetView(Context context, Tweet tweet, int styleResId) {
        super(new ContextThemeWrapper(context, styleResId));
        setOrientation(VERTICAL);

        TextView author = new TextView(getContext());
        author.setText(tweet.user.name + " @" + tweet.user.screenName);
        addView(author);

        TextView text = new TextView(getContext());
        text.setText(tweet.text);
        addView(text);
    }
}
