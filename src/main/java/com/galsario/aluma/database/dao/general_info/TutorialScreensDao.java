package com.galsario.aluma.database.dao.general_info;

import com.galsario.aluma.database.entities.general_info.TutorialScreenEntity;

import io.reactivex.Single;

import java.util.List;

/**
 * Tutorial screens of the tutorial_screens_new table; an insert replaces the screen with the same
 * id.
 */
public interface TutorialScreensDao {

    void insertScreens(TutorialScreenEntity tutorialScreen);

    List<TutorialScreenEntity> getTutorialScreens();

    Single<List<TutorialScreenEntity>> getTutorialScreensRx();
}
