/*
 * Declares the backend endpoints as a Retrofit interface, and RetrofitClient turns it into a proxy
 * whose methods build HTTP requests. Most methods return a Call that the caller executes or
 * enqueues; sendPurchaseToken returns an RxJava Single instead. Each path begins with a slash, so
 * Retrofit resolves it from the host root of the base URL and drops any path the base URL carries.
 */
package com.galsario.aluma.networking;

import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.models.SubscriptionResult;
import com.galsario.aluma.models.api.AppVersion;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RetrofitApiInterface {

    /**
     * Returning Single works only because RetrofitClient registers the RxJava2 call adapter; the
     * JsonObject body is serialized by the Gson converter.
     */
    @POST("/ServiceSubscription/validateReceipt")
    Single<SubscriptionResult> sendPurchaseToken(@Body JsonObject jsonObject);

    /**
     * user_id is appended to the URL query string, not sent in a body.
     */
    @GET("/User/accountUpdate")
    Call<BaseApiResponse> updateAccount(@Query("user_id") String user_id);

    @FormUrlEncoded
    @POST("/Application/logBatteryLevel")
    Call<BaseApiResponse> logBatteryEvent(@Field("battery_level") String battery_level, @Field("user_uuid")  String user_uuid, @Field("device_id") String device_id);

    @FormUrlEncoded
    @POST("/User/notifySafeListFavorites")
    Call<BaseApiResponse> notifyWristbandEvent(@Field("user_id")  String user_id, @Field("wristband_status") Integer wristband_status);

    @FormUrlEncoded
    @POST("/User/sendSMS")
    Call<BaseApiResponse> sendSmsApi(@Field("auth_token") String auth_token);

    @FormUrlEncoded
    @POST("/User/verifySMS")
    Call<BaseApiResponse> verifySmsApi(@Field("auth_token") String auth_token, @Field("verify_number") String verify_number);

    @FormUrlEncoded
    @POST("/Application/getVersion")
    Call<AppVersion> getAppVersion(@Field("app_type") String app_type);

    @FormUrlEncoded
    @POST("/SafeList/escalatedAlarm")
    Call<BaseApiResponse> sendAlarm(@Field("alarm_id") String alarm_id, @Field("is_device") int is_device);

    @FormUrlEncoded
    @POST("/User/sendImOk")
    Call<BaseApiResponse> sendIAmOK(@Field("alarm_id") String alarm_id);

    @FormUrlEncoded
    @POST("/User/sendMessageSafeList")
    Call<BaseApiResponse> addRemoveSafeListUser(@Field("name_from") String name_from,
                                                @Field("safe_list_full_name") String safe_list_full_name,
                                                @Field("safe_list_mobile_number") String safe_list_mobile_number,
                                                @Field("safe_list_email") String safe_list_email,
                                                @Field("user_id") String user_id,
                                                @Field("safe_list_id") String safe_list_id,
                                                @Field("safe_list_is_added") Integer safe_list_is_added);

}
