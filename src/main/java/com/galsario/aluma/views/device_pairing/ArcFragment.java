/*
 * A pairing screen variant that fills in the device-specific hooks of DevicePairingFragment: the
 * description text, the image resource and the device type string.
 */
package com.galsario.aluma.views.device_pairing;

import android.os.Bundle;

import com.galsario.aluma.R;

public class ArcFragment extends DevicePairingFragment {

    /**
     * Stores the device string and both flags in the argument bundle under fixed keys, so they
     * survive the system recreating the fragment.
     */
    public static ArcFragment newInstance(String arcDevice, boolean isFromMyDevice, boolean isFromMainPairDeviceBtn) {
        ArcFragment arcFragment = new ArcFragment();
        Bundle bundle = new Bundle();
        bundle.putString("katana_device", arcDevice);
        bundle.putBoolean("is_from_my_devices", isFromMyDevice);
        bundle.putBoolean("IsFromMain", isFromMainPairDeviceBtn);
        arcFragment.setArguments(bundle);
        return arcFragment;
    }

    @Override
    protected String getUsageDescription() {
        return getString(R.string.my_device_description);
    }

    @Override
    protected int getDeviceImage() {
        return R.drawable.katana_my_device;
    }

    @Override
    protected String getDeviceType() {
        return "katana_arc";
    }

}
