// Stand-in for Cloud Firestore's GeoPoint (not served): a stored latitude and longitude.
package com.google.firebase.firestore;

public final class GeoPoint {
    private final double latitude, longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
