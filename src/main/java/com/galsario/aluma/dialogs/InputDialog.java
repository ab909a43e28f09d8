/*
 * Asks the user for one line of text in a titled, cancelable dialog. ShowEditDialog stores the
 * title, button labels and listener, sets the window to resize for the soft keyboard and shows the
 * dialog. onCreate, which runs on the first show, applies these values, hiding any button with an
 * empty label and setting the other button's weight to 2. The left button dismisses and reports a
 * plain click; the right one dismisses and passes the typed text only if it is non-empty.
 */
package com.galsario.aluma.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;

/**
 * show is not overridden here, so this dialog sends no "ProgressDismissOnError" broadcast.
 */
public class InputDialog extends Dialog {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.password_input)
    EditText etTextInput;
    @BindView(R.id.button_top)
    Button btnLeft;
    @BindView(R.id.button_bottom)
    Button btnRight;


    private String txtTitle;
    private String txtLeftButton;
    private String txtRightButton;

    private InputDialogInteraction listener;


    public static void ShowEditDialog(String title, String leftButton, String rightButton, InputDialogInteraction listener, Context context) {
        // Nothing is built or shown when the context is a finishing Activity.
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;

        InputDialog errorDialog = new InputDialog(context);
        errorDialog.setTitle(title);
        errorDialog.setBtnLeft(leftButton);
        errorDialog.setBtnRight(rightButton);
        errorDialog.setListener(listener);

        if (errorDialog.getWindow() != null)
            errorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // Resize mode lets the window shrink when the keyboard opens, so the input field stays in
        // view.
        errorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        errorDialog.show();
    }

    public InputDialog(Context context) {
        super(context, R.style.Theme_Dialog_Dim);
        // Cancelling by back press closes the dialog without calling either listener method.
        this.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        ButterKnife.bind(this);

        title.setText(txtTitle);

        // A null or empty label hides the button; for example, leftButton = "" leaves only the
        // right button, with weight 2.
        if (TextUtils.isEmpty( txtLeftButton)) {
            btnLeft.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) btnRight.getLayoutParams()).weight = 2;
            btnRight.setLayoutParams(btnRight.getLayoutParams());
        } else {
            btnLeft.setText(txtLeftButton);
        }

        if (TextUtils.isEmpty( txtRightButton)) {
            btnRight.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) btnLeft.getLayoutParams()).weight = 2;
            btnLeft.setLayoutParams(btnLeft.getLayoutParams());
        } else {
            btnRight.setText(txtRightButton);
        }

    }

    @OnClick(R.id.button_top)
    void leftButtonClick() {
        dismiss();
        if (listener != null)
            listener.onLeftButtonClick();
    }

    @OnClick(R.id.button_bottom)
    void rightButtonClick() {
        dismiss();
        // Empty input closes the dialog silently: tapping with a blank field calls neither
        // listener method.
        if (listener != null && !TextUtils.isEmpty(etTextInput.getText().toString()))
            listener.onRightButtonClick(etTextInput.getText().toString());
    }

    /**
     * With a String argument this overload is chosen over Dialog.setTitle(CharSequence), so the
     * title is only stored until onCreate.
     */
    public void setTitle(String title) {
        this.txtTitle = title;
    }

    public void setBtnLeft(String btnLeft) {
        this.txtLeftButton = btnLeft;
    }

    public void setBtnRight(String btnRight) {
        this.txtRightButton = btnRight;
    }

    public void setListener(InputDialogInteraction listener) {
        this.listener = listener;
    }

    public interface InputDialogInteraction {

        void onLeftButtonClick();

        void onRightButtonClick(String input);
    }
}
