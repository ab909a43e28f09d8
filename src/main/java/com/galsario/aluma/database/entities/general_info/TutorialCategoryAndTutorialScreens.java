package com.galsario.aluma.database.entities.general_info;

import java.util.List;

/**
 * Plain holder that pairs one tutorial category with its screens. It is not Parcelable.
 */
public class TutorialCategoryAndTutorialScreens {
    public TutorialCategoryEntity tutorialCategoryEntity;

    public List<TutorialScreenEntity> tutorialScreens;
}
