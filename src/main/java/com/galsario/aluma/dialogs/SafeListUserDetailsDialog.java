/*
 * Shows a safe-list contact in a bottom-aligned dialog and passes the user's choice of message,
 * call request or immediate call to a listener supplied by the caller. ShowDialog stores both the
 * contact and the new dialog in static fields before calling show(), because onCreate reads the
 * contact from the static field to fill the views once ButterKnife has bound them. Each action
 * button logs an analytics event, notifies the listener if one is set, then dismisses. dismiss
 * clears the static dialog reference only when it still points at this instance, so closeDialog
 * acts on the most recently shown dialog.
 */
package com.galsario.aluma.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;
import com.galsario.aluma.models.firebase.SafeListUser;
import com.galsario.aluma.utils.MixpanelManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SafeListUserDetailsDialog extends BaseDialog {
    /**
     * Most recently shown instance, reached by closeDialog and cleared by dismiss.
     */
    private static SafeListUserDetailsDialog dialog;
    /**
     * Contact rendered by the next onCreate, so it is shared by every instance rather than held
     * per dialog.
     */
    private static SafeListUser mSafeListUser;

    @BindView(R.id.safe_list_user_details_view)
    LinearLayout dialogLayout;
    @BindView(R.id.safe_list_message)
    Button btnSendMessage;
    @BindView(R.id.request_call)
    Button btnRequestCall;
    @BindView(R.id.call_now)
    Button btnCallNow;
    @BindView(R.id.transparent_view)
    View transparentView;
    @BindView(R.id.iv_safe_list_avatar)
    ImageView avatar;
    @BindView(R.id.tv_person_name)
    TextView tvPersonName;
    @BindView(R.id.tv_person_tel)
    TextView tvPersonTel;
    @BindView(R.id.tv_person_initials)
    TextView tvPersonInitials;

    private DialogInteraction listener;

    public static void ShowDialog(Context context, SafeListUser safeListUser, DialogInteraction listener) {
        dialog = new SafeListUserDetailsDialog(context);
        dialog.setListener(listener);
        // Must be assigned before show(), since show() runs onCreate, which reads this field.
        mSafeListUser = safeListUser;
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    public static void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public SafeListUserDetailsDialog(Context context) {
        super(context, R.style.Theme_Dialog_Dim);
        // Outside touches do not close the dialog, so users close it with the buttons instead.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safe_list_details_layout);
        // The bound fields stay null until this call, so every view access below must come after
        // it.
        ButterKnife.bind(this);
        if (!TextUtils.isEmpty(mSafeListUser.image))
            ImageLoader.getInstance().displayImage(mSafeListUser.image, avatar);
        tvPersonInitials.setText(getPersonInitials(mSafeListUser.full_name));
        tvPersonName.setText(mSafeListUser.full_name);
        tvPersonTel.setText(mSafeListUser.mobile_number);
        // With no mobile number the dialog switches to email mode: the message button offers
        // email, Call Now is disabled, the email replaces the phone text and the transparent
        // overlay is shown.
        if (mSafeListUser.mobile_number.equals("")) {
            btnSendMessage.setText(R.string.safe_list_send_email);
            btnCallNow.setEnabled(false);
            tvPersonTel.setText(mSafeListUser.email);
            transparentView.setVisibility(View.VISIBLE);
        }

        // These params take effect only if dialogLayout's parent is a RelativeLayout; they pin the
        // content to the bottom and lift it by the navigation bar height.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = calculateNavigationBarHeight(getContext());
        dialogLayout.setLayoutParams(lp);
    }

    @OnClick(R.id.safe_list_message)
    void sendMessage() {
        MixpanelManager.SafeListEvents.SSNDetailsInteraction(MixpanelManager.SafeListDetailsInteraction.SEND_EMAIL_OR_SMS);
        if (this.listener != null) {
            this.listener.onMessage();
        }
        dismiss();
    }

    @OnClick(R.id.request_call)
    void requestCall() {
        MixpanelManager.SafeListEvents.SSNDetailsInteraction(MixpanelManager.SafeListDetailsInteraction.REQUEST_CALL);
        if (this.listener != null) {
            this.listener.onRequestCall();
        }
        dismiss();
    }

    @OnClick(R.id.call_now)
    void callNow() {
        MixpanelManager.SafeListEvents.SSNDetailsInteraction(MixpanelManager.SafeListDetailsInteraction.CALL_NOW);
        if (this.listener != null) {
            this.listener.onCallNow();
        }
        dismiss();
    }

    @OnClick(R.id.btn_cancel_safe_list)
    void onCancel() {
        dismiss();
    }

    public void setListener(DialogInteraction listener) {
        this.listener = listener;
    }

    /**
     * Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and then
     * no bottom margin is added.
     */
    private int calculateNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        } else {
            return 0;
        }
    }

    /**
     * Splits on single spaces and skips the empty tokens that repeated spaces produce, so "ana
     * maria lopez" gives "ana", "", "maria", "lopez" and returns "AML"; an empty name returns "".
     */
    private String getPersonInitials(String full_name) {
        String[] token = full_name.split(" ");
        String initials = "";
        for (String aToken : token) {
            if (!TextUtils.isEmpty(aToken))
                initials = String.format("%s%s", initials, aToken.substring(0, 1));
        }
        return initials.toUpperCase();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The identity check stops an older dialog's dismiss from clearing the reference to a
        // newer one.
        if (dialog == this)
            dialog = null;
    }

    /**
     * Callbacks run on the main thread from a button click, each before the dialog dismisses.
     */
    public interface DialogInteraction {
        void onMessage();
        void onRequestCall();
        void onCallNow();

    }
}
