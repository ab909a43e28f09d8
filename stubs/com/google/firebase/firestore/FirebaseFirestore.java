// Stand-in for Cloud Firestore (not served): one in-memory document store per process.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    final Node root = new Node();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, null, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    // A document: its fields (null while it does not exist) and its sub-collections by name, documents by id.
    static class Node {
        Map<String, Object> data;
        final Map<String, TreeMap<String, Node>> collections = new HashMap<>();
    }
}
