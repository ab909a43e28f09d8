/*
 * Shows a dimmed progress dialog whose status line crossfades between messages. ShowProgressDialog
 * builds and configures the dialog but returns it unshown, so the caller must call show(), which
 * runs onCreate and binds tvStatus. handleStatus fades the line out when given empty text while it
 * is visible. Otherwise it fades the line out and back in with the new text, or only fades it in
 * when it is hidden.
 */
package com.galsario.aluma.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;
import com.galsario.aluma.utils.CustomAnimationUtils;

public class ProgressDialog extends BaseDialog {

    @BindView(R.id.tv_status)
    TextView tvStatus;

    /**
     * isCancelable controls cancelling by back press; the constructor turns off outside-touch
     * cancelling either way.
     */
    public static ProgressDialog ShowProgressDialog (Context context, boolean isCancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(isCancelable);
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    public ProgressDialog(Context context) {
        super(context, R.style.Theme_Dialog_Dim);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ButterKnife.bind(this);
    }

    /**
     * tvStatus is bound in onCreate, so this must only be called after the dialog has been shown.
     */
    public void handleStatus(String status) {

        if (TextUtils.isEmpty(status) && tvStatus.getVisibility() == View.VISIBLE) {
            // INVISIBLE rather than GONE keeps the line's space in the layout.
            CustomAnimationUtils.fadeOut(tvStatus, 100, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    tvStatus.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // When the line is visible, the text changes only after the fade-out ends; for
            // example, "Connecting" fades out, becomes "Sending", then fades in.
            if (tvStatus.getVisibility() == View.VISIBLE) {
                CustomAnimationUtils.fadeOut(tvStatus, 100, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        tvStatus.setVisibility(View.INVISIBLE);
                        tvStatus.setText(status);
                        CustomAnimationUtils.fadeIn(tvStatus, 100, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                tvStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            } else {
                // When the line is hidden, the text is set as the fade-in starts, so no fade-out
                // is needed.
                CustomAnimationUtils.fadeIn(tvStatus, 100, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        tvStatus.setText(status);
                        tvStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
