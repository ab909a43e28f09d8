/*
 * Connects HistoryPairingFragment's status text, name field, checkmark images and start button to
 * the inflated layout, and routes three buttons to fragment methods: btn_start to startPairing,
 * the Bluetooth state button to fixBluetoothIssues and the location state button to
 * fixLocationState. The two state buttons have no field on the fragment, so the binding holds them
 * itself in order to detach their listeners in unbind. unbind may run only once, and it clears
 * every field and listener the constructor set.
 */
package com.galsario.aluma.views.device_pairing;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galsario.aluma.R;

public class HistoryPairingFragment_ViewBinding implements Unbinder {
  private HistoryPairingFragment target;

  /**
   * Each of these three views is kept only so that unbind can remove the listener set on it.
   */
  private View btnStartView;
  private View ibtnBluetoothStateView;
  private View ibtnLocationStateView;

  @UiThread
  public HistoryPairingFragment_ViewBinding(final HistoryPairingFragment target, View source) {
    this.target = target;

    View view;
    target.tvDeviceId = Utils.findRequiredViewAsType(source, R.id.tv_device_id, "field 'tvDeviceId'", TextView.class);
    target.tvBatteryStatus = Utils.findRequiredViewAsType(source, R.id.tv_battery_status, "field 'tvBatteryStatus'", TextView.class);
    target.tvFirmware = Utils.findRequiredViewAsType(source, R.id.tv_firmware, "field 'tvFirmware'", TextView.class);
    target.tvWalletStatus = Utils.findRequiredViewAsType(source, R.id.tv_wallet_status, "field 'tvWalletStatus'", TextView.class);
    target.tvPairingDescription = Utils.findRequiredViewAsType(source, R.id.tv_pairing_description, "field 'tvPairingDescription'", TextView.class);
    target.etDeviceName = Utils.findRequiredViewAsType(source, R.id.et_title_my_device, "field 'etDeviceName'", EditText.class);
    target.ivLocationCheckmark = Utils.findRequiredViewAsType(source, R.id.iv_location_checkmark, "field 'ivLocationCheckmark'", ImageView.class);
    target.ivBluetoothCheckmark = Utils.findRequiredViewAsType(source, R.id.iv_bluetooth_checkmark, "field 'ivBluetoothCheckmark'", ImageView.class);
    target.ivDeviceStatus = Utils.findRequiredViewAsType(source, R.id.iv_device_status, "field 'ivDeviceStatus'", ImageView.class);
    // Found as a plain View, so one reference serves both the cast button field and the click
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_start, "field 'btnStart' and method 'startPairing'");
    target.btnStart = Utils.castView(view, R.id.btn_start, "field 'btnStart'", Button.class);
    btnStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startPairing();
      }
    });
    // This view is only a click target: it is never assigned to the fragment, and the quoted text
    // mentions only the method.
    view = Utils.findRequiredView(source, R.id.ibtn_bluetooth_state, "method 'fixBluetoothIssues'");
    ibtnBluetoothStateView = view;
    // Debounced like the start button, so quick repeat taps are ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fixBluetoothIssues();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_location_state, "method 'fixLocationState'");
    ibtnLocationStateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fixLocationState();
      }
    });
  }

  @Override
  public void unbind() {
    HistoryPairingFragment target = this.target;
    // Guards against a second call, since target is nulled right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDeviceId = null;
    target.tvBatteryStatus = null;
    target.tvFirmware = null;
    target.tvWalletStatus = null;
    target.tvPairingDescription = null;
    target.etDeviceName = null;
    target.ivLocationCheckmark = null;
    target.ivBluetoothCheckmark = null;
    target.ivDeviceStatus = null;
    target.btnStart = null;

    // Each anonymous listener holds the fragment, so leaving one attached would keep the fragment
    // reachable from its view.
    btnStartView.setOnClickListener(null);
    btnStartView = null;
    ibtnBluetoothStateView.setOnClickListener(null);
    ibtnBluetoothStateView = null;
    ibtnLocationStateView.setOnClickListener(null);
    ibtnLocationStateView = null;
  }
}
