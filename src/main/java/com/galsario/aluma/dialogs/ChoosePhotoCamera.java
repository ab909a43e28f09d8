/*
 * Bottom sheet whose buttons are wired by ButterKnife. bind(this) in onCreate attaches the
 * @OnClick methods. Gallery and camera each dismiss the dialog and then call the matching listener
 * method; cancel only dismisses.
 */
package com.galsario.aluma.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseDialog;

/**
 * Bottom choice of the avatar's source: gallery or camera. Each choice closes the dialog first.
 */
public class ChoosePhotoCamera extends BaseDialog {

    @BindView(R.id.dialog_layout)
    LinearLayout dialogLayout;

    private final DialogInteraction listener;

    public static void ShowDialog(Context context, DialogInteraction listener) {
        ChoosePhotoCamera dialog = new ChoosePhotoCamera(context, listener);
        if (dialog.getWindow() != null)
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    private ChoosePhotoCamera(Context context, DialogInteraction listener) {
        super(context, R.style.Theme_Dialog_Dim);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_photo_camera);
        // bind must come after setContentView, because it looks up the views and click targets in
        // the content set just above.
        ButterKnife.bind(this);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @OnClick(R.id.btn_select_photo)
    void fromGallery() {
        dismiss();
        listener.onGallery();
    }

    @OnClick(R.id.btn_take_photo)
    void takePhoto() {
        dismiss();
        listener.onCamera();
    }

    @OnClick(R.id.btn_cancel)
    void onCancel() {
        // Closes without telling the listener.
        dismiss();
    }

    public interface DialogInteraction {
        void onGallery();

        void onCamera();
    }
}
