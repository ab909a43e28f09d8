/*
 * Hosts the device pairing screen: it reads origin flags, device ID and device type from the
 * launching intent, sets up the toolbar and puts an Arc, Wallet or history fragment into
 * content_frame. The hosted fragment drives the Save button through the onShowSave and onHideSave
 * callbacks. Tapping Save only sends a local "save_pressed" broadcast for the fragment to act on.
 * While resumed, the screen also listens for a local "AlumaDeviceInnerEvent" and closes itself on
 * it if it was opened from main.
 */
package com.galsario.aluma.views.device_pairing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.dialogs.ErrorDialog;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.extendables.BaseFragment;
import com.galsario.aluma.location.ToolsLocation;
import com.galsario.aluma.utils.Tools;

public class PairDeviceActivity extends BaseActivity implements DevicePairingFragment.ShowSaveListener {

    /**
     * onCreate fills these four fields from intent extras; isFromMain also decides whether the
     * inner-event receiver closes the screen.
     */
    private boolean isFromMyDevices;
    private boolean isFromMain = false;
    private String deviceID;
    private String deviceType;

    @BindView(R.id.btn_menu)
    ImageButton ibMenu;
    @BindView(R.id.btn_back)
    ImageButton ibBack;
    @BindView(R.id.btn_left)
    Button btnCancel;
    @BindView(R.id.screen_title)
    TextView tvTitle;
    @BindView(R.id.btn_right)
    Button btnRight;
    @BindView(R.id.iv_toolbar_map_arrow)
    ImageView ivToolbarTitleArrow;
    @BindView(R.id.screen_title_address)
    TextView tvStreetAddress;

    /**
     * Any AlumaDeviceInnerEvent local broadcast calls finish only when the screen was opened with
     * IsFromMain true, and is ignored otherwise.
     */
    public BroadcastReceiver deviceInAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFromMain) {
                finish();
            }
        }
    };

    /**
     * deviceID and connected_device_type are left unset, so onCreate reads both as null and
     * neither device-type branch places a fragment.
     */
    public static void StartActivity(Activity activity, boolean isFromMain) {
        Intent intent = new Intent(activity, PairDeviceActivity.class);
        intent.putExtra("IsFromMain", isFromMain);
        intent.putExtra("is_from_my_devices", false);
        activity.startActivity(intent);
    }

    /**
     * deviceType must be "katana_arc" or "katana_wallet" for onCreate to show a fragment. A null
     * deviceID selects the fresh pairing fragment, and a non-null one selects the history
     * fragment.
     */
    public static void startActivityFromMyDevices(Activity activity, boolean isFromMain, String deviceID, String deviceType) {
        Intent intent = new Intent(activity, PairDeviceActivity.class);
        intent.putExtra("IsFromMain", isFromMain);
        intent.putExtra("deviceID", deviceID);
        intent.putExtra("connected_device_type", deviceType);
        intent.putExtra("is_from_my_devices", true);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_device);
        ButterKnife.bind(this);
        if (getIntent() != null) {
            Bundle bn = getIntent().getExtras();
            // getBoolean returns false for a missing key, so absent flags mean not opened from
            // main and not opened from my devices.
            isFromMain = bn.getBoolean("IsFromMain");
            deviceID = bn.getString("deviceID");
            deviceType = bn.getString("connected_device_type");
            isFromMyDevices = bn.getBoolean("is_from_my_devices");
        }
        // Only back and the title stay usable. The right button stays hidden until a fragment
        // calls onShowSave, and INVISIBLE keeps its layout space so the title does not shift.
        ibMenu.setVisibility(View.INVISIBLE);
        ibBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
        ivToolbarTitleArrow.setVisibility(View.GONE);
        tvStreetAddress.setVisibility(View.GONE);
        btnRight.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);
        // The dialog's top (Exit) handler logs the user out and the bottom (OK) handler does
        // nothing. The button is set INVISIBLE just above, so this listener only runs if something
        // later makes it visible.
        btnCancel.setOnClickListener(v -> ErrorDialog.ShowEditDialog(getString(R.string.error_warning), getString(R.string.error_pairing),
                getString(R.string.exit), getString(R.string.ok), new ErrorDialog.ErrorDialogInteraction() {
                    @Override
                    public void onTopButtonClick() {
                        Tools.logout(PairDeviceActivity.this);
                    }

                    @Override
                    public void onBottomButtonClick() {

                    }
                }, PairDeviceActivity.this));


        // For example, type "katana_wallet" with deviceID null builds
        // WalletFragment.newInstance(null, ...), while the same type with an ID builds
        // HistoryPairingFragment. replace swaps out whatever content_frame already holds.
        if ("katana_arc".equals(deviceType)) {
            BaseFragment fragment;
            if (deviceID == null) {
                fragment = ArcFragment.newInstance(null, isFromMyDevices, isFromMain);
            } else {
                fragment = HistoryPairingFragment.newInstance(deviceID, isFromMyDevices);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, ArcFragment.class.toString())
                    .commit();
        } else if ("katana_wallet".equals(deviceType)) {
            BaseFragment fragment;
            if (deviceID == null) {
                fragment = WalletFragment.newInstance(null, isFromMyDevices, isFromMain);
            } else {
                fragment = HistoryPairingFragment.newInstance(deviceID, isFromMyDevices);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment, WalletFragment.class.toString())
                    .commit();
        }
        ToolsLocation.checkLocationProvider(this, null);
    }

    @OnClick(R.id.btn_back)
    public void navigateBack() {
        finish();
    }

    @OnClick(R.id.btn_right)
    public void save() {
        // The activity saves nothing itself; any fragment that handles saving must be listening
        // for this local action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("save_pressed"));
    }

    @Override
    public void onShowSave() {
        // The label is set again on every call before the button is shown.
        btnRight.setText(getString(R.string.save_button));
        btnRight.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideSave() {
        btnRight.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // screen is in the foreground. An event sent while it is paused therefore does not close
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceInAppReceiver, new IntentFilter("AlumaDeviceInnerEvent"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceInAppReceiver);
    }
}
