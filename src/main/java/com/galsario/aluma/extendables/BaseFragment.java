/*
 * Base for the app's fragments. It keeps at most one progress dialog, opened by showProgress and
 * closed by hideProgress. Both the view teardown and a PROGRESS_DISMISS_ON_ERROR local broadcast
 * close it, and the receiver lives from onCreate to onDestroy. A subclass hands over its
 * ButterKnife Unbinder through setUnbinder so onDestroyView can release the bindings.
 * setProgressStatus updates the text of a progress dialog that is showing. Subscriptions added
 * through getCompositeDisposable are disposed in onDestroy.
 */
package com.galsario.aluma.extendables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Unbinder;

import com.galsario.aluma.dialogs.ProgressDialog;
import com.galsario.aluma.utils.Const;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base fragment: unbinds its views and closes its progress dialog with the view, closes the
 * progress when an error dialog posts "ProgressDismissOnError", and clears disposables on destroy.
 */
public class BaseFragment extends Fragment {

    private Unbinder unbinder;
    private ProgressDialog progressDialog;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private final BroadcastReceiver progressDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgress();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireContext is safe to call here because the fragment is attached during onCreate.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(progressDismissReceiver, new IntentFilter(Const.IntentData.PROGRESS_DISMISS_ON_ERROR));
    }

    @Override
    public void onDestroyView() {
        // The progress dialog closes together with the view, before the bindings are released.
        hideProgress();
        if (unbinder != null) {
            unbinder.unbind();
            // Nulled so a later onDestroyView does not unbind the same bindings again.
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressDismissReceiver);
        compositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Stores the Unbinder that onDestroyView releases; if it is never set, nothing is unbound.
     */
    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    public void showProgress() {
        showProgress(true);
    }

    /**
     * A shown progress stays as it is; isCancelable lets back close a new one.
     */
    public void showProgress(boolean isCancelable) {
        // Skipped while a dialog is showing or the fragment has no activity to host one.
        if ((progressDialog == null || !progressDialog.isShowing()) && getActivity() != null) {
            progressDialog = ProgressDialog.ShowProgressDialog(getActivity(), isCancelable);
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void setProgressStatus(String status) {
        // Ignored when no progress dialog is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.handleStatus(status);
        }
    }

    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }
}
