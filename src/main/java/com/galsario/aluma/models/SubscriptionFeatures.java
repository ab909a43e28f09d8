/*
 * Named feature set with a list of integers; the constructor stores the given list reference, so
 * later changes to that list show through here.
 */
package com.galsario.aluma.models;

import java.util.List;

public class SubscriptionFeatures {

    public String name;
    public List<Integer> feature_available;

    public SubscriptionFeatures(String name, List<Integer> feature_available) {
        this.name = name;
        this.feature_available = feature_available;
    }

    @Override
    public String toString() {
        return "SubscriptionFeatures{" +
                "name='" + name + '\'' +
                ", feature_available=" + feature_available +
                '}';
    }
}
