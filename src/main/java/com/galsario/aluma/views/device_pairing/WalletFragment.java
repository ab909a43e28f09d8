/*
 * Supplies the wallet variant of the shared pairing fragment. A factory packs the address and
 * origin flags into arguments, and three overrides give the description text, image and type
 * string that DevicePairingFragment asks for.
 */
package com.galsario.aluma.views.device_pairing;

import android.os.Bundle;

import com.galsario.aluma.R;

public class WalletFragment extends DevicePairingFragment {

    public static WalletFragment newInstance(String address, boolean isFromMyDevices, boolean isFromMain) {
        WalletFragment fragment = new WalletFragment();
        Bundle bundle = new Bundle();
        // PairDeviceActivity passes null here when starting a new pairing.
        bundle.putString("katana_device", address);
        bundle.putBoolean("is_from_my_devices", isFromMyDevices);
        bundle.putBoolean("IsFromMain", isFromMain);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected String getUsageDescription() {
        return getString(R.string.wallet_pairing_description);
    }

    @Override
    protected int getDeviceImage() {
        return R.drawable.devices_wallet_device_hand_element;
    }

    @Override
    protected String getDeviceType() {
        // Matches the type string PairDeviceActivity checks when it chooses this fragment.
        return "katana_wallet";
    }
}
