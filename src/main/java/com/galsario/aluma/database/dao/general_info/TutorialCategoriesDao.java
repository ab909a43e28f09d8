package com.galsario.aluma.database.dao.general_info;

import com.galsario.aluma.database.entities.general_info.TutorialCategoryEntity;

import java.util.List;

/**
 * Tutorial categories; an insert replaces the category with the same id.
 */
public interface TutorialCategoriesDao {

    void insertTutorialCategory(TutorialCategoryEntity tutorialCategory);

    List<TutorialCategoryEntity> getTutorialCategories();

    void deleteTutorialCategory(TutorialCategoryEntity tutorialCategory);
}
