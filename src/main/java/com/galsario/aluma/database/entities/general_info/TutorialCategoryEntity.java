package com.galsario.aluma.database.entities.general_info;

import java.util.Objects;

/**
 * Tutorial category row of tutorial_categories; id is stored in the cat_id column. Two categories
 * are equal when their ids are, so a fresh list can be compared with the stored one.
 */
public class TutorialCategoryEntity {

    private String id, name;
    private boolean is_available;

    public TutorialCategoryEntity() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIs_available() {
        return is_available;
    }

    public void setIs_available(boolean is_available) {
        this.is_available = is_available;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TutorialCategoryEntity && Objects.equals(id, ((TutorialCategoryEntity) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
