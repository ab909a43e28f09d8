/*
 * Loads and saves the signed-in user's alarm settings, which are stored as the single document
 * users/{uid}/settings/alarm_settings in Cloud Firestore. Reading maps that document to
 * UserSettingsEntity and emits it once on an Observable, while saving merges an entity into the
 * same document and reports through a Completable. Both run their Firestore work from the io
 * scheduler and fail with an error when no user is signed in. Otherwise they pass on Firestore's
 * exception, or a message Throwable when there is none.
 */
package com.galsario.aluma.repositories.firedb;

import com.galsario.aluma.database.entities.general_info.UserSettingsEntity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class SettingsRepo {

    /**
     * Emits at most one item: on success, onNext followed directly by onComplete, and otherwise a
     * single onError.
     */
    public Observable<UserSettingsEntity> getUserSettings() {

        return Observable.<UserSettingsEntity>create(emitter ->{
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null){
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.getUid())
                        .collection("settings")
                        .document("alarm_settings")
                        .get()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful() && task.getResult() != null){
                                UserSettingsEntity userSettings = task.getResult().toObject(UserSettingsEntity.class);
                                // toObject returns null when the alarm_settings document does not
                                // exist. The task has then succeeded with no exception, so
                                // subscribers receive the "is null" Throwable.
                                if (userSettings != null){
                                    // The id is set from the fixed document name and overwrites
                                    // whatever toObject mapped into it.
                                    userSettings.setId("alarm_settings");
                                    Timber.i("Fetching user's settings from Cloud Firestore completed. %s", userSettings);
                                    emitter.onNext(userSettings);
                                    emitter.onComplete();
                                } else{
                                    Timber.i("Unable to fetch user's settings from Cloud Firestore.");
                                    emitter.onError(
                                            task.getException() != null ?
                                                    task.getException() :
                                                    new Throwable("User's settings from Cloud Firestore is null.")
                                    );
                                }
                            } else {
                                Timber.i("Unable to fetch user's settings from Cloud Firestore.");
                                emitter.onError(
                                        task.getException() != null ?
                                                task.getException() :
                                                new Throwable("Unable to fetch user's settings from Cloud Firestore.")
                                );
                            }
                        });
            } else {
                Timber.i("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        })
                .subscribeOn(Schedulers.io());
    }



    /**
     * Writes the entity with merge, so fields in the stored document that the entity does not map
     * stay untouched; the Completable completes once Firestore confirms the write.
     */
    public Completable updateUserSettings(UserSettingsEntity update){
        return Completable.create(emitter -> {
            Timber.i("User's settings: %s", update);
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user != null){
                Timber.d("User logged in.");
                FirebaseFirestore.getInstance().collection("users")
                        .document(user.getUid())
                        .collection("settings")
                        .document("alarm_settings")
                        .set(update, SetOptions.merge())
                        .addOnCompleteListener(task -> {
                            // Only the task's success decides the outcome; a failed write reaches
                            // subscribers through onError, carrying the task's exception when one
                            // is present.
                            if (task.isSuccessful()){
                                Timber.i("User's settings updated!");
                                emitter.onComplete();
                            } else {
                                Timber.w("Failed to update user's settings!");
                                emitter.onError(task.getException() != null ?
                                        task.getException() :
                                        new Throwable("Failed to update user's settings!"));
                            }
                        });
            } else {
                Timber.w("User is not logged in.");
                emitter.onError(new Throwable("User is not logged in."));
            }
        })
                .subscribeOn(Schedulers.io());
    }
}
