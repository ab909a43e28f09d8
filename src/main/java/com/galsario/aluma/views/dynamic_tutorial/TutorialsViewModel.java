/*
 * Loads tutorial screens for the views and hands them out through one-shot SingleLiveEvent fields.
 * Each load runs its repository query on the io scheduler and delivers on the main thread. It then
 * posts the result, or an empty list on error, so observers receive a value either way.
 * getTutorialScreens also brackets its load with startProgress and stopProgress.
 * getAllTutorialScreens hands the locally stored screens to the Firestore repository for fetching
 * and sorting before posting. Categories are exposed directly as the repository's LiveData.
 */
package com.galsario.aluma.views.dynamic_tutorial;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;
import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;
import com.galsario.aluma.extendables.BaseViewModel;
import com.galsario.aluma.repositories.firedb.general_info.CloudFirestoreRepo;
import com.galsario.aluma.repositories.localdb.general_info.TutorialRepo;
import com.galsario.aluma.utils.helpers.SingleLiveEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TutorialsViewModel extends BaseViewModel {

    /**
     * Carries the screens of one category, filled by getTutorialScreens.
     */
    private SingleLiveEvent<List<TutorialScreenEntity>> tutorialAndScreenEntity;
    /**
     * Carries the full screen list, filled by getAllTutorialScreens.
     */
    private SingleLiveEvent<List<TutorialScreenEntity>> allTutorialScreens;
    private TutorialRepo tutorialRepo;
    private CloudFirestoreRepo cloudFirestoreRepo;

    public TutorialsViewModel(Application application) {
        super(application);
        tutorialAndScreenEntity = new SingleLiveEvent<>();
        allTutorialScreens = new SingleLiveEvent<>();
        tutorialRepo = new TutorialRepo( application );
        cloudFirestoreRepo = new CloudFirestoreRepo( application );
    }

    public LiveData<List<TutorialCategoryAndTutorialScreens>> getTutorialCategories() {
        return tutorialRepo.getAndroidRelations();
    }

    /**
     * The result arrives through allTutorialScreens(), not as a return value.
     */
    public void getAllTutorialScreens() {
        // Reads the local screens first, then passes them to the Firestore fetch and sort. On
        // error (e.g. no screens stored yet) an empty list is posted.
        tutorialRepo.getTutorialScreensEntities().flatMap( screenEntities ->
                cloudFirestoreRepo.fetchAndSortAllTutorialScreens( screenEntities )
        ).subscribeOn(Schedulers.io())
         .observeOn( AndroidSchedulers.mainThread() )
         .subscribe(new DisposableSingleObserver<List<TutorialScreenEntity>>() {
             @Override
             public void onSuccess(List<TutorialScreenEntity> entities) {
                allTutorialScreens.postValue( entities );
             }

             @Override
             public void onError(Throwable e) {
             Timber.e( e );
             // On failure the same event still fires, just with no screens, so observers handle it
             // like an empty success.
             allTutorialScreens.postValue( new ArrayList<>() );
             }
         });
    }

    /**
     * The result arrives through getTutorialScreenEntity(); the progress state brackets the load.
     */
    public void getTutorialScreens(String tutorialCategoryId) {
        startProgress();
        tutorialRepo.getTutorialScreensRelation( tutorialCategoryId )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableSingleObserver<TutorialCategoryAndTutorialScreens>() {
                    @Override
                    public void onSuccess(TutorialCategoryAndTutorialScreens screens) {
                        // stopProgress runs on both paths, so the progress started above always
                        // ends.
                        stopProgress();
                        // Only the relation's screen list is posted; the category part is dropped.
                        tutorialAndScreenEntity.postValue( screens.tutorialScreens );
                    }

                    @Override
                    public void onError(Throwable e) {
                        stopProgress();
                        Timber.e( e );
                        tutorialAndScreenEntity.postValue( new ArrayList<>() );
                    }
                });
    }

    public SingleLiveEvent<List<TutorialScreenEntity>> getTutorialScreenEntity() {
        return tutorialAndScreenEntity;
    }

    public SingleLiveEvent<List<TutorialScreenEntity>> allTutorialScreens() {
        return allTutorialScreens;
    }
}
