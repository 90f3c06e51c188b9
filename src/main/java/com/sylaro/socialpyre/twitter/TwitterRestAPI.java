/*
 * Adds Retrofit endpoints for user search, lookup and show, friend and follower ID lists, and
 * follow and unfollow, all sent with the session passed to the constructor. IdsResult maps the
 * paged ID answers and, through CursorResult, gives TwitterCursorCall the next cursor to request.
 */
package com.sylaro.socialpyre.twitter;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class TwitterRestAPI extends TwitterApiClient {

    /**
     * One page of IDs; on the last page next_cursor is 0, which is where TwitterCursorCall stops.
     */
    public class IdsResult implements Serializable, TwitterRestAPI.CursorResult {
        @SerializedName("ids")
        public List<Long> ids;

        @SerializedName("previous_cursor")
        public long previousCursor;

        @SerializedName("previous_cursor_str")
        public String previousCursorStr;

        @SerializedName("next_cursor")
        public long nextCursor;

        @SerializedName("next_cursor_str")
        public String nextCursorStr;


        @Override
        public long getPreviousCursor(){
            return previousCursor;
        }

        @Override
        public long getNextCursor(){
            return nextCursor;
        }
    }

    /**
     * Lets TwitterCursorCall read the cursor of any paged result without knowing its concrete
     * type.
     */
    public interface CursorResult extends Serializable {
        long getPreviousCursor();
        long getNextCursor();
    }

    public interface CustomService {

        @GET("/1.1/users/search.json")
        Call<List<User>> usersSearch(@Query("q") String query, @Query("count") int count);

        @GET("/1.1/users/lookup.json")
        Call<List<User>> usersLookup(@Query("user_id") String user_id);

        @GET("/1.1/users/show.json")
        Call<User> usersShow(@Query("user_id") long userId);

        @GET("/1.1/friends/ids.json")
        Call<IdsResult> friendsIds(@Query("cursor") long cursor);

        @GET("/1.1/followers/ids.json")
        Call<IdsResult> followersIds(@Query("cursor") long cursor);

        /**
         * Form-encoded because these POST endpoints take user_id as a form field.
         */
        @FormUrlEncoded
        @POST("/1.1/friendships/create.json")
        Call<User> friendshipsCreate(@Field("user_id") long userId);

        @FormUrlEncoded
        @POST("/1.1/friendships/destroy.json")
        Call<User> friendshipsDestroy(@Field("user_id") long userId);

    }

    public TwitterRestAPI(TwitterSession session) {
        super(session);
    }

    public CustomService getCustomService() {
        // Retrofit builds the CustomService implementation from the annotations above.
        return getService(CustomService.class);
    }

}
