/*
 * Handles both Retrofit outcomes by doing nothing, so a call enqueued with it discards its
 * response and any failure.
 */
package com.galsario.aluma.networking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmptyCallback<T> implements Callback<T> {

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

    }
}
