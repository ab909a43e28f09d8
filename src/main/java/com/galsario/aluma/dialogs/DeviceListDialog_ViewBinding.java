/*
 * Binds a DeviceListDialog. It stores the RecyclerView found under the root in rvDeviceList and
 * sends debounced clicks on the cancel button to onCancel. unbind clears both and may run only
 * once.
 */
package com.galsario.aluma.dialogs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class DeviceListDialog_ViewBinding implements Unbinder {
  private DeviceListDialog target;

  /**
   * The cancel view is held so unbind can remove its listener after target is cleared.
   */
  private View view2131361979;

  public DeviceListDialog_ViewBinding(DeviceListDialog target) {
    // The default root is the target window's decor view, so the content view must be set first or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public DeviceListDialog_ViewBinding(final DeviceListDialog target, View source) {
    this.target = target;

    View view;
    target.rvDeviceList = Utils.findRequiredViewAsType(source, R.id.rv_device_list, "field 'rvDeviceList'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.button_cancel, "method 'onCancel'");
    view2131361979 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceListDialog target = this.target;
    // Calling unbind twice throws rather than dereferencing views that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvDeviceList = null;

    view2131361979.setOnClickListener(null);
    view2131361979 = null;
  }
}
