/*
 * Shows a titled list of ContactData in a RecyclerView, with two buttons whose labels come from
 * the caller. The adapter's pick callback stores the picked text in selected and enables the right
 * button. The right button then passes selected and isFromEmail back; picking again before that
 * overwrites selected. Touching outside the dialog does not close it.
 */
package com.galsario.aluma.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.aluma.R;
import com.galsario.aluma.adapters.ContactDataAdapter;
import com.galsario.aluma.extendables.BaseDialog;
import com.galsario.aluma.models.ContactData;

import java.util.List;

/**
 * Lets the user pick one entry (an e-mail or a phone number of a phonebook contact). The right
 * button is enabled once an entry is picked and hands it back with isFromEmail; the left one only
 * closes the dialog.
 */
public class ChooseDataDialog extends BaseDialog {

    private final String title;
    private final List<ContactData> data;
    private final boolean isFromEmail;
    private final String leftButton;
    private final String rightButton;
    private final ChooseDataDialogInteraction listener;
    /**
     * Stays null until the first pick. The right button is disabled until then, so it cannot hand
     * back a value before a pick.
     */
    private String selected;

    public static void ShowDataDialog(String title, List<ContactData> data, boolean isFromEmail, String leftButton, String rightButton, ChooseDataDialogInteraction listener, Context context) {
        ChooseDataDialog dialog = new ChooseDataDialog(context, title, data, isFromEmail, leftButton, rightButton, listener);
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    private ChooseDataDialog(Context context, String title, List<ContactData> data, boolean isFromEmail, String leftButton, String rightButton, ChooseDataDialogInteraction listener) {
        super(context, R.style.Theme_Dialog_Dim);
        // Set in the constructor, so it already applies when the dialog is first shown.
        setCanceledOnTouchOutside(false);
        this.title = title;
        this.data = data;
        this.isFromEmail = isFromEmail;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_data);

        ((TextView) findViewById(R.id.tv_choose_data_title)).setText(title);
        Button btnLeft = findViewById(R.id.btn_left);
        Button btnRight = findViewById(R.id.btn_right);
        btnLeft.setText(leftButton);
        btnRight.setText(rightButton);
        // Disabled at first; only the adapter callback below enables it.
        btnRight.setEnabled(false);

        // Runs on each pick, and the last pick wins.
        ContactDataAdapter adapter = new ContactDataAdapter(content -> {
            selected = content;
            btnRight.setEnabled(true);
        });
        adapter.setData(data);
        RecyclerView rvData = findViewById(R.id.rv_contact_data);
        // A RecyclerView needs a layout manager to lay out any rows; this one gives a vertical
        // list.
        rvData.setLayoutManager(new LinearLayoutManager(getContext()));
        rvData.setAdapter(adapter);

        btnLeft.setOnClickListener(v -> {
            dismiss();
            listener.onLeftButtonClick();
        });
        btnRight.setOnClickListener(v -> {
            dismiss();
            // isFromEmail is passed straight through from ShowDataDialog, so the caller can tell
            // whether selected is an e-mail or a phone number.
            listener.onRightButtonClick(selected, isFromEmail);
        });
    }

    public interface ChooseDataDialogInteraction {
        void onLeftButtonClick();

        void onRightButtonClick(String data, boolean isFromEmail);
    }
}
