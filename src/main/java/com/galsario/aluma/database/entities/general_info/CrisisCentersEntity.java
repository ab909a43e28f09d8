/*
 * Plain holder for one crisis center: seven string fields with a getter and a setter each, plus an
 * empty constructor, so a mapper can create it blank and then fill it one field at a time.
 */
package com.galsario.aluma.database.entities.general_info;

/**
 * Crisis center row of the crisis_centers table, also mapped from Firestore documents (no-arg
 * constructor and setters).
 */
public class CrisisCentersEntity {

    /**
     * Every field starts null and stays null until its setter runs; nothing here checks or formats
     * the phone numbers, e-mail or web site.
     */
    private String id, description, email, name, phone_number_for_calling, phone_number_for_sms, web_site;

    public CrisisCentersEntity() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone_number_for_calling() {
        return phone_number_for_calling;
    }

    public void setPhone_number_for_calling(String phone_number_for_calling) {
        this.phone_number_for_calling = phone_number_for_calling;
    }

    public String getPhone_number_for_sms() {
        return phone_number_for_sms;
    }

    public void setPhone_number_for_sms(String phone_number_for_sms) {
        this.phone_number_for_sms = phone_number_for_sms;
    }

    public String getWeb_site() {
        return web_site;
    }

    public void setWeb_site(String web_site) {
        this.web_site = web_site;
    }
}
