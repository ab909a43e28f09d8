/*
 * Gives view models shared LiveData for progress state and error events, plus a
 * CompositeDisposable that is cleared with the view model. The publishing methods use setValue on
 * the main thread and postValue on any other thread, so any thread can call them. handleError
 * turns a throwable into a BaseError. HTTP failures are parsed by handleHttpException, IO and
 * unknown failures become a general error, and a BaseThrowable passes its own error through. A
 * non-null error is reported in every case.
 */
package com.galsario.aluma.extendables;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.errors.ApiError;
import com.galsario.aluma.utils.errors.GeneralBaseError;
import com.galsario.aluma.utils.helpers.Event;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * Base view model sharing progress status, error reporting and disposables.
 */
public abstract class BaseViewModel extends AndroidViewModel {
    /**
     * Observed by the UI, which receives START_PROGRESS and STOP_PROGRESS.
     */
    private MutableLiveData<Const.ProgressStatus> progressStatus;
    private MutableLiveData<Event<BaseError>> baseErrors;

    private CompositeDisposable compositeDisposable;

    public BaseViewModel(Application application) {
        super(application);

        progressStatus = new MutableLiveData<>();
        baseErrors = new MutableLiveData<>();

        this.compositeDisposable = new CompositeDisposable();
    }

    public MutableLiveData<Const.ProgressStatus> getProgressStatus() {
        return progressStatus;
    }

    public void startProgress() {
        Const.ProgressStatus status = Const.ProgressStatus.START_PROGRESS;

        // LiveData.setValue must run on the main thread; postValue hands the value to it, and
        // several posts made before it runs collapse into the last one.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            progressStatus.setValue(status);
        } else {
            progressStatus.postValue(status);
        }
    }

    public void stopProgress() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            progressStatus.setValue(Const.ProgressStatus.STOP_PROGRESS);
        } else {
            progressStatus.postValue(Const.ProgressStatus.STOP_PROGRESS);
        }
    }

    public MutableLiveData<Event<BaseError>> getBaseErrors() {
        return baseErrors;
    }

    /**
     * Each error arrives wrapped in its own Event, delivered through the same thread check as the
     * progress updates.
     */
    public void reportError(Event<BaseError> error) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            baseErrors.setValue(error);
        } else {
            baseErrors.postValue(error);
        }
    }

    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // clear() disposes every added subscription but leaves the container usable, unlike
        // dispose().
        compositeDisposable.clear();
    }

    public void handleError(Throwable e) {
        BaseError error;

        if (e instanceof HttpException) {
            error = handleHttpException(e);
        } else if(e instanceof IOException) {
            // Network-level failures, such as having no connection, carry no extra detail.
            error = GeneralBaseError.Create(GeneralBaseError.Error.SOMETHING_WENT_WRONG);
        } else if (e instanceof BaseThrowable) {
            error = ((BaseThrowable) e).getErrorDescription();
        } else {
            error = GeneralBaseError.Create(GeneralBaseError.Error.SOMETHING_WENT_WRONG);
            // Unknown throwables keep their message as extra info, which may be null.
            error.setExtraInfo(e.getMessage());
        }

        // A BaseThrowable can carry a null error, so this fallback still guarantees something is
        // reported.
        if (error != null) {
            reportError(new Event<>(error));
        } else {
            reportError(new Event<>(GeneralBaseError.Create(GeneralBaseError.Error.SOMETHING_WENT_WRONG)));
        }
    }

    private BaseError handleHttpException(Throwable t) {
        BaseError error = null;
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            if (httpException.response() != null) {
                ResponseBody errorBody = httpException.response().errorBody();
                if (errorBody != null) {
                    try {
                        // An OkHttp body can be read only once, and string() consumes it.
                        String errorResponse = errorBody.string();
                        BaseApiResponse response = new Gson().fromJson(errorResponse, BaseApiResponse.class);
                        // Gson returns null for empty input, which falls through to the
                        // status-code fallback.
                        if (response != null) {
                            error = ApiError.Create(ApiError.Error.SOMETHING_WENT_WRONG);
                            // For a body such as {"error_data":{"message":"Expired"}}, the extra
                            // info becomes "Expired"; without error_data it stays unset.
                            if (response.error_data != null) error.setExtraInfo(response.error_data.message);
                            return error;
                        }
                    } catch (IOException | JsonParseException e) {
                        // A read or parse failure also falls through to the status-code fallback.
                        e.printStackTrace();
                    }
                }
            }
            // Carries the HTTP status as text, so a 503 response gives extra info "503".
            error = ApiError.Create(ApiError.Error.SOMETHING_WENT_WRONG);
            error.setExtraInfo(String.valueOf(httpException.code()));
        }
        // Reached only when t is not an HttpException, since that branch always sets error.
        if (error == null) error = GeneralBaseError.Create(GeneralBaseError.Error.SOMETHING_WENT_WRONG);
        return error;
    }
}
