/*
 * Gives the fragment a LiveData list of crisis centers, read from the local database repository
 * that is created for the application.
 */
package com.galsario.aluma.views.crisis_centers;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.localdb.general_info.CrisisCentersRepo;

import java.util.List;

public class CrisisCentersViewModel extends BaseViewModel {

    private CrisisCentersRepo crisisCentersRepo;

    public CrisisCentersViewModel(@NonNull Application application) {
        super(application);
        crisisCentersRepo = new CrisisCentersRepo(application);
    }

    /**
     * Returns whatever the repository returns for each call; the fragment observes it once per
     * created view.
     */
    LiveData<List<CrisisCentersEntity>> getCrisisCentersLiveData() {
        return crisisCentersRepo.getCrisisCentersLiveData();
    }
}
