/*
 * Stores crisis-center rows in the shared database and exposes them as LiveData. Writes go in one
 * row at a time on the io scheduler. A full read follows, so the emitted list reflects the table's
 * contents rather than only the input.
 */
package com.galsario.aluma.repositories.localdb.general_info;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.CrisisCentersEntity;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class CrisisCentersRepo {

    private KATANADatabase database;
    private Application app;

    public CrisisCentersRepo(Application app) {
        this.app = app;
        database = KATANADatabase.getInstance(app);
    }

    /**
     * Each subscription repeats the inserts. A null list or a null element throws inside the
     * callable and reaches onError, and a null read-back makes RxJava 2 emit a
     * NullPointerException error.
     */
    public Observable<List<CrisisCentersEntity>> writeFreshCrisisCenters(List<CrisisCentersEntity> crisisCenters) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshCrisisCenters");
            for (CrisisCentersEntity cc : crisisCenters) {
                database.crisisCentersDao().addCenter(cc);
                Timber.i("written to local db writeFreshCrisisCenters %s", cc.toString());
            }
            // Validate
            List<CrisisCentersEntity> centers = database.crisisCentersDao().getCenters();
            if (centers != null) {
                Timber.i("writeFreshCrisisCenters success data size: %s", centers.size());
                Timber.i("Data from local db: writeFreshCrisisCenters %s", centers.toString());
                return centers;
            } else {
                Timber.i("writeFreshCrisisCenters error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returned straight from the DAO, with no scheduler applied here.
     */
    public LiveData<List<CrisisCentersEntity>> getCrisisCentersLiveData() {
        return database.crisisCentersDao().getLiveDataCenters();
    }
}
