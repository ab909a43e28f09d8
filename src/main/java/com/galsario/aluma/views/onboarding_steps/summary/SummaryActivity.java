/*
 * Shows the end-of-onboarding summary: which paired main device the user has, whether it and a key
 * fob are connected, and a fixed response-center subscription notice. onCreate binds the views and
 * subscribes to the device list from SummaryViewModel. Every emission of that list rebuilds the
 * label and both status rows through setDeviceStatus. onResume broadcasts a status request each
 * time the screen returns, and the "got it" button clears two onboarding flags before handing
 * control to StepManager.
 */
package com.galsario.aluma.views.onboarding_steps.summary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galsario.aluma.R;
import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.extendables.BaseActivity;
import com.galsario.aluma.models.firebase.User;
import com.galsario.aluma.utils.Tools;
import com.galsario.aluma.utils.managers.StepManager;

public class SummaryActivity extends BaseActivity {

    @BindView(R.id.iv_arc_status)
    ImageView ivArcStatus;
    @BindView(R.id.tv_arc_status)
    TextView tvArcStatus;
    @BindView(R.id.tv_arc_label)
    TextView tvDeviceLabel;
    @BindView(R.id.iv_response_center_status)
    ImageView ivResponseCenterStatus;
    @BindView(R.id.tv_response_center_status)
    TextView tvResponseCenterStatus;
    @BindView(R.id.tv_keyfob_status)
    TextView tvKeyFobStatus;
    @BindView(R.id.iv_keyfob_status)
    ImageView ivKeyFobStatus;
    @BindView(R.id.lay_keyfob_status)
    LinearLayout layKeyFobStatus;

    private User me;
    private SummaryViewModel summaryViewModel;

    /**
     * Passes the user as the "FireUser" extra, which onCreate reads back, and finishes the caller
     * so back navigation does not return to it.
     */
    public static void StartActivity(Activity activity, User user) {
        Intent intent = new Intent(activity, SummaryActivity.class);
        intent.putExtra("FireUser", user);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        ButterKnife.bind(this);
        summaryViewModel = ViewModelProviders.of(this).get(SummaryViewModel.class);
        this.me = (User) getIntent().getExtras().get("FireUser");
        // The key fob row is hidden from the start, but each emission below still updates its icon
        // and text.
        layKeyFobStatus.setVisibility(View.GONE);
        // Response-center status is set to subscribed here and does not change with the device
        // list.
        ivResponseCenterStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.my_devices_checkmark_icon));
        tvResponseCenterStatus.setText(getString(R.string.you_are_subscribed_to_receive_response_center_support));

        // On each emission the flags start false and the label defaults to the wallet name, so an
        // empty list shows the wallet label with both rows not connected. Only paired entries
        // count, and a later paired arc or wallet overwrites the label from an earlier one. For
        // example, a list of a paired arc followed by a paired wallet ends with the wallet label
        // and connected true.
        summaryViewModel.getMyDevicesLiveData().observe(this, elements -> {
            boolean connected = false, connectedKeyFob = false;
            String label = getString(R.string.katana_wallet_name);
            for (MyDevicesEntity element : elements) {
                if ("katana_arc".equals(element.device_type) && element.is_paired) {
                    label = getString(R.string.katana_arc_name);
                    connected = true;
                } else if ("katana_wallet".equals(element.device_type) && element.is_paired) {
                    label = getString(R.string.katana_wallet_name);
                    connected = true;
                } else if ("katana_keyfob".equals(element.device_type) && element.is_paired) {
                    connectedKeyFob = true;
                }
            }
            tvDeviceLabel.setText(label);
            setDeviceStatus("device", connected);
            setDeviceStatus("katana_keyfob", connectedKeyFob);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, not only the first, so status is requested again whenever the user
        // comes back to this screen.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DeviceStatusReqBroadcast"));
    }

    @OnClick(R.id.btn_got_it)
    public void gotIt() {
        // Both flags are cleared before checkInitStep is called, so the stored values are already
        // false by the time it runs.
        Tools.getSharedPreferences(this).setCustomBoolean("signingUp", false);
        Tools.getSharedPreferences(this).setCustomBoolean("ShouldShowOnboardingSummary", false);
        StepManager.getInstance().checkInitStep(this);
    }

    /**
     * Maps a type key and flag to either a checkmark with "connected" or an error icon with "not
     * connected". "device" drives the main device row and "katana_keyfob" the key fob row; any
     * other type changes nothing.
     */
    private void setDeviceStatus(String type, boolean connected) {
        if ("device".equals(type)) {
            if (connected) {
                ivArcStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.my_devices_checkmark_icon));
                tvArcStatus.setText(getString(R.string.connected));
            } else {
                ivArcStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.my_devices_error_icon));
                tvArcStatus.setText(getString(R.string.not_connected));
            }
        } else if ("katana_keyfob".equals(type)) {
            if (connected) {
                ivKeyFobStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.my_devices_checkmark_icon));
                tvKeyFobStatus.setText(getString(R.string.connected));
            } else {
                ivKeyFobStatus.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.my_devices_error_icon));
                tvKeyFobStatus.setText(getString(R.string.not_connected));
            }
        }
    }
}
