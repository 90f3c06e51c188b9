/*
 * Stand-in for Twitter Kit's TwitterApiClient: a real Retrofit (Gson converter, OkHttp) on the base
 * URL of the system property twitter.api.url, which points at the stand-in Twitter API server on
 * this machine (standin.TwitterApiServer). The stand-in server signs nothing, so the session is
 * only kept.
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.SearchService;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    public static final String BASE_URL_PROPERTY = "twitter.api.url";
    private static final OkHttpClient client = new OkHttpClient();

    protected final TwitterSession session;
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
        this.retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, "http://localhost:8089/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }

    public SearchService getSearchService() {
        return getService(SearchService.class);
    }
}
