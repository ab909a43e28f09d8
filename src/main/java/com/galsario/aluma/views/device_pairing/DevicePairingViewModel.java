/*
 * Adds pairing-screen results to MyDevicesViewModel. getPairedKATANADevice loads the paired device
 * from the devices repository, and getProductId checks a promo code against the cloud repository.
 * Each request runs as an Rx subscription kept in the view model's composite disposable. Its
 * result, or a fallback on error, is published through a SingleLiveEvent that the screen observes.
 */
package com.galsario.aluma.views.device_pairing;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.utils.helpers.SingleLiveEvent;
import com.galsario.aluma.views.my_devices.MyDevicesViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class DevicePairingViewModel extends MyDevicesViewModel {

    /**
     * Receives null when loading the paired device fails, so observers must handle a null entity.
     */
    private SingleLiveEvent<MyDevicesEntity> pairedDevice = new SingleLiveEvent<>();
    private SingleLiveEvent<String> productId = new SingleLiveEvent<>();

    public DevicePairingViewModel(@NonNull Application application) {
        super(application);
    }

    public SingleLiveEvent<MyDevicesEntity> getPairedDevice() {
        return pairedDevice;
    }

    public SingleLiveEvent<String> getProductIdForDevice() {
        return productId;
    }

    public void getPairedKATANADevice() {
        getCompositeDisposable().add(myDevicesRepo.getPairedDevice().observeOn(AndroidSchedulers.mainThread())
                .subscribe((result, throwable) -> {
                    if (throwable != null) {
                        Timber.e(throwable);
                        onPairedDeviceResult(null);
                    } else {
                        Timber.i(result.toString());
                        onPairedDeviceResult(result);
                    }
                }));
    }

    private void onPairedDeviceResult(MyDevicesEntity device) {
        // LiveData.setValue may only be called on the main thread. The observeOn above normally
        // delivers here on that thread, and the postValue branch covers any other calling thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            pairedDevice.setValue(device);
        } else {
            pairedDevice.postValue(device);
        }
    }

    public void getProductId(String promoCode) {
        getCompositeDisposable().add(cloudFirestoreRepo.checkPromotionalDevice(promoCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result, throwable) -> {
                    if (throwable != null) {
                        Timber.e(throwable);
                        // On failure, an empty string is published in place of a product id.
                        onGetProductIdResult("");
                    } else {
                        Timber.i(result.toString());
                        onGetProductIdResult(result);
                    }
                }));
    }

    private void onGetProductIdResult(String product_id) {
        // Called only from the subscription above, which observes on the main thread, so setValue
        // needs no thread check here.
        productId.setValue(product_id);
    }
}
