/*
 * Extends Retrofit's Callback with two hooks that split a completed call into success and failure.
 */
package com.galsario.aluma.networking;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface CustomResponseListener<T> extends Callback<T> {
    void onCustomSuccess(Call<T> call, Response<T> response);
    void onCustomFailed(Call<T> call, Response<T> response);

}
