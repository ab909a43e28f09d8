// Stand-in for Cloud Firestore's DocumentSnapshot (not served): a copy of one document's fields at read time.
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        // A dotted field name is looked up as one top-level key here, unlike Firestore, which
        // follows the dots into nested maps.
        return data == null ? null : data.get(field);
    }

    public <T> T get(String field, Class<T> valueType) {
        return Mapper.convert(get(field), valueType);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Date getDate(String field) {
        return get(field, Date.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Mapper.toObject(data, valueType);
    }
}
