/*
 * Connects DevicePairingFragment's view fields and its start button to the inflated layout. The
 * constructor finds each view by id, casts it to the field's type and assigns it on the fragment,
 * and it routes btn_start clicks to startPairing. unbind reverses every assignment and detaches
 * the click listener. Construction has to happen after the layout is inflated, and unbind may run
 * only once per instance.
 */
package com.galsario.aluma.views.device_pairing;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class DevicePairingFragment_ViewBinding implements Unbinder {
  /**
   * Held so that unbind can reach the fragment's fields; it is null after unbind.
   */
  private DevicePairingFragment target;

  /**
   * Kept only so that unbind can remove the click listener from this same view.
   */
  private View btnStartView;

  @UiThread
  public DevicePairingFragment_ViewBinding(final DevicePairingFragment target, View source) {
    this.target = target;

    View view;
    target.tvBluetoothStatus = Utils.findRequiredViewAsType(source, R.id.txt_status, "field 'tvBluetoothStatus'", TextView.class);
    target.ivBluetoothStatus = Utils.findRequiredViewAsType(source, R.id.iv_bluetooth_status, "field 'ivBluetoothStatus'", ImageView.class);
    target.ivPairingStatus = Utils.findRequiredViewAsType(source, R.id.iv_pairing_status, "field 'ivPairingStatus'", ImageView.class);
    target.ivConnectionStatus = Utils.findRequiredViewAsType(source, R.id.iv_connection_status, "field 'ivConnectionStatus'", ImageView.class);
    target.rlPairingLayout = Utils.findRequiredViewAsType(source, R.id.rl_pairing_layout, "field 'rlPairingLayout'", RelativeLayout.class);
    target.rlConnectionLayout = Utils.findRequiredViewAsType(source, R.id.rl_connection_layout, "field 'rlConnectionLayout'", RelativeLayout.class);
    target.rlBluetoothLayout = Utils.findRequiredViewAsType(source, R.id.rl_bluetooth_layout, "field 'rlBluetoothLayout'", RelativeLayout.class);
    target.tvHint = Utils.findRequiredViewAsType(source, R.id.hint, "field 'tvHint'", TextView.class);
    // The button is looked up as a plain View first, so one reference carries both the cast field
    // and the click listener; if the id is missing, the quoted text names both uses in the error.
    view = Utils.findRequiredView(source, R.id.btn_start, "field 'btnStart' and method 'startPairing'");
    target.btnStart = Utils.castView(view, R.id.btn_start, "field 'btnStart'", Button.class);
    btnStartView = view;
    // The debouncing listener ignores repeated clicks that arrive in quick succession, so a double
    // tap does not call startPairing twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startPairing();
      }
    });
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'tvDescription'", TextView.class);
    target.tvDescription2 = Utils.findRequiredViewAsType(source, R.id.description_2, "field 'tvDescription2'", TextView.class);
    target.etDeviceName = Utils.findRequiredViewAsType(source, R.id.et_title_my_device, "field 'etDeviceName'", EditText.class);
    target.ivDevice = Utils.findRequiredViewAsType(source, R.id.my_device_image, "field 'ivDevice'", ImageView.class);
  }

  @Override
  public void unbind() {
    DevicePairingFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvBluetoothStatus = null;
    target.ivBluetoothStatus = null;
    target.ivPairingStatus = null;
    target.ivConnectionStatus = null;
    target.rlPairingLayout = null;
    target.rlConnectionLayout = null;
    target.rlBluetoothLayout = null;
    target.tvHint = null;
    target.btnStart = null;
    target.tvDescription = null;
    target.tvDescription2 = null;
    target.etDeviceName = null;
    target.ivDevice = null;

    // Removing the listener breaks the link from the button back to the fragment, which the
    // anonymous listener holds.
    btnStartView.setOnClickListener(null);
    btnStartView = null;
  }
}
