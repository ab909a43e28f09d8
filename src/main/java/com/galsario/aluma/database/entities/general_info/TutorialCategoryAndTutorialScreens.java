/*
 * Room result type that embeds one tutorial category row and loads every tutorial screen whose
 * tutorial_screen_id equals the category's cat_id.
 */
package com.galsario.aluma.database.entities.general_info;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

public class TutorialCategoryAndTutorialScreens {
    @Embedded
    public TutorialCategoryEntity tutorialCategoryEntity;

    @Relation(parentColumn = "cat_id", entityColumn = "tutorial_screen_id")
    public List<TutorialScreenEntity> tutorialScreens;
}
