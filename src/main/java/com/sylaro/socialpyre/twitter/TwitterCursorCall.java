package com.sylaro.socialpyre.twitter;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Follows a Twitter cursored endpoint one page at a time. onIterate is called once per page, then
 * onComplete is called after the last page. A failure on any page, or an answer with an error status,
 * stops the walk with onFailure and onComplete is never called.
 */
public class TwitterCursorCall<T extends TwitterRestAPI.CursorResult> {

    public interface Callback<T> {
        Call<T> onInvoke(long cursor);
        void onIterate(Call<T> call, Response<T> response);
        void onFailure(Call<T> call, Throwable t);
        void onComplete(Call<T> call);
    }

    private Callback callback;

    public TwitterCursorCall(Callback callback) {
        this.callback = callback;
    }

    public void enqueue() {
        // Twitter's first page is asked for with cursor -1.
        enqueue(-1);
    }

    public void enqueue(long cursor) {
        final Call<T> request = callback.onInvoke(cursor);
        request.enqueue(new retrofit2.Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                callback.onIterate(call, response);
                long cursor = response.body().getNextCursor();
                // A next cursor of 0 marks the last page. Only positive values cause another
                // request, which is started from the response callback.
                if ( cursor > 0 )
                    enqueue(cursor);
                else
                    callback.onComplete(call);
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                callback.onFailure(call, t);
            }
        });
    }

}
