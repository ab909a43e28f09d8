/*
 * Synchronises tutorial categories and their screens with the shared database and reads them back,
 * including category-with-screens relations. Category writes insert the incoming list and then
 * prune any stored category not in it, so the table ends up matching the latest list. Screen
 * writes only insert. The read methods hand back DAO streams as they are, without setting a
 * scheduler.
 */
package com.galsario.aluma.repositories.localdb.general_info;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.KATANADatabase;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;
import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

public class TutorialRepo {

    private KATANADatabase database;
    private Application app;

    public TutorialRepo(Application app) {
        this.app = app;
        database = KATANADatabase.getInstance(app);
    }

    /**
     * A null list throws inside the callable and surfaces through onError; the whole write repeats
     * on every subscription.
     */
    public Observable<List<TutorialCategoryEntity>> writeFreshTutorials(List<TutorialCategoryEntity> tutorialCategories) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshTutorials");
            for (TutorialCategoryEntity tc : tutorialCategories) {
                database.tutorialCategoriesDao().insertTutorialCategory(tc);
                Timber.i("written to local db writeFreshTutorials %s", tc.toString());
            }
            // Validate
            List<TutorialCategoryEntity> tutorialCategoryEntities = database.tutorialCategoriesDao().getTutorialCategories();
            if (tutorialCategoryEntities != null) {
                // Pruning uses List.contains, so a stored row survives only if it equals an
                // incoming entity under TutorialCategoryEntity.equals. For example, with incoming
                // A and B and stored A, B and C, C is deleted and the re-read returns A and B.
                for (TutorialCategoryEntity t : tutorialCategoryEntities) {
                    if(!tutorialCategories.contains(t)){
                        database.tutorialCategoriesDao().deleteTutorialCategory(t);
                    }
                }
                // Read again because the earlier list still holds the pruned rows.
                tutorialCategoryEntities = database.tutorialCategoriesDao().getTutorialCategories();
                Timber.i("writeFreshTutorials success data size: %s", tutorialCategoryEntities.size());
                Timber.i("Data from local db: writeFreshTutorials %s", tutorialCategoryEntities.toString());
                return tutorialCategoryEntities;
            } else {
                Timber.i("writeFreshTutorials error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike categories, stored screens missing from the new list are kept, so the returned list
     * can hold more than was passed in.
     */
    public Observable<List<TutorialScreenEntity>> writeFreshTutorialScreens(List<TutorialScreenEntity> tutorialScreens) {
        return Observable.fromCallable(() -> {
            Timber.i("writeFreshTutorialScreens");
            for (TutorialScreenEntity ts : tutorialScreens) {
                database.tutorialScreensDao().insertScreens(ts);
                Timber.i("written to local db writeFreshTutorialScreens %s", ts.toString());
            }
            // Validate
            List<TutorialScreenEntity> tutorialScreenEntities = database.tutorialScreensDao().getTutorialScreens();
            if (tutorialScreenEntities != null) {
                Timber.i("writeFreshTutorialScreens success data size: %s", tutorialScreenEntities.size());
                Timber.i("Data from local db: writeFreshTutorialScreens %s", tutorialScreenEntities.toString());
                return tutorialScreenEntities;
            } else {
                Timber.i("writeFreshTutorialScreens error");
                return null;
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * There is no subscribeOn here or in the reads below, so the thread is left to the caller and
     * the DAO.
     */
    public Single<TutorialCategoryAndTutorialScreens> getTutorialScreensRelation(String id) {
        return database.tutorialAndTutorialScreenDao().loadTutorialScreens(id);
    }

    public Single<List<TutorialScreenEntity>> getTutorialScreensEntities() {
        return database.tutorialScreensDao().getTutorialScreensRx();
    }

    public LiveData<List<TutorialCategoryAndTutorialScreens>> getAndroidRelations() {
        return database.tutorialAndTutorialScreenDao().loadAndroidRelations();
    }

    public Flowable<List<TutorialCategoryAndTutorialScreens>> getAndroidRelationsFlowable() {
        return database.tutorialAndTutorialScreenDao().loadAndroidRelationsFlowable();
    }
}
