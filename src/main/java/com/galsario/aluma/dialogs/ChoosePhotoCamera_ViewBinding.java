/*
 * Wires a ChoosePhotoCamera to its views. The constructor finds the dialog layout and three
 * buttons under a root view and stores the layout in the target's field. Clicks on the buttons go
 * to the target's fromGallery, takePhoto or onCancel. unbind reverses this once: it clears the
 * field, detaches each listener and drops the stored views.
 */
package com.galsario.aluma.dialogs;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class ChoosePhotoCamera_ViewBinding implements Unbinder {
  private ChoosePhotoCamera target;

  /**
   * The button views are kept so unbind can still detach their listeners after target has been
   * cleared.
   */
  private View view2131361959;

  private View view2131361967;

  private View view2131361922;

  public ChoosePhotoCamera_ViewBinding(ChoosePhotoCamera target) {
    // With no root given, views are searched in the decor view of the target's window, so the
    // content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ChoosePhotoCamera_ViewBinding(final ChoosePhotoCamera target, View source) {
    this.target = target;

    View view;
    // The required lookups fail with an error quoting the given description when the id is missing
    // or the view has the wrong type.
    target.dialogLayout = Utils.findRequiredViewAsType(source, R.id.dialog_layout, "field 'dialogLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_select_photo, "method 'fromGallery'");
    view2131361959 = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // reaches fromGallery once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fromGallery();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_take_photo, "method 'takePhoto'");
    view2131361967 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.takePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
    view2131361922 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {
    ChoosePhotoCamera target = this.target;
    // A second unbind is rejected instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogLayout = null;

    view2131361959.setOnClickListener(null);
    view2131361959 = null;
    view2131361967.setOnClickListener(null);
    view2131361967 = null;
    view2131361922.setOnClickListener(null);
    view2131361922 = null;
  }
}
