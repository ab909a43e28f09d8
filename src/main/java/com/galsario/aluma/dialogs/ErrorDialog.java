/*
 * Shows a dimmed two-button message dialog and reports which button was pressed. ShowEditDialog
 * stores the title, the plain or styled message, the button labels and the listener through
 * setters, then shows the dialog. onCreate, which runs on the first show, copies these into the
 * bound views. A button with a null or empty label is hidden and the other button's weight is set
 * to 2. Each click dismisses the dialog first and then calls the listener's matching method if a
 * listener is set.
 */
package com.galsario.aluma.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;

public class ErrorDialog extends BaseDialog {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.content)
    TextView message;
    @BindView(R.id.button_top)
    Button btnTop;
    @BindView(R.id.button_bottom)
    Button btnBottom;

    /**
     * These values are read only in onCreate, so setters called after the first show don't change
     * the views.
     */
    private String txtTitle;
    private String txtMessage;
    private SpannableStringBuilder builder;
    private String txtTopButton;
    private String txtBottomButton;

    private ErrorDialogInteraction listener;


    /**
     * This is the plain-text variant: it passes a null span, so txtMessage is what gets displayed.
     */
    public static ErrorDialog ShowEditDialog(String title, String message, String topButton, String bottomButton, ErrorDialogInteraction listener, Context context) {
        return ShowEditDialog(title, message, null, topButton, bottomButton, listener,context);
    }

    public static ErrorDialog ShowEditDialog(String title, String message, SpannableStringBuilder messageSpan, String topButton, String bottomButton, ErrorDialogInteraction listener, Context context) {
        // Returns null without building anything when the context is a finishing Activity, so
        // callers must allow for a null result.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return null;

        ErrorDialog errorDialog = new ErrorDialog(context);
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
        errorDialog.setBuilder(messageSpan);
        errorDialog.setBtnTop(topButton);
        errorDialog.setBtnBottom(bottomButton);
        errorDialog.setListener(listener);

        if (errorDialog.getWindow() != null)
            errorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // The first call to show runs onCreate, which is why every setter is applied before it.
        errorDialog.show();
        return errorDialog;
    }

    public ErrorDialog(Context context) {
        super(context, R.style.Theme_Dialog_Dim);
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error);
        ButterKnife.bind(this);

        title.setText(txtTitle);
        // A non-null span wins over the plain text; for example, passing both shows only the span.
        if (builder !=null) {
            message.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            message.setText(txtMessage);
        }
        // TextUtils.isEmpty is true for null or "", so a missing top label hides the top button.
        if (TextUtils.isEmpty( txtTopButton)) {
            btnTop.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) btnBottom.getLayoutParams()).weight = 2;
            // The params object was edited in place; setting it back requests a new layout so the
            // weight of 2 takes effect.
            btnBottom.setLayoutParams(btnBottom.getLayoutParams());
        } else {
            btnTop.setText(txtTopButton);
        }

        // If both labels are empty, both buttons end up GONE.
        if (TextUtils.isEmpty( txtBottomButton)) {
            btnBottom.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) btnTop.getLayoutParams()).weight = 2;
            btnTop.setLayoutParams(btnTop.getLayoutParams());
        } else {
            btnBottom.setText(txtBottomButton);
        }
    }

    @Override
    public void show() {
        // The broadcast goes out on every show, before the dialog appears.
        Intent intent = new Intent("ProgressDismissOnError");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        super.show();
    }


    /**
     * Closes the dialog first, then notifies; with a null listener the click just closes it.
     */
    @OnClick(R.id.button_top)
    void leftButtonClick() {
        dismiss();
        if (listener != null)
            listener.onTopButtonClick();
    }

    @OnClick(R.id.button_bottom)
    void rightButtonClick() {
        dismiss();
        if (listener != null)
            listener.onBottomButtonClick();
    }

    /**
     * A String argument picks this overload over Dialog.setTitle(CharSequence), so the text is
     * kept for onCreate and not set as the window title.
     */
    public void setTitle(String title) {
        this.txtTitle = title;
    }

    public void setMessage(String message) {
        this.txtMessage = message;
    }

    /**
     * Null means the plain message is shown instead.
     */
    public void setBuilder(SpannableStringBuilder builder) {
        this.builder = builder;
    }

    public void setBtnTop(String btnTop) {
        this.txtTopButton = btnTop;
    }

    public void setBtnBottom(String btnBottom) {
        this.txtBottomButton = btnBottom;
    }

    public void setListener(ErrorDialogInteraction listener) {
        this.listener = listener;
    }

    public interface ErrorDialogInteraction {

        void onTopButtonClick();

        void onBottomButtonClick();
    }
}
