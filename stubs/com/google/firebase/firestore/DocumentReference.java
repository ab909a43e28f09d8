// Stand-in for Cloud Firestore's DocumentReference (not served): reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final CollectionReference parent;
    private final String id;

    DocumentReference(CollectionReference parent, String id) {
        this.parent = parent;
        this.id = id;
    }

    // Callers hold the store's lock.
    FirebaseFirestore.Node node() {
        return parent.docs().computeIfAbsent(id, k -> new FirebaseFirestore.Node());
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(parent.db, this, path);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (parent.db) {
            Map<String, Object> data = node().data;
            return Tasks.forResult(new DocumentSnapshot(id, data == null ? null : Mapper.map(data)));
        }
    }

    public Task<Void> set(Object data) {
        store(Mapper.map(data), false);
        return Tasks.forResult(null);
    }

    public Task<Void> set(Object data, SetOptions options) {
        store(Mapper.map(data), true);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        synchronized (parent.db) {
            FirebaseFirestore.Node node = node();
            if (node.data == null)
                return Tasks.forException(new IllegalStateException("No document to update: " + id));
            // A dotted field name is stored as one top-level key here, unlike Firestore's update,
            // which follows the dots into nested maps.
            node.data.putAll(Mapper.map(fields));
        }
        return Tasks.forResult(null);
    }

    void store(Map<String, Object> data, boolean merge) {
        synchronized (parent.db) {
            FirebaseFirestore.Node node = node();
            if (merge && node.data != null)
                Mapper.merge(node.data, data);
            else
                node.data = data;
        }
    }
}
