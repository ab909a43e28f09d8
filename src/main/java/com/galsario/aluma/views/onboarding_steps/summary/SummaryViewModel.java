/*
 * Exposes the stored device list as LiveData for the summary screen, through a MyDevicesRepo built
 * from the application in the constructor.
 */
package com.galsario.aluma.views.onboarding_steps.summary;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.MyDevicesEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.localdb.MyDevicesRepo;

import java.util.List;

public class SummaryViewModel extends BaseViewModel {

    private MyDevicesRepo myDevicesRepo;

    public SummaryViewModel(Application application) {
        super(application);
        myDevicesRepo = new MyDevicesRepo(application);
    }

    /**
     * Passes the repo's LiveData through unchanged; SummaryActivity observes it.
     */
    public LiveData<List<MyDevicesEntity>> getMyDevicesLiveData() {
        return myDevicesRepo.getLiveDataMyDevices();
    }


}
