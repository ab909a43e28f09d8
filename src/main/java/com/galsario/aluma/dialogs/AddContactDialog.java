/*
 * Shows a full-width sheet pinned to the bottom of the screen with two choices and a cancel
 * button, and reports the choice through the caller's DialogInteraction. Each choice dismisses the
 * dialog and then calls its listener method; cancel only dismisses, so the listener hears nothing.
 */
package com.galsario.aluma.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;

/**
 * Bottom choice of how to add a safety circle contact: typed in, or picked from the phonebook.
 */
public class AddContactDialog extends BaseDialog {

    /**
     * Receives the chosen way of adding a contact; cancel never reaches it.
     */
    private final DialogInteraction listener;

    /**
     * The only way to create this dialog, since the constructor is private. It sets the slide
     * animation when a window exists, then shows the dialog.
     */
    public static void ShowDialog(Context context, DialogInteraction listener) {
        AddContactDialog dialog = new AddContactDialog(context, listener);
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    private AddContactDialog(Context context, DialogInteraction listener) {
        super(context, R.style.Theme_Dialog_Dim);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_contact);
        // Window size and gravity are set after setContentView so the sheet spans the full width,
        // is as tall as its content, and sits at the bottom.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btn_create_new_contact).setOnClickListener(v -> {
            // Dismissing first means the dialog is already closed by the time the listener opens a
            // form or the phonebook picker.
            dismiss();
            listener.onCreateNewContact();
        });
        findViewById(R.id.btn_contact_from_phone).setOnClickListener(v -> {
            dismiss();
            listener.onGetContactFromPhone();
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    public interface DialogInteraction {
        void onCreateNewContact();

        void onGetContactFromPhone();
    }
}
