/*
 * Bottom sheet with a title, three option buttons and a cancel button. ShowDialog packs the three
 * labels into options by position, and onCreate applies option i to button i. Which listener
 * method fires depends only on the button's position, never on its text.
 */
package com.galsario.aluma.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;

/**
 * Bottom list of up to three options under a title; an option the caller gives no label keeps the
 * layout's own label, and an option left with no text is hidden.
 */
public class BottomDialog extends BaseDialog {

    private final String title;
    /**
     * Always three entries, in button order; a null or empty entry means the layout's label is
     * kept.
     */
    private final String[] options;
    private final DialogInteraction listener;

    public static void ShowDialog(Context context, String title, String firstOption, String secondOption, String thirdOption, DialogInteraction listener) {
        BottomDialog dialog = new BottomDialog(context, title, new String[]{firstOption, secondOption, thirdOption}, listener);
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    private BottomDialog(Context context, String title, String[] options, DialogInteraction listener) {
        super(context, R.style.Theme_Dialog_Dim);
        this.title = title;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bottom);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        ((TextView) findViewById(R.id.tv_bottom_dialog_title)).setText(title);
        int[] buttonIds = {R.id.btn_first_option, R.id.btn_second_option, R.id.btn_third_option};
        for (int i = 0; i < buttonIds.length; i++) {
            Button button = findViewById(buttonIds[i]);
            // Example: with options {"Edit", null, ""} the first button reads "Edit", while the
            // other two keep their layout text and are hidden only if that text is empty.
            if (!TextUtils.isEmpty(options[i])) button.setText(options[i]);
            if (TextUtils.isEmpty(button.getText())) {
                button.setVisibility(View.GONE);
            } else {
                // Copied into an effectively final local so the lambda captures this iteration's
                // index.
                int option = i;
                button.setOnClickListener(v -> {
                    dismiss();
                    // Index 0 calls onFirstOption, 1 calls onSecondOption, and any other index
                    // (only 2 occurs) calls onThirdOption.
                    if (option == 0) listener.onFirstOption();
                    else if (option == 1) listener.onSecondOption();
                    else listener.onThirdOption();
                });
            }
        }
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
    }

    public interface DialogInteraction {
        void onFirstOption();

        void onSecondOption();

        void onThirdOption();
    }
}
