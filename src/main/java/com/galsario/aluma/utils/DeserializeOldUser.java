/*
 * Builds an AdditionalUserData from a JSON object for Gson, accepting records whose keys carry a
 * "user_" prefix as well as ones without it. Birth date, car type, car color and street address
 * are each looked up under the prefixed key first and the plain key second; the other five fields
 * are read only under their plain key. An absent key leaves its field as a fresh
 * AdditionalUserData holds it, and keys not named here are ignored.
 */
package com.galsario.aluma.utils;

import com.galsario.aluma.models.firebase.AdditionalUserData;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DeserializeOldUser implements JsonDeserializer<AdditionalUserData> {
    @Override
    public AdditionalUserData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        AdditionalUserData additionalUserData = new AdditionalUserData();
        // getAsJsonObject throws IllegalStateException unless json is a JSON object, and only key
        // presence is checked, so a key holding JSON null still reaches getAsString, which throws
        // for null.
        if (json.getAsJsonObject().has("user_birth_date")) {
            additionalUserData.birth_date = json.getAsJsonObject().get("user_birth_date").getAsString();
        } else if (json.getAsJsonObject().has("birth_date")) {
            additionalUserData.birth_date = json.getAsJsonObject().get("birth_date").getAsString();
        }
        // The prefixed key wins when both exist: {"user_car_type":"SUV","car_type":"Sedan"} sets
        // car_type to "SUV"; with only "car_type" it would be "Sedan".
        if (json.getAsJsonObject().has("user_car_type")) {
            additionalUserData.car_type = json.getAsJsonObject().get("user_car_type").getAsString();
        } else if (json.getAsJsonObject().has("car_type")) {
            additionalUserData.car_type = json.getAsJsonObject().get("car_type").getAsString();
        }

        if (json.getAsJsonObject().has("user_car_color")) {
            additionalUserData.car_color = json.getAsJsonObject().get("user_car_color").getAsString();
        } else if (json.getAsJsonObject().has("car_color")) {
            additionalUserData.car_color = json.getAsJsonObject().get("car_color").getAsString();
        }

        if (json.getAsJsonObject().has("user_street_address")) {
            additionalUserData.street_address = json.getAsJsonObject().get("user_street_address").getAsString();
        } else if (json.getAsJsonObject().has("street_address")) {
            additionalUserData.street_address = json.getAsJsonObject().get("street_address").getAsString();
        }

        if (json.getAsJsonObject().has("car_brand")) {
            additionalUserData.car_brand = json.getAsJsonObject().get("car_brand").getAsString();
        }
        if (json.getAsJsonObject().has("state")) {
            additionalUserData.state = json.getAsJsonObject().get("state").getAsString();
        }
        if (json.getAsJsonObject().has("city")) {
            additionalUserData.city = json.getAsJsonObject().get("city").getAsString();
        }
        if (json.getAsJsonObject().has("zip_code")) {
            additionalUserData.zip_code = json.getAsJsonObject().get("zip_code").getAsString();
        }
        if (json.getAsJsonObject().has("mixpanel_registered")) {
            // getAsBoolean also accepts a string primitive, giving true only for "true" in any
            // letter case.
            additionalUserData.mixpanel_registered = json.getAsJsonObject().get("mixpanel_registered").getAsBoolean();
        }
        return additionalUserData;
    }

}
