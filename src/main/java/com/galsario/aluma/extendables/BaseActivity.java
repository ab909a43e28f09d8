/*
 * Base for the app's activities. It keeps at most one progress dialog, which showProgress opens
 * and hideProgress closes. A local broadcast receiver, registered from onCreate to onDestroy,
 * calls hideProgress when PROGRESS_DISMISS_ON_ERROR arrives. The shared internet receiver is
 * registered only between onResume and onPause. Subscriptions added through getCompositeDisposable
 * are disposed in onDestroy.
 */
package com.galsario.aluma.extendables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.dialogs.ProgressDialog;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.managers.InternetManager;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base activity: one progress dialog at a time, closed when an error dialog posts
 * "ProgressDismissOnError", the no-internet check while it is resumed, and disposables cleared on
 * destroy.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Null when no progress is tracked; hideProgress resets it so the next showProgress opens a
     * fresh dialog.
     */
    private ProgressDialog progressDialog;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final BroadcastReceiver progressDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressDismissReceiver, new IntentFilter(Const.IntentData.PROGRESS_DISMISS_ON_ERROR));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        registerReceiver(InternetManager.INTERNET_RECEIVER, InternetManager.INTERNET_FILTER);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(InternetManager.INTERNET_RECEIVER);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressDismissReceiver);
        // Closes a progress dialog that is still up so its window does not outlive the activity.
        hideProgress();
        // clear disposes every subscription added so far and leaves the container usable.
        compositeDisposable.clear();
        super.onDestroy();
    }

    public void showProgress() {
        // A new dialog is opened only when none is showing and the activity is not finishing;
        // otherwise the call does nothing.
        if ((progressDialog == null || !progressDialog.isShowing()) && !isFinishing()) {
            // Here the dialog is always created cancelable.
            progressDialog = ProgressDialog.ShowProgressDialog(this, true);
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }
}
