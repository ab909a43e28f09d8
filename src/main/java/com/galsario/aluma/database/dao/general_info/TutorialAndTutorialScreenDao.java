/*
 * Declares Room queries that load tutorial_categories rows together with their related tutorial
 * screens: one category by cat_id as a Single, or all categories as a Flowable or LiveData, each
 * run under @Transaction so a category and its screens are read together.
 */
package com.galsario.aluma.database.dao.general_info;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import com.galsario.aluma.database.entities.general_info.TutorialCategoryAndTutorialScreens;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;

@Dao
public interface TutorialAndTutorialScreenDao {

    @Transaction
    @Query("SELECT * FROM tutorial_categories WHERE cat_id = :catID")
    Single<TutorialCategoryAndTutorialScreens> loadTutorialScreens(String catID);

    @Transaction
    @Query("SELECT * FROM tutorial_categories")
    Flowable<List<TutorialCategoryAndTutorialScreens>> loadAndroidRelationsFlowable();

    @Transaction
    @Query("SELECT * FROM tutorial_categories")
    LiveData<List<TutorialCategoryAndTutorialScreens>> loadAndroidRelations();
}
