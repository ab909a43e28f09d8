package com.galsario.aluma.utils.helpers;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class TypeConverter {
    // Converts a JSON string into a list of strings.
    public static ArrayList<String> fromString(String value) {
        // The anonymous subclass keeps the generic argument, so Gson builds an ArrayList<String>
        // and not a raw list.
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        return new Gson().fromJson(value, listType);
    }

    // Converts a list of strings into a JSON string.
    public static String fromArrayList(ArrayList<String> list) {
        Gson gson = new Gson();
        // A null list becomes the text "null".
        return gson.toJson(list);
    }
}
