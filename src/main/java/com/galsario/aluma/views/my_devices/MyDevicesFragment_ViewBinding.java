/*
 * Connects MyDevicesFragment's list field to its view: the constructor looks up the required
 * RecyclerView by id, and unbind sets the field back to null.
 */
package com.galsario.aluma.views.my_devices;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class MyDevicesFragment_ViewBinding implements Unbinder {
  private MyDevicesFragment target;

  public MyDevicesFragment_ViewBinding(MyDevicesFragment target, View source) {
    this.target = target;

    target.myDevicesRW = Utils.findRequiredViewAsType(source, R.id.my_devices_rw, "field 'myDevicesRW'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyDevicesFragment target = this.target;
    // A second unbind throws, because the first one already dropped the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.myDevicesRW = null;
  }
}
