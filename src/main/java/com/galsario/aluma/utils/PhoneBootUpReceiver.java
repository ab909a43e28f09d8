package com.galsario.aluma.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneBootUpReceiver extends BroadcastReceiver {

    //This receiver starts the app services when the phone has finished booting.


    @Override
    public void onReceive(Context context, Intent intent) {

        //Start app services
        KatanaLogger.log(KatanaLogger.Type.INFO, "PhoneBootUpReceiver - Phone finished booting up or activated manually, starting app services.");
        // The intent action is not checked, so any broadcast this receiver gets starts the
        // services.
        ToolsReceiver.startServices(context);
    }
}
