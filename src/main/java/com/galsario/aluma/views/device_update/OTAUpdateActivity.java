package com.galsario.aluma.views.device_update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.aluma.R;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.utils.Const;
import com.galsario.aluma.utils.MixpanelManager;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

/**
 * Wallet firmware update screen. It looks up the firmware URLs for latest_wallet_version and, on
 * Update, asks the connected wallet to restart in update mode ("KTN:OTA"). No DFU transfer is
 * available in this app, so the screen ends by reporting that the firmware could not be sent.
 */
public class OTAUpdateActivity extends BaseActivity {

    private TextView tvStatus;
    private Button btnUpdate;

    public static void StartActivity(Activity activity) {
        activity.startActivity(new Intent(activity, OTAUpdateActivity.class));
    }

    /**
     * promo and isFromMain only matter after a finished update, which this screen cannot reach.
     */
    public static void StartActivity(Activity activity, boolean promo, boolean isFromMain) {
        StartActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_update);
        tvStatus = findViewById(R.id.tv_ota_status);
        btnUpdate = findViewById(R.id.btn_update);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());

        String latestVersion = Tools.getSharedPreferences(this).getCustomString("latest_wallet_version");
        ((TextView) findViewById(R.id.tv_new_version)).setText(getString(R.string.ota_new_version, latestVersion));
        // The wallet is the device stored under ArcDeviceName, as in MyDevicesFragment.
        String deviceId = Tools.getSharedPreferences(this).getCustomString("ArcDeviceName");
        MyDevicesViewModel viewModel = new ViewModelProvider(this).get(MyDevicesViewModel.class);
        viewModel.getMyDeviceLiveData(deviceId).observe(this, device -> {
            if (device != null) {
                ((TextView) findViewById(R.id.tv_current_version)).setText(getString(R.string.ota_current_version, device.version));
            }
        });
        // An empty list means no update is needed or the lookup failed.
        viewModel.getVersionUrls().observeEvent(this, urls -> {
            if (urls == null || urls.isEmpty()) {
                tvStatus.setText(R.string.ota_no_update);
            } else {
                tvStatus.setText(null);
                btnUpdate.setVisibility(View.VISIBLE);
            }
        });
        tvStatus.setText(R.string.ota_checking);
        viewModel.fetchVersionUrl(deviceId);

        btnUpdate.setOnClickListener(v -> {
            if (!Tools.getSharedPreferences(this).getCustomBoolean("isDeviceConnected")) {
                tvStatus.setText(R.string.device_not_connected_error);
                return;
            }
            MixpanelManager.BluetoothEvents.onUpdatingWallet(latestVersion);
            Intent intent = new Intent(Const.BluetoothSettings.SEND_DATA_TO_DEVICE);
            intent.putExtra(Const.BluetoothSettings.SEND_DATA_TO_DEVICE_CONTENT, Const.DeviceSignal.KTN_OTA);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            btnUpdate.setVisibility(View.GONE);
            tvStatus.setText(getString(R.string.ota_no_transfer, Const.BluetoothSettings.WALLET_OTA_UPDATE_DEVICE_NAME));
        });
    }
}
