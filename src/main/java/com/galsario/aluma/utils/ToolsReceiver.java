package com.galsario.aluma.utils;

import android.app.Application;
import android.content.Context;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.services.ToolsServices;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

import timber.log.Timber;

/**
 * Contains static methods related to receiver tooling
 */
public class ToolsReceiver {

    /**
     * Starts the SafetyService if any device is paired or if there's an active Alert
     * @param context - current context
     */
    public static void startServices(Context context) {
        // Passing the application context means the repository keeps no reference to a short-lived
        // context.
        Application application = (Application) context.getApplicationContext();
        new MyDevicesRepo(application).isAnyDevicePaired()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<List<MyDevicesEntity>>() {
                    @Override
                    public void onSuccess(List<MyDevicesEntity> list) {
                        if (list != null && !list.isEmpty()) {
                            //a device is paired, so we need to make sure the SafetyService is running
                            ToolsServices.handleKATANASafetyService(context);
                        }
                        // This is the observer's own dispose(), which ends the subscription after
                        // its single result.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        dispose();
                    }
                });
        // This check runs immediately, without waiting for the device query. When a device is
        // paired and an alert is active, the service handler is called twice.
        if (Tools.getSharedPreferences(context).isAlertActive()) {
            ToolsServices.handleKATANASafetyService(context);
        }
    }
}
