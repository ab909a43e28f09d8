/*
 * Contact name with a selection flag that each new instance starts as false.
 */
package com.galsario.aluma.models;

public class ContactData {

    public String name;
    public boolean isSelected;

    public ContactData(String name) {
        this.name = name;
        isSelected = false;
    }

}
