/*
 * Wraps a Retrofit callback so each finished call is sorted into success or failure and, on
 * failure, may show an error dialog. onResponse and onFailure first hide the progress indicator of
 * the held object when it is a BaseActivity. They then route to onCustomSuccess or onCustomFailed,
 * which subclasses can override. The held object is kept only weakly, so each use rechecks it for
 * null. The default onCustomFailed picks a message from the API error code in the body, or a
 * generic one when there is no such body.
 */
package com.galsario.aluma.networking;

import android.app.Activity;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseApiResponse;
import com.galsario.aluma.utils.Const;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Response;

abstract public class CustomResponse<T> implements CustomResponseListener<T> {
    /**
     * Held weakly so a pending request does not keep a closed screen in memory; get() can return
     * null once it has been collected.
     */
    private WeakReference<Object> activity;
    /**
     * Defaults to true; the two-argument constructor lets a caller suppress every dialog from
     * onCustomFailed.
     */
    private boolean shouldShowErrorDialog = true;

    public CustomResponse(Object activity) {
        this.activity = new WeakReference<>(activity);
    }

    public CustomResponse(Object activity, boolean shouldShowErrorDialog) {
        this.activity = new WeakReference<>(activity);
        this.shouldShowErrorDialog = shouldShowErrorDialog;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (activity.get() != null && activity.get() instanceof BaseActivity) {
            ((BaseActivity) activity.get()).hideProgress();
        }
        // A transport failure has no Response, so null is passed. The default handler then shows
        // the unknown_error message when dialogs are enabled and the Activity is still alive.
        onCustomFailed(call, null);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (activity.get() != null && activity.get() instanceof BaseActivity) {
            ((BaseActivity) activity.get()).hideProgress();
        }
        // A non-2xx Response has a null body, so this instanceof test is false and the HTTP status
        // check below decides.
        if (response.body() instanceof BaseApiResponse) {
            // An API envelope counts as success only when its code equals SUCCESS, even when the
            // HTTP status is 200.
            if (((BaseApiResponse) response.body()).code == Const.ErrorCodes.SUCCESS) {
                onCustomSuccess(call, response);
            } else {
                onCustomFailed(call, response);
            }
        } else {
            // Only exactly 200 counts, so a 201 or 204 with a non-envelope body goes to
            // onCustomFailed. Example: HTTP 500 gives a null body, fails here and reaches the
            // unknown_error dialog.
            if (response.code() == 200) {
                onCustomSuccess(call, response);
            } else {
                onCustomFailed(call, response);
            }
        }
    }

    @Override
    public void onCustomSuccess(Call<T> call, Response<T> response) {
    }

    @Override
    public void onCustomFailed(Call<T> call, Response<T> response) {
        if (shouldShowErrorDialog) {
            // The isFinishing check keeps a dialog from being shown on an Activity that is already
            // closing.
            if (response != null && response.body() instanceof BaseApiResponse &&
                    activity.get() != null && activity.get() instanceof Activity && !((Activity)activity.get()).isFinishing()) {
                // The nested checks map codes to messages. MISSING_TOKEN_AND_ALARM_ID gives
                // token_error and AUTH_TOKEN_INCORRECT gives invalid_token_error. The third code
                // checked gives its own message, ERROR_SYSTEM gives server_error, and any other
                // code shows nothing.
                if (((BaseApiResponse) response.body()).code != Const.ErrorCodes.MISSING_TOKEN_AND_ALARM_ID) {
                    if (((BaseApiResponse) response.body()).code != Const.ErrorCodes.AUTH_TOKEN_INCORRECT) {
                        if (((BaseApiResponse) response.body()).code != Const.ErrorCodes.ERROR_TWILIO) {
                            if (((BaseApiResponse) response.body()).code == Const.ErrorCodes.ERROR_SYSTEM) {
                                ErrorDialog.ShowEditDialog(((Activity)activity.get()).getString(R.string.error_title),
                                        ((Activity)activity.get()).getString(R.string.server_error), null,
                                        ((Activity)activity.get()).getString(R.string.ok), null, ((Activity)activity.get()));
                            }
                        } else {
                            ErrorDialog.ShowEditDialog(((Activity)activity.get()).getString(R.string.error_title),
                                    ((Activity)activity.get()).getString(R.string.twilio_error), null,
                                    ((Activity)activity.get()).getString(R.string.ok), null, ((Activity)activity.get()));
                        }
                    } else {
                        ErrorDialog.ShowEditDialog(((Activity)activity.get()).getString(R.string.error_title),
                                ((Activity)activity.get()).getString(R.string.invalid_token_error), null,
                                ((Activity)activity.get()).getString(R.string.ok), null, ((Activity)activity.get()));
                    }
                } else {
                    ErrorDialog.ShowEditDialog(((Activity)activity.get()).getString(R.string.error_title),
                            ((Activity)activity.get()).getString(R.string.token_error), null,
                            ((Activity)activity.get()).getString(R.string.ok), null, ((Activity)activity.get()));
                }
            } else {
                // This branch is reached when there is no Response or the body is not an API
                // envelope, and also when the holder is gone or finishing, which this recheck
                // rejects.
                if (activity.get() != null && activity.get() instanceof Activity && !((Activity)activity.get()).isFinishing()) {
                    ErrorDialog.ShowEditDialog(((Activity)activity.get()).getString(R.string.error_title),
                            ((Activity)activity.get()).getString(R.string.unknown_error), null,
                            ((Activity)activity.get()).getString(R.string.ok), null, ((Activity)activity.get()));
                }
            }
        }
    }
}
