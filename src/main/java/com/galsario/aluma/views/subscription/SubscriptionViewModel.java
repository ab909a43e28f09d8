/*
 * Supplies the subscription screen with plan data from the local subscriptions repository, records
 * promotional-device use in Cloud Firestore, and looks up the paired device. Both RxJava calls add
 * their subscriptions to the base class's composite disposable and handle results on the main
 * thread. The paired-device result reaches observers through pairedDevice, while the promotional
 * update is only logged.
 */
package com.galsario.aluma.views.subscription;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.database.entities.general_info.SubscriptionEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;
import com.galsario.aluma.repositories.localdb.general_info.SubscriptionsRepo;
import com.galsario.aluma.utils.helpers.SingleLiveEvent;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import timber.log.Timber;

public class SubscriptionViewModel extends BaseViewModel {

    private SubscriptionsRepo subscriptionsRepo;
    private CloudFirestoreRepo cloudFirestoreRepo;
    private MyDevicesRepo myDevicesRepo;
    /**
     * Filled by getPairedKATANADevice with the found device, or with null when the lookup fails,
     * so observers must handle null.
     */
    private SingleLiveEvent<MyDevicesEntity> pairedDevice = new SingleLiveEvent<>();

    public SingleLiveEvent<MyDevicesEntity> getPairedDevice() {
        return pairedDevice;
    }

    public SubscriptionViewModel(@NonNull Application application) {
        super(application);
        this.subscriptionsRepo = new SubscriptionsRepo(application);
        this.cloudFirestoreRepo = new CloudFirestoreRepo(application);
        this.myDevicesRepo = new MyDevicesRepo(application);
    }

    /**
     * Two views of the same repository data: LiveData for ongoing observation, Single for a
     * one-off read.
     */
    public LiveData<List<SubscriptionEntity>> getSubscriptionsLiveData() {
        return subscriptionsRepo.getSubscriptionsLiveData();
    }

    public Single<List<SubscriptionEntity>> getSubscriptionsRx() {
        return subscriptionsRepo.getSubscriptionsRx();
    }

    /**
     * Result and error arrive in one callback. Either way the outcome is only logged, so callers
     * get no signal of success or failure.
     */
    public void updatePromotionalDeviceField(String serial_number) {
        getCompositeDisposable()
                .add(this.cloudFirestoreRepo.updatePromotionalDeviceUsedField(serial_number)
                        .observeOn(AndroidSchedulers.mainThread())
                .subscribe(((result,throwable) -> {
                    if(throwable != null) {
                        Timber.e(throwable);
                    } else {
                        Timber.i("RESULT %s", result);
                    }
                }))
                );
    }

    /**
     * Must be called for pairedDevice to receive anything: the device is posted on success and
     * null is posted on error.
     */
    public void getPairedKATANADevice(){
        getCompositeDisposable()
                .add(this.myDevicesRepo.getPairedDevice()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(((myDevicesEntity, throwable) -> {
                            if(throwable != null) {
                                Timber.e(throwable);
                                pairedDevice.postValue(null);
                            } else {
                                Timber.i(myDevicesEntity.toString());
                                pairedDevice.postValue(myDevicesEntity);
                            }
                        }))
                );
    }

}
