/*
 * Country with name, ISO code and dial prefix, plus a selection flag each new instance starts as
 * false.
 */
package com.galsario.aluma.models;

public class Country {

    public String name;
    public String iso;
    public String prefix;

    public boolean isSelected;

    public Country(String name, String iso, String prefix) {

        this.name = name;
        this.iso = iso;
        this.prefix = prefix;

        isSelected = false;
    }

}
