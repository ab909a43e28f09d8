/*
 * Gives MyDevicesViewModel's device operations a key-fob type for KeyFobFragment, adding nothing.
 */
package com.galsario.aluma.views.keyfob;

import android.app.Application;

import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

public class KeyFobViewModel extends MyDevicesViewModel {

    public KeyFobViewModel(Application application) {
        super(application);
    }
}
